/*
 * Camera2 callbacks that log session, capture and device events under one log code.
 * SessionStateCallback and DeviceStateCallback are concrete and can be passed straight to the
 * camera APIs. The capture callbacks derive from a private base that requires a log tag. The
 * repeating-request variant silences frame-start logs and rate-limits progress logs. Capture
 * failures are also passed to CameraStateListenerManager with the camera id.
 */
package com.ralravex.camera.utils;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.ralravex.camera.CameraStateListenerManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.SlowLogControl;

public class CallbackUtils {
    /**
     * Logging only; subclass and override to act on session events.
     */
    public static class SessionStateCallback extends CameraCaptureSession.StateCallback {
        private static final String TAG = "CameraCaptureSessionState";

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            LoggerUtil.i("0C", TAG, "configured");
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            LoggerUtil.e("0C", TAG, "configureFailed");
        }

        @Override
        public void onReady(@NonNull CameraCaptureSession session) {
            LoggerUtil.i("0C", TAG, "ready");
        }

        @Override
        public void onActive(@NonNull CameraCaptureSession session) {
            LoggerUtil.i("0C", TAG, "active");
        }

        @Override
        public void onCaptureQueueEmpty(@NonNull CameraCaptureSession session) {
            LoggerUtil.i("0C", TAG, "queueEmpty");
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            LoggerUtil.i("0C", TAG, "closed");
        }

        @Override
        public void onSurfacePrepared(@NonNull CameraCaptureSession session, @NonNull Surface surface) {
            LoggerUtil.i("0C", TAG, "surfacePrepared");
        }
    }

    /**
     * Private, so callers use one of the two public subclasses, each supplying its tag through
     * getTag.
     */
    private static abstract class SessionCaptureCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
            LoggerUtil.i("0C", this.getTag(), "captureStarted,t=" + timestamp);
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            LoggerUtil.i("0C", this.getTag(), "captureProgressed");
        }

        /**
         * Left empty, so completed results, which arrive for every request, produce no log.
         */
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            LoggerUtil.e("0C", this.getTag(), "captureFailed:reason=" + failure.getReason() + ",wasImgCaptured=" + failure.wasImageCaptured());
            // The device id tells listeners which camera failed.
            CameraStateListenerManager.INSTANCE.forEach(stateListener -> stateListener.onCaptureFailed(session.getDevice().getId()));
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            LoggerUtil.i("0C", this.getTag(), "captureSeqCompleted");
        }

        @Override
        public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
            LoggerUtil.w("0C", this.getTag(), "captureSeqAborted");
        }

        @Override
        public void onCaptureBufferLost(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull Surface target,
                                        long frameNumber) {
            LoggerUtil.w("0C", this.getTag(), "bufLost:fn=" + frameNumber);
        }

        public abstract String getTag();
    }

    /**
     * Meant for repeating requests, where these callbacks fire for every frame.
     */
    public static abstract class SessionCaptureCallbackForRepeating extends SessionCaptureCallback {
        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            // Progress is logged only when SlowLogControl allows it for this instance.
            if (SlowLogControl.isLog(this.hashCode()))
                super.onCaptureProgressed(session, request, partialResult);
        }
    }

    /**
     * Adds nothing to the base, so photo captures log every event, including each start.
     */
    public static abstract class SessionCaptureCallbackForPhoto extends SessionCaptureCallback {
    }

    /**
     * Logging only; it takes no action on disconnect or error.
     */
    public static class DeviceStateCallback extends CameraDevice.StateCallback {
        private static final String TAG = "CameraDeviceState";

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            LoggerUtil.i("0C", TAG, "opened:" + camera.getId());
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            LoggerUtil.i("0C", TAG, "disconnected:" + camera.getId());
        }

        @Override
        public void onError(@NonNull CameraDevice camera,
                            int error) {
            LoggerUtil.e("0C", TAG, "onError:" + camera.getId() + ",error=" + error);
            // Logs the name of known error codes; any other code gets only the line above.
            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    LoggerUtil.e("0C", TAG, "CAMERA_DEVICE");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    LoggerUtil.e("0C", TAG, "CAMERA_DISABLED");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    LoggerUtil.e("0C", TAG, "CAMERA_IN_USE");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    LoggerUtil.e("0C", TAG, "CAMERA_SERVICE");
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    LoggerUtil.e("0C", TAG, "MAX_CAMERAS_IN_USE");
                    break;
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            LoggerUtil.i("0C", TAG, "closed:" + camera.getId());
        }
    }
}
