/*
 * Turns camera YUV frames into input for shared video encoders and manages AAC listeners for one
 * camera id and size. Each subscriber's StreamParams goes through startRequest, which attaches its
 * listeners to encoders from EncoderManager and starts the repeating capture; stopRequest detaches
 * them and stops capture only when no params remain. Frames arrive on the base-class handler via
 * onImageAvailable, are copied once into a pooled buffer shared by every encoder that keeps the
 * frame, optionally rotated 180 degrees, then encoded. Listeners registered in the constructor
 * track flip state and the post-open discard window until release removes them.
 */
package com.ralravex.camera.request;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import com.ralravex.camera.AbsCameraDeviceManager;
import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.CameraStateListener;
import com.ralravex.camera.CameraStateListenerManager;
import com.ralravex.camera.encoder.BaseEncoder;
import com.ralravex.camera.encoder.EncoderManager;
import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.encoder.audio.AACEncoder;
import com.ralravex.camera.encoder.video.BaseVideoEncoder;
import com.ralravex.camera.encoder.video.Nv12Encoder;
import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.camera.utils.CallbackUtils;
import com.ralravex.camera.utils.DiscardFrameWhenOpened;
import com.ralravex.camera.utils.ErrorStateManager;
import com.ralravex.camera.utils.Rotate180Frame;
import com.ralravex.camera.utils.Triple;
import com.ralravex.camera.utils.Utils;
import com.ralravex.camera.utils.YUVUtils;
import com.ralravex.camera.watermark.Watermark;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 推流的request
 */

public class StreamRequest extends BaseRepeatRequest<StreamRequest.StreamParams>
        implements ImageReader.OnImageAvailableListener {
    private static final String TAG = "StreamRequest";
    private final ErrorStateManager errorStateManager;
    protected final int width;
    protected final int height;
    /**
     * Active subscribers. Because this is a set, starting the same params twice is ignored, and
     * stopRequest can tell when the last subscriber has left.
     */
    private final CopyOnWriteArraySet<StreamParams> streamParams = new CopyOnWriteArraySet<>();
    /**
     * Kept in comparator order, ascending by width. It is copy-on-write so handleData can iterate
     * over it while addEncoder replaces its contents.
     */
    private final CopyOnWriteArrayList<BaseVideoEncoder> h264Encoders = new CopyOnWriteArrayList<>();
    // 被决定要消费的 encoder
    private final List<BaseVideoEncoder> consumerH264Encoders = new ArrayList<>();
    private final CopyOnWriteArraySet<BaseEncoder.OnDataListener> aacOnDataListeners = new CopyOnWriteArraySet<>();
    private final Comparator<BaseVideoEncoder> comparator;
    private ImageReader imageReader;
    /**
     * Non-null while the camera is reported as flipped. handleData reads it once per frame into a
     * local.
     */
    private volatile Rotate180Frame rotateFrame;
    /**
     * Created when a session is created and cleared by its own finish callback; while it is
     * present and says so, frames are dropped.
     */
    private volatile DiscardFrameWhenOpened discardFrameWhenOpened;
    /**
     * Counts setRepeatingRequest attempts since the last full stop; stopRequest and release reset
     * it to zero.
     */
    private int setRepeatingRequestTimes = 0;

    public StreamRequest(String cameraId, int width, int height) {
        super();
        setCameraId(cameraId);
        errorStateManager = ErrorStateManager.getInstance(cameraId);
        this.width = width;
        this.height = height;
        // Buffers are sized for one 4:2:0 frame: a full luma plane plus half as much chroma, e.g.
        // 1920x1080 gives 1920*1080*3/2 = 3,110,400.
        byteBufferPool = new ByteBufferPool(width * height * 3 / 2, false);
        // Orders encoders by width ascending, and for equal widths puts a justNv12 encoder first.
        // For example, widths 1920 and 1280 sort as 1280, 1920.
        comparator = (h264Encoder1, h264Encoder2) -> {
            EncoderParams encoderParams1 = h264Encoder1.getEncoderParams();
            EncoderParams encoderParams2 = h264Encoder2.getEncoderParams();
            int compare = Integer.compare(encoderParams1.width, encoderParams2.width);
            if (compare != 0) return compare;
            if (encoderParams1.justNv12) return -1;
            if (encoderParams2.justNv12) return 1;
            return 0;
        };
        // Both listeners stay registered with the singletons until release removes them.
        CameraIntegrationManager.INSTANCE.addListener(onCameraTypeInfoListener);
        CameraStateListenerManager.INSTANCE.addListener(cameraStateListener);
    }

    @Override
    public Surface prepareSurface() {
        // The reader can hold up to 10 images at once. Its callback runs on the request handler,
        // so frame handling happens on that thread.
        imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 10);
        imageReader.setOnImageAvailableListener(this, getHandler());
        return imageReader.getSurface();
    }

    @Override
    public CaptureRequest.Builder prepareRequestBuilder(CameraDevice cameraDevice) {
        try {
            // getTemplateType lets subclasses pick the template. Any failure, including a null
            // device, is logged and returns a null builder.
            return cameraDevice.createCaptureRequest(getTemplateType());
        } catch (Throwable e) {
            LoggerUtil.e("0C", getLogTag(), "prepareRequestBuilder " + LoggerUtil.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public synchronized void startRequest(
            CameraCaptureSession cameraCaptureSession,
            CaptureRequest.Builder builder,
            StreamParams param
    ) {
        // Asking for AAC without an AAC listener fails fast, before any state is changed.
        if (param.encoderParams.aac && param.aac == null) {
            throw new RuntimeException("参数期望 aac，但是 aac 的监听是 null 的");
        }
        // 避免重复执行
        if (!streamParams.add(param)) {
            LoggerUtil.i("0C", getLogTag(), "Already add params=" + param);
            return;
        }
        // An NV12 source and an H.264 listener may both be set; each goes through its own encoder
        // lookup with the same params and watermark.
        if (param.nv12SourceListener != null)
            addEncoder(param, param.nv12SourceListener);
        if (param.h264 != null)
            addEncoder(param, param.h264);
        BaseEncoder.OnDataListener aac = param.aac;
        if (param.encoderParams.aac && aac != null) {
            // Hands the listener the current discard window, which may be null, together with a
            // tag naming the AAC encoder and this camera.
            aac.setDiscardFrameWhenOpened(
                    discardFrameWhenOpened,
                    AACEncoder.getInstance().getLogTag() + "-" + getCameraId()
            );
            AACEncoder.getInstance().start(aac);
            aacOnDataListeners.add(param.aac);
        }
        // Every new subscriber reaches the two-argument overload, and that overload decides
        // whether a request is actually resent.
        startRequest(cameraCaptureSession, builder);
    }

    private void addEncoder(StreamParams param, BaseEncoder.OnDataListener listener) {
        if (listener == null) {
            LoggerUtil.w("0C", getLogTag(), "listener is null");
            return;
        }
        // The encoder is started with this listener before the duplicate check, so a shared
        // encoder gains the listener whether or not it is already listed.
        BaseVideoEncoder h264Encoder = EncoderManager.getInstance()
                .getH264Encoder(getCameraId(), param.encoderParams, param.watermark);
        h264Encoder.setMaxWidthHeight(width, height);
        h264Encoder.start(listener);
        // 避免重复执行
        if (h264Encoders.contains(h264Encoder)) {
            LoggerUtil.i("0C", getLogTag(), "Already add encoder=" + h264Encoder);
        } else {
            // 修改顺序，优先计算分辨率的大小，大 的放在后面，再算是否需要 justNv12
            if (h264Encoders.isEmpty()) {
                h264Encoders.add(h264Encoder);
            } else {
                // Rebuilds the list from a sorted copy. For example, adding a 1280-wide encoder to
                // [640, 1920] gives [640, 1280, 1920].
                ArrayList<BaseVideoEncoder> list = new ArrayList<>(h264Encoders);
                list.add(h264Encoder);
                Collections.sort(list, comparator);
                h264Encoders.clear();
                h264Encoders.addAll(list);
                LoggerUtil.i("0C", getLogTag(), "sort=" + h264Encoders);
            }
        }
    }

    @Override
    public void startRequest(
            CameraCaptureSession cameraCaptureSession,
            CaptureRequest.Builder captureRequestBuilder
    ) {
        // The frame-rate limit is written into the builder before the early return below, so it is
        // applied even when no new request is sent.
        AbsCameraDeviceManager cameraDeviceManager = CameraIntegrationManager.INSTANCE
                .getCameraDeviceManager(getCameraId());
        if (cameraDeviceManager != null) {
            cameraDeviceManager.setRepeatMaxFps(captureRequestBuilder);
        } else {
            LoggerUtil.i("0C", getLogTag(), "CameraDeviceManager is null, id=" + getCameraId());
        }
        // 如果一次设置两次，表示多个可能已经有问题了
        if (isRepeating() && setRepeatingRequestTimes >= 2) return;
        setRepeating(true);
        setRepeatingRequestTimes++;
        // The flag and counter are already raised at this point, so a call without a session or
        // builder still counts toward the limit above.
        if (cameraCaptureSession == null || captureRequestBuilder == null) {
            LoggerUtil.i("0C", getLogTag(), "session=" + cameraCaptureSession + ", requestBuilder=" + captureRequestBuilder);
            return;
        }
        captureRequestBuilder.set(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
        );
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF);
        // 开始推流
        errorStateManager.onStart(true);
        try {
            LoggerUtil.w("0C", getLogTag(), "setRepeatingRequest,times=" + setRepeatingRequestTimes);
            cameraCaptureSession.setRepeatingRequest(
                    captureRequestBuilder.build(),
                    new CallbackUtils.SessionCaptureCallbackForRepeating() {
                        @Override
                        public String getTag() {
                            return StreamRequest.this.getLogTag();
                        }
                    },
                    getHandler()
            );
        } catch (Throwable e) {
            LoggerUtil.e("0C", getLogTag(), "startRequest " + LoggerUtil.getStackTraceString(e));
        }
    }

    /**
     * 已经添加到这个请求的编码器
     */
    public CopyOnWriteArrayList<BaseVideoEncoder> getH264Encoders() {
        // Returns the live list, not a copy, so callers see later sorts and removals.
        return h264Encoders;
    }

    @Override
    public synchronized boolean stopRequest(
            CameraCaptureSession cameraCaptureSession,
            StreamParams param
    ) {
        // Same precondition as startRequest, checked before anything is detached.
        if (param.encoderParams.aac && param.aac == null) {
            throw new RuntimeException("参数期望 aac，但是 aac 的监听是 null 的");
        }
        // Listeners are detached before the subscriber count is checked, so this subscriber's
        // encoders stop even while others keep the capture running.
        if (param.nv12SourceListener != null)
            removeEncoder(param, param.nv12SourceListener);
        if (!streamParams.remove(param)) {
            LoggerUtil.i("0C", getLogTag(), "Already remove params=" + param);
        }
        if (param.encoderParams.aac && param.aac != null) {
            AACEncoder.getInstance().stop(param.aac);
            aacOnDataListeners.remove(param.aac);
        }
        if (param.h264 != null)
            removeEncoder(param, param.h264);

        // Capture keeps running while any subscriber remains; returning false tells the caller the
        // session is still in use.
        int size = streamParams.size();
        if (size > 0) {
            LoggerUtil.i("0C", getLogTag(), "don't stop, consumer size=" + size);
            return false;
        }
        // Only the last subscriber clears the flag, the error tracker and the attempt count, so
        // the next startRequest sends a fresh repeating request.
        setRepeating(false);
        errorStateManager.onStop();
        setRepeatingRequestTimes = 0;

        if (cameraCaptureSession != null) {
            try {
                LoggerUtil.i("0C", getLogTag(), "stopRepeating");
                cameraCaptureSession.stopRepeating();
            } catch (Throwable e) {
                LoggerUtil.e("0C", getLogTag(), "stopRequest " + LoggerUtil.getStackTraceString(e));
            }
        }
        // Encoders still listed after the last subscriber left are logged with their running
        // state; they are not closed here.
        if (!h264Encoders.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (BaseEncoder encoder : h264Encoders) {
                builder.append("encoder=")
                        .append(encoder)
                        .append(", isRunning=")
                        .append(encoder.isRunning())
                        .append("\n");
            }
            String msg = "h264Encoders=" + builder;
            LoggerUtil.e("0C", getLogTag(), msg);
        }
        return true;
    }

    private void removeEncoder(StreamParams param, BaseEncoder.OnDataListener listener) {
        // Uses the same lookup as addEncoder (camera id, params, watermark) and drops the encoder
        // from the list only if it no longer reports running once this listener is removed.
        BaseEncoder h264Encoder = EncoderManager.getInstance()
                .getH264Encoder(getCameraId(), param.encoderParams, param.watermark);
        h264Encoder.stop(listener);
        if (!h264Encoder.isRunning()) {
            h264Encoders.remove(h264Encoder);
        }
    }

    /**
     * Reacts only to events for this request's camera id; a true type turns on the 180-degree
     * rotation and false releases it.
     */
    private final CameraIntegrationManager.OnCameraTypeInfoListener onCameraTypeInfoListener = (cameraId, type) -> {
        if (getCameraId().equals(cameraId)) {
            setFlipFrame(type);
        }
    };

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // handleData closes the image on each of its return paths, and the catch below closes it
        // when handling throws.
        Image image = imageReader.acquireNextImage();
        if (image == null) {
            LoggerUtil.e("0C", getLogTag(), "onImageAvailable: image is null");
            return;
        }
        // Every delivered frame is reported to the error tracker, even one that is dropped
        // afterwards.
        errorStateManager.onFrame();
        try {
            handleData(image, null);
        } catch (Exception e) {
            LoggerUtil.e("0C", getLogTag(), "handleData: " + LoggerUtil.getStackTraceString(e));
            image.close();
        }
    }

    /**
     * @see YUVUtils#handleData
     */
    public void handleData(Image image, byte[] mediaCodecData) {
        // The volatile field is read once, so the session-created or finish callback can replace
        // it without affecting this frame.
        DiscardFrameWhenOpened discardFrameWhenOpened = this.discardFrameWhenOpened;
        if (discardFrameWhenOpened != null && discardFrameWhenOpened.isDiscard(getLogTag())) {
            if (image != null) image.close();
            return;
        }
        // When image is null, mediaCodecData is the source and this clock reading is used as the
        // frame time for drop checks and conversion.
        long timestamp = System.nanoTime();
        if (h264Encoders.isEmpty()) {
            if (image != null) image.close();
            return;
        }
        consumerH264Encoders.clear();
        // 生成的数据放在此对象中
        ByteBufferPool.ByteBufferItem item = null;
        // Conversion is lazy: the first encoder that keeps the frame triggers one copy into a
        // pooled buffer, and later consumers register on that same item. If every encoder drops
        // the frame, no copy is made.
        for (BaseVideoEncoder encoder : h264Encoders) {
            if (encoder.getDropFrame().isDropFrame(image == null ? timestamp : image.getTimestamp()))
                continue;
            consumerH264Encoders.add(encoder);
            if (item == null) item = YUVUtils.handleData(image, mediaCodecData, timestamp, byteBufferPool);
            // Records each consuming encoder on the shared buffer item by its hash code.
            item.addUser(encoder.getHashCode());
        }

        // 该次不需要编码
        if (item == null) {
            if (image != null) image.close();
            return;
        }

        // 摄像头倒装时把画面旋转 180 度
        Rotate180Frame rotateFrame = this.rotateFrame;
        if (rotateFrame != null) {
            try {
                // Applied to the shared buffer before any encoder receives it, so all consumers
                // get the same orientation; a rotation error is printed and encoding still goes
                // ahead.
                rotateFrame.apply(item.data, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!consumerH264Encoders.isEmpty()) {
            for (BaseVideoEncoder encoder : consumerH264Encoders) {
                encoder.encode(item);
            }
        }
        // Closing the image frees its slot in the reader, which holds at most 10 images.
        if (image != null) image.close();
    }

    /**
     * @see Rotate180Frame
     */
    public synchronized void setFlipFrame(boolean flip) {
        // The rotator is created only when absent, so repeated flip events do not allocate again;
        // false releases the existing one.
        if (flip) {
            if (rotateFrame == null) {
                LoggerUtil.w("0C", getLogTag(), "flip camera");
                rotateFrame = new Rotate180Frame(width, height);
            }
        } else {
            releaseRotate();
        }
    }

    private synchronized void releaseRotate() {
        Rotate180Frame rotateFrame = this.rotateFrame;
        if (rotateFrame != null) {
            LoggerUtil.w("0C", getLogTag(), "release flip camera");
            rotateFrame.release();
            this.rotateFrame = null;
        }
    }

    private final CameraStateListener cameraStateListener = new CameraStateListener() {

        @Override
        public void onSessionCreated(String cameraId) {
            super.onSessionCreated(cameraId);
            String id = StreamRequest.this.getCameraId();
            if (id.equals(cameraId)) {
                StreamRequest.this.getHandler().post(() -> {
                    LoggerUtil.w("0C", StreamRequest.this.getLogTag(), "init discard frame info");
                    StreamRequest.this.discardFrameWhenOpened = DiscardFrameWhenOpened.newInstance(
                            CameraIntegrationManager.INSTANCE.getDiscardFrameWhenOpenedInMs(cameraId),
                            // finish 的时候把引用置空
                            unused -> StreamRequest.this.discardFrameWhenOpened = null
                    );
                });
            }
        }
    };

    @Override
    public void release() {
        // Any exception inside the block below skips the remaining steps, including super.release,
        // and is only logged.
        setRepeating(false);
        setRepeatingRequestTimes = 0;
        try {
            CameraIntegrationManager.INSTANCE.removeListener(onCameraTypeInfoListener);
            CameraStateListenerManager.INSTANCE.removeListener(cameraStateListener);
            errorStateManager.onStop();
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            // Encoders are closed outright here, whereas stopRequest only detaches listeners.
            for (BaseEncoder encoder : h264Encoders) {
                encoder.close();
            }
            for (BaseEncoder.OnDataListener onDataListener : aacOnDataListeners) {
                AACEncoder.getInstance().stop(onDataListener);
            }
            // 释放数据后，释放外部实例的引用
            streamParams.clear();
            h264Encoders.clear();
            aacOnDataListeners.clear();
            releaseRotate();
            super.release();
        } catch (Exception e) {
            LoggerUtil.e("0C", getLogTag(), "release: " + LoggerUtil.getStackTraceString(e));
        }
    }

    @Override
    public String getLogTag() {
        // The tag carries camera and size, e.g. the camera-id part followed by 1920*1080.
        return TAG + Utils.getCameraIdForLog(getCameraId()) + width + "*" + height;
    }

    /**
     * Subclasses override this to change the template passed to createCaptureRequest.
     */
    protected int getTemplateType() {
        return CameraDevice.TEMPLATE_PREVIEW;
    }

    public static class StreamParams extends BaseRequest.BaseParams {
        /**
         * 使用的参数
         */
        public volatile EncoderParams encoderParams;
        /**
         * Receives encoded video from the encoder looked up for these params; it can be null when
         * only an NV12 source is used.
         */
        public volatile BaseEncoder.OnDataListener h264;
        public volatile BaseEncoder.OnDataListener aac;
        /**
         * Part of the encoder lookup, together with camera id and encoderParams, in both
         * addEncoder and removeEncoder.
         */
        public List<Triple<Integer, Integer, Watermark>> watermark;
        public Nv12Encoder.Nv12DataListener nv12SourceListener;

        public StreamParams(
                EncoderParams encoderParams,
                BaseEncoder.OnDataListener h264,
                BaseEncoder.OnDataListener aac,
                List<Triple<Integer, Integer, Watermark>> watermark
        ) {
            this.encoderParams = encoderParams;
            this.h264 = h264;
            this.aac = aac;
            this.watermark = watermark;
        }

        public StreamParams(
                EncoderParams encoderParams,
                Nv12Encoder.Nv12DataListener nv12SourceListener
        ) {
            this.encoderParams = encoderParams;
            this.nv12SourceListener = nv12SourceListener;
            if (nv12SourceListener != null) {
                // Links the listener back to these params before they are registered.
                nv12SourceListener.setStreamParams(this);
            }
        }

        /**
         * Leaves every field null; encoderParams must be set before startRequest or stopRequest,
         * since both read encoderParams.aac.
         */
        public StreamParams() {
        }

        public void setEncoderParams(EncoderParams encoderParams) {
            this.encoderParams = encoderParams;
        }

        public void setH264(BaseEncoder.OnDataListener h264) {
            this.h264 = h264;
        }

        public void setAac(BaseEncoder.OnDataListener aac) {
            this.aac = aac;
        }
    }

}
