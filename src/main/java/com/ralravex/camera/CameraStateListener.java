/*
 * Base callback for camera lifecycle, session, capture and error events; the default
 * implementations only log. Subclasses can override the non-final methods to react to events.
 * cacheListenerForLog chooses which instance logs: when it is null every instance does, otherwise
 * only that one, so when several listeners get the same event only one line is written.
 */
package com.ralravex.camera;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * camera 状态
 **/
public abstract class CameraStateListener {
    private static final String TAG = "CameraStateListener";
    /**
     * Shared by every instance; set it to one listener to stop logging from all the others.
     */
    public static CameraStateListener cacheListenerForLog;

    public void onOpened(String cameraId) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.i("0C", TAG, "onOpened,id=" + cameraId);
        }
    }

    public void onClosed(String cameraId) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.i("0C", TAG, "onClosed,id=" + cameraId);
        }
    }

    public void onSessionCreated(String cameraId) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.i("0C", TAG, "onSessionCreated,id=" + cameraId);
        }
    }

    public void onDisconnected(String cameraId) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.w("0C", TAG, "onDisconnected,id=" + cameraId);
        }
    }

    public void onError(String cameraId, int result) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.e("0C", TAG, "onError,id=" + cameraId + ",error=" + result);
        }
    }

    final public void onCaptureCompleted(String cameraId) {
    }

    /**
     * Final, so this callback only logs and subclasses cannot change it.
     */
    final public void onCaptureFailed(String cameraId) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.e("0C", TAG, "onCaptureFailed,id=" + cameraId);
        }
    }

    /**
     * The second argument is written to the log under the label errorCode.
     */
    public void onRestoreByError(String cameraId, int requestId) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.e("0C", TAG, "onRestoreByError,id=" + cameraId + ",errorCode=" + requestId);
        }
    }

    /**
     * Source-retained, so the annotation is gone after compilation while its byte constants stay
     * usable. 0 is NORMAL and each failure has its own negative value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CustomErrorCode {
        byte NORMAL = 0;

        byte ERROR_WHEN_OPEN_CAM = -1;

        byte ERROR_WHEN_START_REQUEST = -3;

        byte ERROR_FRAME_GENERATION_TIMEOUT = -10;

        byte ERROR_MP4_GENERATION_TOO_SLOW = -20;
    }

    public void onRemoved(String cameraId) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.w("0C", TAG, "onRemoved,id=" + cameraId);
        }
    }

    public void onAvailable(String cameraId) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.i("0C", TAG, "onAvailable,id=" + cameraId);
        }
    }

    /**
     * Blocking is logged at warning level, the same as restore-from-blocking, removal and
     * disconnection.
     */
    public void onBlocking(String cameraId) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.w("0C", TAG, "onBlocking,id=" + cameraId);
        }
    }

    public void onRestoreFromBlocking(String cameraId) {
        if (this == cacheListenerForLog || cacheListenerForLog == null) {
            LoggerUtil.w("0C", TAG, "onRestoreFromBlocking,id=" + cameraId);
        }
    }

}
