/*
 * Sends per-camera request calls to the device manager stored for each camera id in a concurrent
 * map. It also owns a Handler on a background looper thread that init creates. Each delegating
 * method looks up the manager first; when the camera has no entry, it logs an error and then does
 * nothing or returns null or false. closeCamera releases a manager's requests and removes its map
 * entry.
 */
package com.ralravex.camera;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.ralravex.camera.request.BaseRequest;
import com.ralravex.camera.request.BaseRequest.BaseParams;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.concurrent.ConcurrentHashMap;

public abstract class AbsMultiCameraManager<T extends AbsCameraDeviceManager> {
    private final ConcurrentHashMap<String, T> mMap = new ConcurrentHashMap<>();
    /**
     * Null until init runs. Each init call starts a new thread named CameraThread and replaces
     * this handler.
     */
    private Handler mHandler;

    public void init() {
        LoggerUtil.i("0C", getLogTag(), "init");
        HandlerThread handlerThread = new HandlerThread("CameraThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    public Handler getHandler() {
        return mHandler;
    }

    public ConcurrentHashMap<String, T> getMap() {
        return mMap;
    }

    public abstract String getLogTag();

    public abstract boolean openCamera(String cameraId);

    /**
     * The request gets its camera and request ids before the lookup, so it carries them even when
     * the camera is not open and nothing is added.
     */
    public final void addRequest(String cameraId, int requestId, BaseRequest baseRequest) {
        LoggerUtil.i("0C", getLogTag(), "addRequest, cameraId=" + cameraId + ", requestId=" + requestId);
        baseRequest.setCameraId(cameraId);
        baseRequest.setRequestId(requestId);

        T manager = getCameraDeviceManager(cameraId);
        if (manager != null) {
            manager.addRequest(requestId, baseRequest);
        }
    }

    /**
     * The default answer is false; subclasses can override it.
     */
    public boolean requestReady(String cameraId) {
        return false;
    }

    public final void startRequest(String cameraId, int requestId, BaseParams baseParams) {
        LoggerUtil.i("0C", getLogTag(), "startRequest, cameraId=" + cameraId + ", requestId=" + requestId);

        T manager = getCameraDeviceManager(cameraId);
        if (manager != null) {
            manager.startRequest(requestId, baseParams);
        }
    }

    public final void stopRequest(String cameraId, int requestId, BaseParams baseParams) {
        LoggerUtil.i("0C", getLogTag(), "stopRequest, cameraId=" + cameraId + ", requestId=" + requestId);

        T manager = getCameraDeviceManager(cameraId);
        if (manager != null) {
            manager.stopRequest(requestId, baseParams);
        }
    }

    public final boolean isRequestRepeating(String id, int requestId) {
        T manager = getCameraDeviceManager(id);
        return manager != null && manager.isRequestRepeating(requestId);
    }

    /**
     * A miss is logged at error level, so a call for a camera that is not open also produces this
     * log line.
     */
    public final T getCameraDeviceManager(String cameraId) {
        T t = mMap.get(cameraId);
        if (t == null) {
            LoggerUtil.e("0C", getLogTag(), "id=" + cameraId + " not open");
        }
        return t;
    }

    public final Surface getRequestSurface(String cameraId, int requestId) {
        T manager = getCameraDeviceManager(cameraId);
        if (manager != null) {
            return manager.getSurface(requestId);
        }
        return null;
    }

    final public BaseRequest getRequest(String cameraId, int requestId) {
        T manager = getCameraDeviceManager(cameraId);
        if (manager != null) {
            return manager.getRequest(requestId);
        }
        return null;
    }

    /**
     * Release comes before removal, so requests are freed while the manager can still be reached;
     * an unknown id only logs.
     */
    public void closeCamera(String cameraId) {
        LoggerUtil.i("0C", getLogTag(), "closeCamera, id=" + cameraId);
        T manager = getCameraDeviceManager(cameraId);
        if (manager != null) {
            manager.release();

            mMap.remove(cameraId);
        }
    }


}
