/*
 * Drives the camera preview into a SurfaceTexture supplied by the caller. prepareSurface wraps the
 * texture in a Surface, and prepareRequestBuilder makes a preview-template builder from the open
 * device. startRequest turns stabilization on and antibanding off, then sends a repeating request
 * on the request handler. The inherited repeating flag is raised before the request goes out and
 * lowered again if the camera refuses it. stopRequest stops the session's repeating request and
 * reports success even when that fails. release drops the texture reference before the base class
 * releases.
 */
package com.ralravex.camera.request;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import com.ralravex.camera.utils.CallbackUtils;
import com.ralravex.camera.utils.Utils;
import com.ralravex.dashcam.common.utils.LoggerUtil;

/**
 * 预览相关操作
 *
 */

public class PreviewRequest extends BaseRepeatRequest<PreviewRequest.PreviewParams> {
    private static final String TAG = "PreviewRequest";
    /**
     * Not applied to the texture or the Surface here; width and height are only read back through
     * the getters.
     */
    private final int width;
    private final int height;
    private SurfaceTexture surfaceTexture;

    public PreviewRequest(SurfaceTexture surfaceTexture, int width, int height) {
        super();
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public Surface prepareSurface() {
        // Each call builds a new Surface over the same held texture.
        return new Surface(surfaceTexture);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public CaptureRequest.Builder prepareRequestBuilder(CameraDevice cameraDevice) {
        // A null device gives a null builder, and so does an inaccessible camera, so callers must
        // check the result for null.
        if (cameraDevice == null) return null;
        try {
            return cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            LoggerUtil.e("0C", getLogTag(), "prepareRequestBuilder " + LoggerUtil.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public void startRequest(
            CameraCaptureSession cameraCaptureSession,
            CaptureRequest.Builder deviceRequestBuilder,
            PreviewParams param
    ) {
        // A builder carried in the params takes precedence over the device builder, which lets a
        // caller send its own configured builder.
        if (param != null && param.builder != null) {
            startRequest(cameraCaptureSession, param.builder);
        } else {
            startRequest(cameraCaptureSession, deviceRequestBuilder);
        }
    }

    @Override
    public void startRequest(
            CameraCaptureSession cameraCaptureSession,
            CaptureRequest.Builder requestBuilder
    ) {
        // Without a session or builder nothing is sent, and the repeating flag is left as it was.
        if (cameraCaptureSession == null || requestBuilder == null) return;
        // These settings change whichever builder was chosen, so a builder supplied by the caller
        // keeps them afterwards.
        requestBuilder.set(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
        );
        requestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF);
        // The flag is set before the call and cleared again if setRepeatingRequest throws.
        setRepeating(true);

        try {
            cameraCaptureSession.setRepeatingRequest(
                    requestBuilder.build(),
                    new CallbackUtils.SessionCaptureCallbackForRepeating() {
                        @Override
                        public String getTag() {
                            return PreviewRequest.this.getLogTag();
                        }
                    },
                    getHandler()
            );
        } catch (CameraAccessException e) {
            setRepeating(false);
            LoggerUtil.e("0C", getLogTag(), "startRequest " + LoggerUtil.getStackTraceString(e));
        }
    }

    @Override
    public boolean stopRequest(CameraCaptureSession cameraCaptureSession, PreviewParams param) {
        // With no session there is nothing to stop, so this counts as success; every path returns
        // true, even when stopRepeating throws.
        if (cameraCaptureSession == null) return true;
        try {
            LoggerUtil.e("0C", getLogTag(), "stopRepeating");
            cameraCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            LoggerUtil.e("0C", getLogTag(), "stopRequest " + LoggerUtil.getStackTraceString(e));
        }
        return true;
    }

    @Override
    public void release() {
        // Only the reference is dropped; the texture itself is not released here.
        surfaceTexture = null;
        super.release();
    }

    @Override
    public String getLogTag() {
        // The log tag is the class tag followed by the camera-id part built by Utils.
        return TAG + Utils.getCameraIdForLog(getCameraId());
    }

    public static class PreviewParams extends BaseRequest.BaseParams {
        /**
         * Optional override builder; when null, startRequest falls back to the builder made from
         * the device.
         */
        public CaptureRequest.Builder builder;
    }
}
