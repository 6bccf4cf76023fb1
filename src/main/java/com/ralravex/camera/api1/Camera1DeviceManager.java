/*
 * Drives one camera through the legacy android.hardware.Camera API. A registered preview request
 * sets the preview size and texture and starts preview once. After that, each preview frame has
 * its chroma reordered from NV21 to NV12 and is handed to the current stream request. A camera
 * error reaches listeners as onError, then the camera is released and onClosed follows. Start,
 * stop and release are synchronized on the instance, and release only touches the camera while it
 * is still held.
 */
package com.ralravex.camera.api1;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.SparseArray;

import com.ralravex.camera.AbsCameraDeviceManager;
import com.ralravex.camera.CameraStateListenerManager;
import com.ralravex.camera.request.BaseRepeatRequest;
import com.ralravex.camera.request.BaseRequest;
import com.ralravex.camera.request.PreviewRequest;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.camera.utils.ErrorStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.LinkedList;

@SuppressWarnings("deprecation")
public class Camera1DeviceManager extends AbsCameraDeviceManager {

    private final ErrorStateManager mErrorStateManager;

    private Camera mCamera;
    /**
     * Set once preview has started and cleared on stop or release; startRequest checks it so a
     * later call does not reconfigure a running preview.
     */
    private volatile boolean mIsPreview;

    /**
     * Read by the preview callback on each frame; while it is null, frames go back to the camera
     * without being forwarded.
     */
    private volatile StreamRequest mStreamRequest;

    public Camera1DeviceManager(String cameraId, Camera camera) {
        super(cameraId);
        mCamera = camera;
        mErrorStateManager = ErrorStateManager.getInstance(cameraId);

        Camera.ErrorCallback errorCallback = (error, c) -> {
            switch (error) {
                case Camera.CAMERA_ERROR_UNKNOWN:
                    LoggerUtil.i("0C", TAG, "onError: error=unknown");
                    break;
                case Camera.CAMERA_ERROR_EVICTED:
                    LoggerUtil.i("0C", TAG, "onError: error=evicted");
                    break;
                case Camera.CAMERA_ERROR_SERVER_DIED:
                    LoggerUtil.i("0C", TAG, "onError: error=server died");
                    break;
                default:
                    LoggerUtil.i("0C", TAG, "onError: error=" + error);
                    break;
            }
            // Listeners hear the error first, then resources are freed, so the onClosed that
            // follows comes only after the camera has been released.
            CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onError(getId(), error));

            release();

            CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onClosed(getId()));
        };
        mCamera.setErrorCallback(errorCallback);
    }

    /**
     * Returns the first PreviewRequest among the registered requests in array order, or null if
     * none is registered; getStreamRequest below does the same for StreamRequest.
     */
    private PreviewRequest getPreviewRequest() {
        SparseArray<BaseRequest> array = getRequestArray();
        for (int i = 0; i < array.size(); i++) {
            BaseRequest request = array.valueAt(i);
            if (request instanceof PreviewRequest) {
                return (PreviewRequest) request;
            }
        }
        return null;
    }

    private StreamRequest getStreamRequest() {
        SparseArray<BaseRequest> array = getRequestArray();
        for (int i = 0; i < array.size(); i++) {
            BaseRequest request = array.valueAt(i);
            if (request instanceof StreamRequest) {
                return (StreamRequest) request;
            }
        }
        return null;
    }

    @Override
    public synchronized void startRequest(BaseRequest request, BaseRequest.BaseParams params, boolean restart) {
        PreviewRequest previewRequest = null;
        if (request instanceof PreviewRequest) {
            previewRequest = (PreviewRequest) request;
        } else {
            previewRequest = getPreviewRequest();
        }
        if (previewRequest != null && !mIsPreview) {
            try {
                LoggerUtil.i("0C", TAG, "set params");
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(previewRequest.getWidth(), previewRequest.getHeight());
                mCamera.setParameters(parameters);

                SurfaceTexture surfaceTexture = previewRequest.getSurfaceTexture();
                mCamera.setPreviewTexture(surfaceTexture);
                Camera.Size size = parameters.getPreviewSize();
                // Luma bytes per frame, which is also the offset where the interleaved chroma
                // starts; e.g. 1280x720 gives 921600, and a full 12-bit-per-pixel buffer of
                // 1382400 bytes.
                int bufferZize = size.width * size.height;
                byte[] buffer = new byte[bufferZize * 3 / 2];
                mCamera.addCallbackBuffer(buffer);
                // Two buffers are queued so the camera can fill one while the callback handles the
                // other; a frame that arrives with no queued buffer is dropped.
                mCamera.addCallbackBuffer(new byte[buffer.length]);
                mCamera.setPreviewCallbackWithBuffer((data, camera) -> {
                    mErrorStateManager.onFrame();

                    // The volatile field is read once, so the null check and the handoff use the
                    // same request even if stopRequest clears the field in between.
                    StreamRequest mStreamRequest = this.mStreamRequest;
                    if (mStreamRequest != null) {
                        byte b;

                        // NV21 to NV12
                        for (int a = bufferZize; a < data.length; a += 2) {
                            b = data[a];
                            data[a] = data[a + 1];
                            data[a + 1] = b;
                        }

                        mStreamRequest.handleData(null, data);
                    }
                    // Re-queues this buffer; without it, the two buffers would run out after two
                    // frames and preview callbacks would stop.
                    camera.addCallbackBuffer(data);
                });
                mCamera.startPreview();
                mErrorStateManager.onStart(true);
                mIsPreview = true;
                LoggerUtil.i("0C", TAG, "startPreview");
            } catch (Throwable throwable) {
                // Setup failures are reported to listeners with code -3 and logged, not rethrown,
                // so a stream request in the same call is still registered below.
                CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onError(getId(), -3));
                LoggerUtil.e("0C", TAG, "startPreview " + LoggerUtil.getStackTraceString(throwable));
            }
        }

        if (request instanceof StreamRequest) {
            StreamRequest streamRequest = (StreamRequest) request;
            StreamRequest.StreamParams streamParams = (StreamRequest.StreamParams) params;

            LinkedList<BaseRepeatRequest> mRepeatRequestList = getRepeatRequestList();
            if (!mRepeatRequestList.contains(streamRequest)) {
                mRepeatRequestList.add(streamRequest);
            }

            streamRequest.startRequest(null, null, streamParams);

            // From here on, the preview callback forwards frames to this request; a later stream
            // request replaces it.
            mStreamRequest = streamRequest;
            LoggerUtil.i("0C", TAG, "startStreamRequest");
        } else {
            if(previewRequest == null) {
                throw new RuntimeException("request=" + request + " is not support yet");
            }
        }
    }

    @Override
    public synchronized void stopRequest(int requestId, BaseRequest.BaseParams baseParams) {
        // The request's own stopRequest decides whether it leaves the repeat list; only then is it
        // detached from the frame callback.
        BaseRequest request = getRequest(requestId);
        if (request != null) {
            if(request.stopRequest(null, baseParams)) {
                getRepeatRequestList().remove(request);
                if (request == mStreamRequest) {
                    mStreamRequest = null;
                }
            }
        }

        // Preview stops whenever the stopped request is a preview, whatever its stopRequest
        // returned; the frame callback is removed first so no frame arrives during shutdown.
        if (request instanceof PreviewRequest) {
            mIsPreview = false;
            LoggerUtil.i("0C", TAG, "stopPreview");
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
        }
    }

    @Override
    public synchronized void release() {
        if (mCamera != null) {
            LoggerUtil.w("0C", TAG, "release camera resource");
            // Callbacks are detached before stopping, so no frame or error callback runs on a
            // camera that is being released.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.setErrorCallback(null);
            mIsPreview = false;
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        mErrorStateManager.onStop();

        super.release();
    }
}
