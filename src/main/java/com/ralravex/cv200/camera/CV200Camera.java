/*
 * Drives two fixed cameras through CameraIntegrationManager: init registers the front and back
 * camera types, the watermark text provider and a logging state listener, and initPreview may
 * store a preview surface. openCamera opens a camera, and addRequest registers its picture, video
 * and optional preview requests, each at a fixed size and request id, plus the text watermarks for
 * that frame size. Action reads the per-camera maps filled there to start and stop requests, so
 * Action calls for a camera need openCamera first. Action keeps one recording per OnVideoListener,
 * pairing a MuxerMP4Encoder with the stream params that feed it.
 */
package com.ralravex.cv200.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;

import androidx.core.util.Consumer;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.CameraStateListener;
import com.ralravex.camera.CameraStateListenerManager;
import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.encoder.video.MuxerMP4Encoder;
import com.ralravex.camera.request.ImageRequest;
import com.ralravex.camera.request.PreviewRequest;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.camera.request.VideoRequest;
import com.ralravex.camera.utils.Triple;
import com.ralravex.camera.watermark.WatermarkManager;
import com.ralravex.camera.watermark.content.ITextWatermarkContent;
import com.ralravex.camera.watermark.info.FrameInfo;
import com.ralravex.camera.watermark.info.TextWatermarkInfo;
import com.ralravex.cv200.camera.watermark.TextViewProvider;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class CV200Camera {

    /**
     * Shared manager singleton used for every open, close, add, start and stop call here.
     */
    private static final CameraIntegrationManager cameraManager = CameraIntegrationManager.INSTANCE;

    private static final String TAG = "CV101CameraFunction";
    /**
     * Only these two ids get sizes in addRequest; for any other id, unless picAction already holds
     * an entry for it, addRequest throws NullPointerException at picAction.width.
     */
    public final static String FRONT_ID = "0";
    public final static String BACK_ID = "1";

    /**
     * Ties each picture, video and preview mode to its size in pixels and to the request id used
     * to add, start and stop that request; implementing CameraSize lets the constants use LARGEST
     * and LARGE unqualified.
     */
    public enum CV200CameraAction implements CameraSize {
        VIDEO_1920_1080(LARGEST.first, LARGEST.second, 20),
        VIDEO_1280_720(LARGE.first, LARGE.second, 21),

        PIC_1920_1080(LARGEST.first, LARGEST.second, 34),
        PIC_1280_720(LARGE.first, LARGE.second, 35),

        PREVIEW_1920_1080(LARGEST.first, LARGEST.second, 42),
        PREVIEW_1280_720(LARGE.first, LARGE.second, 43);


        public final int width, height, requestId;

        CV200CameraAction(int width, int height, int requestId) {
            this.width = width;
            this.height = height;
            this.requestId = requestId;
        }
    }

    /**
     * Per-camera selections keyed by camera id, written by addRequest and read by the Action
     * methods.
     */
    public static ConcurrentHashMap<String, CV200CameraAction> picAction = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, CV200CameraAction> videoAction = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, EncoderParams> videoParams = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, CV200CameraAction> previewAction = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, SurfaceTexture> previewSurfaceTextures = new ConcurrentHashMap<>();

    /**
     * One params object shared by the preview start and stop of every camera.
     */
    private static PreviewRequest.PreviewParams previewParams = new PreviewRequest.PreviewParams();

    /**
     * The holder class is initialized only on the first getInstance call, which creates the single
     * instance lazily and once.
     */
    private static class SingleHolder {
        private static final CV200Camera INSTANCE = new CV200Camera();
    }

    private CV200Camera() {

    }

    public static CV200Camera getInstance() {
        return CV200Camera.SingleHolder.INSTANCE;
    }

    /**
     * Must run before openCamera, because addRequest adds text watermarks and WatermarkManager
     * builds each new TextWatermark through the provider set here.
     */
    public void init(Context context) {
        cameraManager.init(context, new CameraIntegrationManager.CameraTypeInfo(FRONT_ID, true, false, 30),
                new CameraIntegrationManager.CameraTypeInfo(BACK_ID, false, false, 15));

        // TextViewProvider::new serves as the provider, so each new text watermark gets a
        // TextViewProvider constructed from its TextWatermarkInfo.
        WatermarkManager.INSTANCE.init(TextViewProvider::new);

        // The listener only logs each state change after the base handling; it changes no state of
        // this class.
        CameraStateListenerManager.INSTANCE.addListener(new CameraStateListener() {
            @Override
            public void onOpened(String cameraId) {
                super.onOpened(cameraId);
                LoggerUtil.i("0C", TAG, "onOpened, cameraId=" + cameraId);
            }

            @Override
            public void onClosed(String cameraId) {
                super.onClosed(cameraId);
                LoggerUtil.i("0C", TAG, "onClosed, cameraId=" + cameraId);

            }

            @Override
            public void onDisconnected(String cameraId) {
                super.onDisconnected(cameraId);
                LoggerUtil.w("0C", TAG, "onDisconnected, cameraId=" + cameraId);
            }

            @Override
            public void onError(String cameraId, int error) {
                super.onError(cameraId, error);
                LoggerUtil.e("0C", TAG, "onError, cameraId=" + cameraId + ", error=" + error);

            }
        });
    }

    /**
     * 初始化预览
     */
    public void initPreview(String cameraId, SurfaceTexture surfaceTexture) {
        // Releases a different surface already stored for this camera before replacing it. Call
        // before openCamera, since addRequest adds a preview request only when a surface is stored.
        SurfaceTexture oldSurfaceTexture = previewSurfaceTextures.get(cameraId);
        // The identity check keeps a surface that is passed again from being released while it is
        // stored back.
        if (oldSurfaceTexture != null && oldSurfaceTexture != surfaceTexture) {
            oldSurfaceTexture.release();
        }
        previewSurfaceTextures.put(cameraId, surfaceTexture);
    }

    /**
     * Releases all watermark resources.
     */
    public void releaseWatermark() {
        // WatermarkManager.release also clears the text provider, so init must run again before
        // openCamera can add text watermarks.
        WatermarkManager.INSTANCE.release();
    }


    /**
     * 开启图传相机
     */
    public void openCamera(String cameraId, Consumer<Boolean> ready) {
        // addRequest runs right after openCamera on the calling thread, and ready receives the
        // result of requestReady synchronously.
        cameraManager.openCamera(cameraId);
        ready.accept(addRequest(cameraId));
    }

    /**
     * 关闭摄像头
     */
    public void closeCamera(String cameraId) {
        // Only closes the camera; the per-camera maps, the watermarks and any recordings in Action
        // stay as they are.
        cameraManager.closeCamera(cameraId);
    }


    /**
     * The front camera gets 1920x1080 picture, video and preview modes with request ids 34, 20 and
     * 42; the back camera gets 1280x720 with 35, 21 and 43. Repeated calls overwrite the same map
     * entries, and the watermark adds below reuse the existing Watermark objects because the new
     * infos equal the stored ones.
     */
    private boolean addRequest(String cameraId) {
        if (FRONT_ID.equals(cameraId)) {
            picAction.put(cameraId, CV200CameraAction.PIC_1920_1080);
            videoAction.put(cameraId, CV200CameraAction.VIDEO_1920_1080);
            videoParams.put(cameraId, EncoderParamsUtils.VIDEO_PARAMS_1920_1080);
            previewAction.put(cameraId, CV200CameraAction.PREVIEW_1920_1080);
        } else if (BACK_ID.equals(cameraId)) {
            picAction.put(cameraId, CV200CameraAction.PIC_1280_720);
            videoAction.put(cameraId, CV200CameraAction.VIDEO_1280_720);
            videoParams.put(cameraId, EncoderParamsUtils.VIDEO_PARAMS_1280_720);
            previewAction.put(cameraId, CV200CameraAction.PREVIEW_1280_720);
        }

        // This local shadows the static map, hence the class-qualified read; the timestamp
        // watermark below is drawn at (0,0) on the frame of picture size.
        CV200Camera.CV200CameraAction picAction = CV200Camera.picAction.get(cameraId);
        /*添加水印*/
        WatermarkManager.INSTANCE.add(new FrameInfo(cameraId, picAction.width, picAction.height),
                new TextWatermarkInfo(0, 0, 30, 0xFF0000FF, 1, new ITextWatermarkContent() {
                    @Override
                    public String getContent() {
                        // Each call formats the time at that moment with a newly built
                        // SimpleDateFormat.
                        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    }
                }));

        /*同一内容对象添加两次，第二次与已有水印相同*/
        ITextWatermarkContent randomContent = new ITextWatermarkContent() {
            // Seeded with a fixed value, so every instance of this anonymous class produces the
            // same sequence of numbers.
            final Random random = new Random(10000);

            @Override
            public String getContent() {
                return String.valueOf(random.nextLong());
            }
        };

        // Frames are keyed by the picture size while takeVideo looks watermarks up by the video
        // size; both are 1920x1080 for the front camera and 1280x720 for the back, so recordings
        // draw this list.
        WatermarkManager.INSTANCE.add(new FrameInfo(cameraId, picAction.width, picAction.height),
                new TextWatermarkInfo(0, 40, 20, 0xFFFFFFFF, 2, randomContent));

        // This info equals the previous one and uses the same offset (0,40) and the same
        // Watermark, so addWatermark finds the triple and adds nothing, leaving two entries in the
        // list. Since equality ignores the camera, front and back frames also share these
        // Watermark objects.
        WatermarkManager.INSTANCE.add(new FrameInfo(cameraId, picAction.width, picAction.height),
                new TextWatermarkInfo(0, 40, 20, 0xFFFFFFFF, 2, randomContent));


        WatermarkManager.INSTANCE.print();
        /*添加拍照请求*/
        ImageRequest imageRequest = new ImageRequest(picAction.width, picAction.height, ImageFormat.YUV_420_888);
        // The picture request uses the picture size and YUV_420_888 and is registered under the
        // picture mode's request id, which takePic later starts.
        cameraManager.addRequest(cameraId, picAction.requestId, imageRequest);

        VideoRequest videoRequest = new VideoRequest(cameraId, videoAction.get(cameraId).width, videoAction.get(cameraId).height);
        // The video request is registered under the video mode id; takeStream and takeVideo both
        // start and stop this same id.
        cameraManager.addRequest(cameraId, videoAction.get(cameraId).requestId, videoRequest);

        SurfaceTexture surfaceTexture = previewSurfaceTextures.get(cameraId);
        if (surfaceTexture != null) {
            // The preview is sized from the video mode but registered under the preview mode's
            // request id.
            PreviewRequest previewRequest = new PreviewRequest(surfaceTexture, videoAction.get(cameraId).width, videoAction.get(cameraId).height);
            cameraManager.addRequest(cameraId, previewAction.get(cameraId).requestId, previewRequest);
        }

        // Returns whatever requestReady reports for this camera after all requests have been
        // added.
        return cameraManager.requestReady(cameraId);
    }


    /**
     * Static entry points that start and stop the requests registered by addRequest, looking up
     * the mode for a camera id in the shared maps.
     */
    public static class Action {
        /**
         * One active recording per listener, holding its video mode, the stream params feeding the
         * encoder, and the encoder. It is keyed by the listener object, so a stop needs the same
         * listener that was passed to the start.
         */
        private static final ConcurrentHashMap<OnVideoListener, Triple<CV200CameraAction, StreamRequest.StreamParams, MuxerMP4Encoder>>
                VIDEO_MAP = new ConcurrentHashMap<>();

        public static void takePic(String cameraId, ImageRequest.TakePictureParams TakePictureParams) {
            cameraManager.startRequest(cameraId, picAction.get(cameraId).requestId, TakePictureParams);
        }

        public static void takeStream(String cameraId, StreamRequest.StreamParams streamParams, boolean start) {
            stream(cameraId, videoAction.get(cameraId), streamParams, start);
        }

        /**
         * Starts or stops a recording with the camera's stored video mode and encoder params, no
         * record type, a 60000 ms duration and deleteDelay set; a second start with the same
         * listener is ignored.
         */
        public static void takeVideo(String cameraId, File path, SimpleDateFormat name, boolean start, OnVideoListener videoListener) {
            CV200CameraAction videoMode = videoAction.get(cameraId);
            EncoderParams params = videoParams.get(cameraId);
            takeVideo(cameraId, path, name, null, videoMode, videoListener, params,
                    start, 60000, true);
        }

        public static void takePreview(String cameraId, boolean start) {
            if (start) {
                cameraManager.startRequest(cameraId, previewAction.get(cameraId).requestId, previewParams);
            } else {
                cameraManager.stopRequest(cameraId, previewAction.get(cameraId).requestId, previewParams);
            }
        }
        
        /**
         * Stops only an existing recording for this listener; with none, it logs and returns.
         */
        public static void stopVideo(String cameraId, OnVideoListener videoListener){
            takeVideo(cameraId, null, null, null, videoAction.get(cameraId), videoListener,null, false, 0, false);

        }

        /**
         * With release true, each muxer is force-released and its entry stays in VIDEO_MAP; with
         * false, each recording is stopped through stopVideo, which removes its entry. Removing
         * entries while iterating a ConcurrentHashMap does not throw.
         */
        public static void closeMp4Muxer(boolean release) {
            for (Map.Entry<OnVideoListener, Triple<CV200CameraAction, StreamRequest.StreamParams, MuxerMP4Encoder>> entry : VIDEO_MAP.entrySet()) {
                OnVideoListener listener = entry.getKey();
                Triple<CV200CameraAction, StreamRequest.StreamParams, MuxerMP4Encoder> triple = entry.getValue();
                if (listener != null && triple.second != null && triple.first != null && triple.third != null) {
                    if (release) {
                        triple.third.forceRelease();
                    } else {
                        stopVideo(triple.third.getCameraId(), triple.first, listener);
                    }
                }
            }
        }


        /**
         * 开启图传
         */
        private static synchronized void stream(String cameraId, CV200CameraAction cameraAction, StreamRequest.StreamParams streamParams, boolean start) {
            if (start) {
                cameraManager.startRequest(cameraId, cameraAction.requestId, streamParams);
            } else {
                cameraManager.stopRequest(cameraId, cameraAction.requestId, streamParams);
            }
        }

        private static void stopVideo(String cameraId, CV200CameraAction videoMode, OnVideoListener videoListener){
            takeVideo(cameraId, null, null, null, videoMode, videoListener,null, false, 0, false);
        }
        

        /**
         * With no complete entry for the listener, a stop just logs and returns, while a start
         * builds the encoder and its stream params and records them before starting the stream.
         * With an entry, a repeated start returns, and a stop ends the stream with the stored
         * params and drops the entry. Example: start(L), start(L), stop(L) starts once, ignores
         * the second call, then stops and removes L.
         */
        private static void takeVideo(String cameraId, File path, SimpleDateFormat name, String recordType, CV200CameraAction videoMode, OnVideoListener onVideoListener,
                                      EncoderParams videoEncoderParams, boolean start, int durationMs, boolean deleteDelay) {
            Triple<CV200CameraAction, StreamRequest.StreamParams, MuxerMP4Encoder> triple = VIDEO_MAP.get(onVideoListener);
            if (triple == null || triple.first == null || triple.second == null || triple.third == null) {
                if (!start) {
                    LoggerUtil.d("0C", TAG, "takeVideo not start, no need to stop");
                    return;
                }
                MuxerMP4Encoder mp4 = new MuxerMP4Encoder(cameraId, path, name, recordType, durationMs, deleteDelay, videoEncoderParams,
                        file -> {/*完成后调用此*/
                            LoggerUtil.i("0C", TAG, "onVideoTaken " + file.getAbsolutePath());
                            onVideoListener.onComplete(file);
                        }, file -> {
                    /*发生错误时调用*/
                    Triple<CV200CameraAction, StreamRequest.StreamParams, MuxerMP4Encoder> triple2 = VIDEO_MAP.get(onVideoListener);
                    // On error, the stream is stopped with the stored params if the entry is still
                    // complete, and the entry is removed so a later start builds a new encoder.
                    if (triple2 != null && triple2.first != null && triple2.second != null && triple2.third != null) {
                        stream(cameraId, videoMode, triple2.second, false);
                    }
                    VIDEO_MAP.remove(onVideoListener);
                });

                // The watermark list is fetched for the video frame size and is the live list, so
                // watermarks added or removed later show up in this stream.
                StreamRequest.StreamParams streamParams = new StreamRequest.StreamParams(videoEncoderParams,
                        mp4.getH264Listener(),
                        mp4.getAacListener(),
                        WatermarkManager.INSTANCE.getWatermarks(new FrameInfo(cameraId, videoMode.width, videoMode.height)));
                triple = new Triple<>(videoMode, streamParams, mp4);
                VIDEO_MAP.put(onVideoListener, triple);
            }else{
                if (start) {
                    LoggerUtil.d("0C", TAG, "takeVideo, already started");
                    return;
                }
            }
            // Fresh starts and stops of an existing entry both reach here; a stop uses the
            // videoMode passed in, not the stored one.
            stream(cameraId, videoMode, triple.second, start);
            if (!start) {
                VIDEO_MAP.remove(onVideoListener);
            }
        }

    }


    /**
     * Receives each finished file; the same object also identifies the recording in VIDEO_MAP.
     */
    public interface OnVideoListener {

        void onComplete(File file);

    }

}
