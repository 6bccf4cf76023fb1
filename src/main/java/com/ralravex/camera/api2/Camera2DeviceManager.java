/*
 * Wraps one opened camera2 device and its capture session. Each request gets its surface prepared
 * when it is added. createSession then configures a session over the surfaces of all registered
 * requests and blocks until configuration succeeds or fails. startRequest builds a capture request
 * aimed at the starting request's surface plus the surfaces of all active repeating requests, so
 * requests must be added before createSession. Stopping a request restarts the newest remaining
 * repeating request, so the other streams keep running.
 */
package com.ralravex.camera.api2;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Range;
import android.util.SparseArray;
import android.view.Surface;

import com.ralravex.camera.AbsCameraDeviceManager;
import com.ralravex.camera.CameraStateListenerManager;
import com.ralravex.camera.request.BaseRepeatRequest;
import com.ralravex.camera.request.BaseRequest;
import com.ralravex.camera.request.PreviewRequest;
import com.ralravex.camera.utils.CountDownLatchImpl;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Camera2DeviceManager extends AbsCameraDeviceManager {

    private CameraDevice cameraDevice;
    /**
     * Set by onConfigured and cleared by release; requests are started and stopped against this
     * session.
     */
    private CameraCaptureSession cameraSession;

    public Camera2DeviceManager(String cameraId, CameraDevice cameraDevice) {
        super(cameraId);
        this.cameraDevice = cameraDevice;
    }

    @Override
    public void addRequest(int id, BaseRequest request) {
        super.addRequest(id, request);
        request.setSurface(request.prepareSurface());
    }

    @Override
    public synchronized void startRequest(BaseRequest request, BaseRequest.BaseParams params, boolean restart) {
        // A missing request or missing params end the call silently, with nothing started.
        if (request == null) {
            return;
        }
        if (params == null) {
            return;
        }
        LoggerUtil.i("0C", TAG, "startRequest, restart=" + restart);
        CaptureRequest.Builder builder = null;
        // A builder carried in preview params is reused; otherwise the request makes a new one
        // from the device below.
        if (params instanceof PreviewRequest.PreviewParams) {
            PreviewRequest.PreviewParams previewParams = (PreviewRequest.PreviewParams) params;
            if (previewParams.builder != null) {
                builder = previewParams.builder;
                // Targets left on the supplied builder by an earlier start are cleared; the current
                // ones are added below.
                SparseArray<BaseRequest> array = getRequestArray();
                for (int i = 0; i < array.size(); i++) {
                    builder.removeTarget(array.valueAt(i).getSurface());
                }
            }
        }
        if (builder == null) {
            builder = request.prepareRequestBuilder(cameraDevice);
        }
        // If the request could not produce a builder, nothing is started.
        if (builder == null) {
            return;
        }
        builder.addTarget(request.getSurface());
        // Stored so that stopRequest can later restart this request with the same params.
        request.setLastParams(params);
        LinkedList<BaseRepeatRequest> mRepeatRequestList = getRepeatRequestList();
        if (request instanceof BaseRepeatRequest) {
            BaseRepeatRequest repeatRequest = (BaseRepeatRequest) request;
            // Every other active repeating stream is added as a target too, so one capture request
            // feeds them all; e.g. with preview active, starting record targets both surfaces.
            for (BaseRequest r : mRepeatRequestList) {
                if (r != repeatRequest) {
                    builder.addTarget(r.getSurface());
                }
            }
            if (!mRepeatRequestList.contains(repeatRequest)) {
                mRepeatRequestList.add(repeatRequest);
            }

            // On a restart, the repeating request resumes through its builder-only start, without
            // this call's params.
            if (restart) {
                repeatRequest.startRequest(cameraSession, builder);
                return;
            }
        } else {
            // A request that is not repeating still targets the surfaces of all active repeating
            // requests as well as its own.
            for (BaseRequest r : mRepeatRequestList) {
                if (r != request) {
                    builder.addTarget(r.getSurface());
                }
            }
        }
        request.startRequest(cameraSession, builder, params);
    }

    @Override
    public void setRepeatMaxFps(CaptureRequest.Builder builder, int maxFps) {
        if (maxFps > 0) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(maxFps, maxFps));
        }
    }

    @Override
    public synchronized void stopRequest(int requestId, BaseRequest.BaseParams baseParams) {
        BaseRequest request = getRequest(requestId);
        if (request != null) {
            LoggerUtil.i("0C", TAG, "stopRequest, requestId=" + requestId);
            LinkedList<BaseRepeatRequest> mRepeatRequestList = getRepeatRequestList();
            // The request reports whether it should leave the repeat list; if it stays, it can
            // still be restarted below as the newest entry.
            if (request.stopRequest(cameraSession, baseParams)) {
                mRepeatRequestList.remove(request);
            }

            // The newest remaining repeating request is restarted with its saved params, which
            // rebuilds the targets; e.g. stopping record with the list [preview, record] leaves
            // [preview] and restarts preview alone.
            if (!mRepeatRequestList.isEmpty()) {
                BaseRepeatRequest lastRequest = mRepeatRequestList.get(mRepeatRequestList.size() - 1);
                startRequest(lastRequest, lastRequest.getLastParams(), true);
                LoggerUtil.i("0C", TAG, "restart request: cameraId=" + lastRequest.getCameraId() + ", requestId=" + lastRequest.getRequestId());
            }
        }
    }

    /**
     * Blocks the caller until the session callback on the given handler reports onConfigured
     * (true) or onConfigureFailed (false); an exception while requesting the session returns false
     * at once without waiting.
     */
    boolean createSession(Handler handler) {
        LoggerUtil.i("0C", TAG, "createSession");
        CountDownLatchImpl countDownLatch = new CountDownLatchImpl(1);
        try {
            List<Surface> surfaceList = new ArrayList<>();
            SparseArray<BaseRequest> array = getRequestArray();
            for (int i = 0; i < array.size(); i++) {
                BaseRequest request = array.valueAt(i);
                surfaceList.add(request.getSurface());
            }

            CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    LoggerUtil.i("0C", TAG, "onConfigured " + session);
                    cameraSession = session;

                    countDownLatch.status = true;
                    countDownLatch.countDown();

                    CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onSessionCreated(getId()));
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    LoggerUtil.i("0C", TAG, "onConfigureFailed " + session);

                    countDownLatch.status = false;
                    countDownLatch.countDown();

                    // A session that cannot be configured tears down the device, and listeners are
                    // told it is closed.
                    release();

                    CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onClosed(getId()));
                }

                @Override
                public void onReady(CameraCaptureSession session) {
                    LoggerUtil.i("0C", TAG, "onReady " + session);
                }

                @Override
                public void onActive(CameraCaptureSession session) {
                    LoggerUtil.i("0C", TAG, "onActive " + session);
                }

                @Override
                public void onCaptureQueueEmpty(CameraCaptureSession session) {
                    LoggerUtil.i("0C", TAG, "onCaptureQueueEmpty " + session);
                }

                @Override
                public void onClosed(CameraCaptureSession session) {
                    LoggerUtil.i("0C", TAG, "onClosed " + session);
                }

                @Override
                public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
                    LoggerUtil.i("0C", TAG, "onSurfacePrepared " + session);
                }
            };
            cameraDevice.createCaptureSession(surfaceList, stateCallback, handler);
        } catch (Throwable throwable) {
            LoggerUtil.e("0C", TAG, "createSession failed, " + LoggerUtil.getStackTraceString(throwable));
            return false;
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            LoggerUtil.e("0C", TAG, "createSession " + LoggerUtil.getStackTraceString(e));
        }
        return countDownLatch.status;
    }

    @Override
    public synchronized void release() {
        LoggerUtil.i("0C", TAG, "release");
        if (cameraSession != null) {
            try {
                LoggerUtil.i("0C", TAG, "stop repeating");
                cameraSession.stopRepeating();
            } catch (Throwable throwable) {
                LoggerUtil.e("0C", TAG, "release " + LoggerUtil.getStackTraceString(throwable));
            }
            cameraSession = null;
        }
        if (cameraDevice != null) {
            LoggerUtil.i("0C", TAG, "close device");
            try {
                cameraDevice.close();
            } catch (Throwable throwable) {
                LoggerUtil.e("0C", TAG, "close device " + LoggerUtil.getStackTraceString(throwable));
            }
            cameraDevice = null;
        }

        super.release();
    }
}
