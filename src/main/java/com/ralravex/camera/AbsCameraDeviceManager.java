/*
 * Holds the requests registered for one camera, keyed by integer id, next to a list of its
 * repeating requests, and gives subclasses hooks for starting, stopping and frame-rate setup.
 * Requests are added by id and looked up by id for start, surface and repeating-state queries,
 * then released together. setRepeatMaxFps walks the repeating stream requests to set up their
 * encoders before it passes a rate to the subclass hook. The camera id also forms the log tag and
 * selects the camera's configured maximum rate.
 */
package com.ralravex.camera;

import android.hardware.camera2.CaptureRequest;
import android.util.SparseArray;
import android.view.Surface;

import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.encoder.video.BaseVideoEncoder;
import com.ralravex.camera.request.BaseRepeatRequest;
import com.ralravex.camera.request.BaseRequest;
import com.ralravex.camera.request.BaseRequest.BaseParams;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbsCameraDeviceManager {
    /**
     * Maps request id to request; ids must be unique for each camera, and addRequest enforces
     * this.
     */
    private final SparseArray<BaseRequest> requestArray = new SparseArray<>();
    /**
     * 所有 Repeat（持续不断） Request
     */
    private final LinkedList<BaseRepeatRequest> repeatRequestList = new LinkedList<>();
    protected final String TAG;
    private final String id;

    public AbsCameraDeviceManager(String id) {
        this.id = id;
        TAG = "CameraDeviceManager-" + id;
    }

    public SparseArray<BaseRequest> getRequestArray() {
        return requestArray;
    }

    public LinkedList<BaseRepeatRequest> getRepeatRequestList() {
        return repeatRequestList;
    }

    /**
     * A null request is ignored without an error, but reusing an id that already holds a request
     * throws. An id therefore cannot be replaced until release clears every entry.
     */
    public void addRequest(int requestId, BaseRequest request) {
        if (request == null) {
            return;
        }
        LoggerUtil.i("0C", TAG, "addRequest, requestId=" + requestId);

        if (getRequest(requestId) != null) {
            throw new RuntimeException("requestId 不可以重复，当前 id = " + requestId);
        }

        requestArray.put(requestId, request);
    }

    /**
     * Unknown ids are ignored. Both final overloads reach the three-argument version with
     * restart false.
     */
    public final synchronized void startRequest(int requestId, BaseParams baseParams) {
        BaseRequest baseRequest = getRequest(requestId);
        if (baseRequest == null) {
            return;
        }
        LoggerUtil.i("0C", TAG, "startRequest, requestId=" + requestId);

        startRequest(baseRequest, baseParams);
    }

    public final synchronized void startRequest(BaseRequest baseRequest, BaseParams baseParams) {
        if (baseRequest == null) {
            return;
        }

        startRequest(baseRequest, baseParams, false);
    }

    /**
     * Does nothing here; subclasses can override it to carry out the start.
     */
    public synchronized void startRequest(BaseRequest baseRequest, BaseParams baseParams, boolean restart) {

    }

    /**
     * 重新所有持续请求的最快的 fps
     */
    public final void setRepeatMaxFps(CaptureRequest.Builder builder) {
        // Only StreamRequest entries in the repeat list contribute. Each encoder from their
        // getH264Encoders list is logged and collected.
        List<BaseVideoEncoder> baseVideoEncoders = new ArrayList<>();
        int maxFps = -1;

        for (BaseRepeatRequest repeatRequest : repeatRequestList) {
            if (repeatRequest instanceof StreamRequest) {
                CopyOnWriteArrayList<BaseVideoEncoder> h264Encoders = ((StreamRequest) repeatRequest).getH264Encoders();
                if (h264Encoders != null) {
                    for (BaseVideoEncoder h264Encoder : h264Encoders) {
                        EncoderParams encoderParams = h264Encoder.getEncoderParams();

                        maxFps = Math.max(encoderParams.frameRate, maxFps);

                        LoggerUtil.i("0C", TAG, h264Encoder.getLogTag() + " Fps=" + encoderParams.frameRate);

                        baseVideoEncoders.add(h264Encoder);
                    }
                }
            }
        }
        // The limit for the whole camera comes from the CameraTypeInfo configured for this id, or
        // 30 when the id was not configured. Each collected encoder's frame dropper gets this
        // limit and has its drop state reset before the builder is updated.
        int maxFpsFromCamera = CameraIntegrationManager.INSTANCE.getMaxFps(id);
        for (BaseVideoEncoder baseVideoEncoder : baseVideoEncoders) {
            baseVideoEncoder.getDropFrame().setMaxFps(maxFpsFromCamera);
            baseVideoEncoder.getDropFrame().resetDropFrameStatus();
        }

        LoggerUtil.i("0C", TAG, "MaxFps=" + maxFpsFromCamera);

        setRepeatMaxFps(builder, maxFpsFromCamera);
    }

    /**
     * Hook that does nothing here; subclasses can override it to apply maxFps to the builder.
     */
    public void setRepeatMaxFps(CaptureRequest.Builder builder, int maxFps) {

    }

    public synchronized void stopRequest(int requestId, BaseParams params) {
    }

    public final BaseRequest getRequest(int requestId) {
        return requestArray.get(requestId);
    }

    public final boolean isRequestRepeating(int requestId) {
        BaseRequest request = getRequest(requestId);
        if (request instanceof BaseRepeatRequest) {
            return ((BaseRepeatRequest) request).isRepeating();
        }
        return false;
    }

    public final Surface getSurface(int requestId) {
        BaseRequest request = getRequest(requestId);
        return request == null ? null : request.getSurface();
    }

    /**
     * Every registered request is released first, then both the id map and the repeat list are
     * emptied, so the manager is left with no requests.
     */
    public synchronized void release() {
        LoggerUtil.i("0C", TAG, "release");
        for (int index = 0; index < requestArray.size(); index++) {
            BaseRequest request = requestArray.valueAt(index);
            request.release();
        }
        requestArray.clear();
        repeatRequestList.clear();
    }

    public final String getId() {
        return id;
    }
}
