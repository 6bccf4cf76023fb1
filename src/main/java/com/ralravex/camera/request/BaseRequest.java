/*
 * Base for camera capture requests. It holds the camera id, request id, last params, output
 * surface, an optional byte-buffer pool and a lazily created handler thread. It declares the steps
 * subclasses implement, from preparing the surface and request builder to starting and stopping
 * captures. release tears down the handler thread, surface and pool.
 */
package com.ralravex.camera.request;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.dashcam.common.utils.LoggerUtil;

public abstract class BaseRequest<P extends BaseRequest.BaseParams> {
    private String cameraId;
    private int requestId;
    /**
     * Subclasses create this pool only when they need one; release clears it and sets it to null.
     */
    protected ByteBufferPool byteBufferPool;
    private P lastParams;
    private Surface surface;
    private Handler mHandler;

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public final Surface getSurface() {
        return surface;
    }

    public final void setSurface(Surface surface) {
        this.surface = surface;
    }

    public P getLastParams() {
        return lastParams;
    }

    public void setLastParams(P lastParams) {
        this.lastParams = lastParams;
    }

    @Override
    public String toString() {
        return "BaseRequest{" + "cameraId='" + cameraId + '\'' + ", requestId=" + requestId + ", lastParams=" + lastParams + '}';
    }

    public abstract String getLogTag();

    /**
     * Creates the handler thread on the first call, using double-checked locking on the class
     * object, so every request instance shares the lock. Later calls return the same handler until
     * release.
     */
    public final Handler getHandler() {
        if (mHandler == null) {
            synchronized (BaseRequest.class) {
                if (mHandler == null) {
                    HandlerThread handlerThread = new HandlerThread(getLogTag() + "_handlerThread");
                    handlerThread.start();
                    mHandler = new Handler(handlerThread.getLooper());
                }
            }
        }
        return mHandler;
    }

    public void release() {
        LoggerUtil.i("0C", getLogTag(), "release");
        if (mHandler != null) {
            // quitSafely lets messages that are already due run but drops delayed ones. After
            // release, a new getHandler call starts a fresh thread.
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (byteBufferPool != null) {
            byteBufferPool.clear();
            byteBufferPool = null;
        }
    }

    public abstract Surface prepareSurface();

    public abstract CaptureRequest.Builder prepareRequestBuilder(CameraDevice cameraDevice);

    public abstract void startRequest(CameraCaptureSession session, CaptureRequest.Builder builder, P params);

    public abstract boolean stopRequest(CameraCaptureSession session, P params);

    public static class BaseParams {
    }
}
