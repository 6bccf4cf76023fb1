/*
 * Drives two cameras, "0" for the front and "1" for the back, through a singleton that opens and
 * closes them, records segmented MP4 video, pushes remote preview streams and grabs single-frame
 * pictures. Most public calls post their work to one HandlerThread, so steps for a camera run in
 * posting order. openCamera blocks its caller on a CountDownLatch that the camera state listener
 * counts down when a session is created or a camera closes. Per-camera maps filled by addRequest
 * and static volatile flags are shared with the nested Action helper, which turns each recording,
 * preview or stream into start and stop requests on CameraIntegrationManager.
 */
package com.ralravex.dashcam.device.carrecorder.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;

import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.CameraStateListener;
import com.ralravex.camera.CameraStateListenerManager;
import com.ralravex.camera.encoder.BaseEncoder;
import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.encoder.video.MuxerMP4Encoder;
import com.ralravex.camera.encoder.video.Nv12Encoder;
import com.ralravex.camera.request.ImageRequest;
import com.ralravex.camera.request.PreviewRequest;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.camera.request.VideoRequest;
import com.ralravex.camera.utils.AudioCacheManager;
import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.camera.utils.Triple;
import com.ralravex.camera.watermark.WatermarkManager;
import com.ralravex.camera.watermark.info.FrameInfo;
import com.ralravex.cv200.camera.watermark.TextViewProvider;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.common.utils.HttpUtils;
import com.ralravex.dashcam.common.utils.IPCSocketUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.task.InteriorCameraDetectManager;
import com.ralravex.dashcam.device.carrecorder.task.RemotePreviewTask;
import com.ralravex.dashcam.device.carrecorder.task.RemoveFileProTask;
import com.ralravex.dashcam.device.carrecorder.task.TakePictureTask;
import com.ralravex.dashcam.device.carrecorder.task.UpdateWaterMarkTask;
import com.ralravex.dashcam.device.carrecorder.utils.stream.LiveStreamPusher;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.data.VariableSharing;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.SoundPoolRing;
import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.utils.DmsStatus;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.preview.preview.RemotePreviewBusiness;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.RtmpConnectManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One process-wide instance; most state is static, so the nested Action and DefaultOnVideoListener
 * classes and other classes read the same flags and maps without holding a reference to the
 * operator.
 */
public class RalraVexCameraOperator implements ICameraOperator {

    private static final String TAG = "RalraVexCameraOperator";
    public static final String INVALID_PICTURE_FILE_PATH = "/storage/emulated/0/ralravex/pic/invalid_picture.jpg";
    private static final boolean isBack1080P = false;
    private static Context sContext;
    private static final CameraIntegrationManager sMultiCameraManager = CameraIntegrationManager.INSTANCE;

    private static volatile RalraVexCameraOperator sInstance = null;
    private static final int COUNT_DOWN_LATCH_TIMEOUT_SEC = 3;

    /**
     * Double-checked locking on the volatile field builds the operator once; only the context from
     * the first call is kept, and later calls return the existing instance whatever context they
     * pass.
     */
    public static RalraVexCameraOperator getInstance(Context context) {
        if (null == sInstance) {
            synchronized (RalraVexCameraOperator.class) {
                if (null == sInstance) {
                    sInstance = new RalraVexCameraOperator(context);
                }
            }
        }
        return sInstance;
    }

    /** *****************************
     * <----------- 拍照相关对象 ----------->
     * *******************************
     */
    private final TakePictureTask mTakePictureTask;
    /**
     * Static so the static DefaultOnVideoListener can report finished videos through it; set by
     * setCameraTakeCallback and null until then, in which case finished videos are not reported.
     */
    private static ICameraTakeCallback mCameraTakeCallback;

    /** *****************************
     * <----------- 录像相关对象 ----------->
     * *******************************
     */
    private final IProtocolConfig.REC rec = ProtocolControl.get(IProtocolConfig.REC.class);
    /**
     * 前后摄像头相关
     */
    private static RemotePreviewStreamParams mFrontRemotePreviewStreamParams;
    private static RemotePreviewStreamParams mBackRemotePreviewStreamParams;
    private static RemotePreviewTask mRemotePreviewTask = null;
    /**
     * Reset to true each time the back camera is closed on the handler thread.
     */
    public static boolean sIsFirstOpenBackCamera = true;

    /** *****************************
     * <----------- 多摄管理 ----------->
     * *******************************
     */
    private static final ConcurrentHashMap<String, CV200CameraAction> mPicAction = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, CV200CameraAction> mVideoAction = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, EncoderParams> mVideoParams = new ConcurrentHashMap<>(); // 目前只和视频有关
    private static final ConcurrentHashMap<String, CV200CameraAction> mPreviewAction = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, SurfaceTexture> mPreviewSurfaceTextures = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, OnVideoListener> mVideoListener = new ConcurrentHashMap<>();
    /**
     * One shared params object is passed to every preview start and stop request for both cameras.
     */
    private static final PreviewRequest.PreviewParams mPreviewParams = new PreviewRequest.PreviewParams();

    /* “正在开启/打开”这两个没必要加synchronized，因为不需要用原子性操作*/
    public static volatile boolean mIsFrontOpening;
    public static volatile boolean mIsBackOpening;
    /**
     * The recording flags are set on the handler thread before Action.takeVideo runs and cleared
     * again by stopRecord or by the listener's onClosed.
     */
    public static volatile boolean mIsFrontRecording;
    /**
     * Records that a front recording was requested; it is set before the front camera is opened
     * and read by handleBackCameraDetect to start back recording when the back camera comes
     * online.
     */
    public static volatile boolean mIsFrontCalledRecording;
    public static volatile boolean mIsBackRecording;
    public static volatile boolean mIsFrontPreview;
    public static volatile boolean mIsBackPreview;
    /**
     * Tracks whether the back camera is detected; openCamera refuses camera "1" while it is false,
     * and each change is copied to TaskContants.sIsBackDetect.
     */
    private static volatile boolean mIsBackDetect;

    /** *****************************
     * <----------- Camera以及Session的操作相关 ----------->
     * *******************************
     */
    private CountDownLatch mOpenCloseCameraCountDownLatch;
    private ICameraOperator.ICameraOperatorCallback mCameraOperatorCallback;
    private final DefaultOnVideoListener mFrontOnVideoListener;
    private final DefaultOnVideoListener mBackOnVideoListener;
    /**
     * Single worker thread for camera steps; because every posted task runs in order, a
     * stopRecord, stopRemotePreview and closeCamera posted in sequence run in that sequence.
     */
    private final HandlerThread mOperatorHandlerThread;
    private final Handler mOperatorHandler;
    private TextureView mFrontTextureView;
    private TextureView mBackTextureView;

    /**
     * Read by the remote preview data listeners at write time, so a later startRemotePreview
     * redirects the running stream to the new pusher; frames are dropped while the field is null.
     */
    private LiveStreamPusher mLastFrontStreamPusher;
    private LiveStreamPusher mLastBackStreamPusher;
    /**
     * Pending picture streams keyed by output file name; guarded by the operator's monitor, which
     * both takePicFromStream and the frame callback hold while touching it.
     */
    private ArrayMap<String, StreamRequest.StreamParams> takePicFromStreamMap;

    /** *****************************
     * <-------------------- 方法执行部分 ----------------------->
     * ********************************
     */
    private static long mCurrentFrontFileStartTime = Long.MAX_VALUE;
    private static long mCurrentBackFileStartTime = Long.MAX_VALUE;
    /**
     * Same moments measured with SystemClock.elapsedRealtime, which does not jump when the wall
     * clock is changed.
     */
    public static volatile long mCurrentFrontFileStartElapsedTime = Long.MAX_VALUE;
    public static volatile long mCurrentBackFileStartElapsedTime = Long.MAX_VALUE;

    private final RtmpConnectManager rtmpConnectManager = RtmpConnectManager.getInstance();

    private RalraVexCameraOperator(Context context) {
        sContext = context;
        TaskContants.sIsBack1080P = isBack1080P;
        mTakePictureTask = TakePictureTask.getInstance(sContext);
        mFrontOnVideoListener = new DefaultOnVideoListener("0");
        mBackOnVideoListener = new DefaultOnVideoListener("1");

        // The back camera's frame-rate cap is 30, lowered to 15 when the platform version number
        // is 2.26 or higher; the front camera is always registered with 30.
        int backMaxFrameRate = 30;
        if (VersionInfoManager.Other.getPlatformVersionNumber() >= 2.26)
            backMaxFrameRate = 15;
        sMultiCameraManager.init(context, new CameraIntegrationManager.CameraTypeInfo("0",
                                        true,
                                        rec.isCameraFlip("0"), 30, 900),
                new CameraIntegrationManager.CameraTypeInfo("1",
                        false,
                        rec.isCameraFlip("1"), backMaxFrameRate, 900));

        WatermarkManager.INSTANCE.init(TextViewProvider::new);
        // The supplier returns, in milliseconds, how long audio should be cached, or null when no
        // caching is needed: when audio is already recorded, when either event mask is zero, or
        // when no event is enabled in both masks.
        AudioCacheManager.setIsCacheSupplier(() -> {
            if (rec.isRecordAudio()) {
                return null;
            }
            // The video event mask is stored as a hexadecimal string, so "5" parses to 5, which
            // has bits 0 and 2 set.
            long videoEventMask = NumberUtils.parseLong(rec.getVideoEventMaskStr(), 16);
            if (videoEventMask == 0) {
                return null;
            }
            long forcedEventAudioMask = rec.getForcedEventAudioMask();
            if (forcedEventAudioMask == 0) {
                return null;
            }
            int maxDuration = -1;
            int eventPos;
            // Each of the 64 bits is checked; for every event enabled in both masks the two parts
            // of its recording time are summed and scaled to milliseconds. For example a pair of
            // 10 and 20 gives 30000, and the largest such value wins.
            for (int i = 0; i < 64; i++) {
                if (ByteUtils.isBitEnable(videoEventMask, i) && ByteUtils.isBitEnable(forcedEventAudioMask, i)) {
                    eventPos = CameraMediaEvent.getEventTypeBitPos(i);
                    final Pair<Integer, Integer> pair = rec.getEventRecordingTime(eventPos);
                    maxDuration = Math.max((pair.first + pair.second) * 1000, maxDuration);
                }
            }
            // Still -1 means no bit was set in both masks, so there is nothing to cache.
            if (maxDuration == -1) {
                return null;
            }
            return maxDuration;
        });

        DmsManager.getInstance("1").init();
        DmsManager.getInstance("2").init();

        // When the save-state manager notifies, any open muxers are released for both cameras
        // before every camera is stopped and closed.
        SaveStateManager.getInstance().addListener(notifyType -> {
            LoggerUtil.i("0C", TAG, "SaveState will stop and close camera, because notifyType="+notifyType);
            Action.forceCloseMp4Muxer(null);
            closeAllCamera();
        }, 200);

        // Losing the storage card closes every muxer and camera so no writes go to an unmounted
        // card; a new mount needs no action here.
        TFCardStateManager.getInstance().addListener(new TFCardStateManager.OnTFCardStateListener() {
            @Override
            public void onUnmounted() {
                LoggerUtil.i("0C", TAG, "force close muxer because TF unmounted");
                Action.forceCloseMp4Muxer(null);
                closeAllCamera();
            }

            @Override
            public void onMounted() {
            }
        }, 100, false);

        // Central reaction to camera events: it keeps the last reported state code for each
        // camera, persists it in DefMMKV, and sends a code through ProtocolControl only when it
        // differs from the last one, so a restart does not report the same state again.
        CameraStateListenerManager.INSTANCE.addListener(new CameraStateListener() {
            private static final String KEY_LAST_FRONT_CAMERA_STATE = "KEY_LAST_FRONT_CAMERA_STATE";
            private int frontCamLastState;
            private static final String KEY_LAST_INTERIOR_CAMERA_STATE = "KEY_LAST_INTERIOR_CAMERA_STATE";
            private int backCamLastState;
            private Disposable disposable;

            {
                // Restores the last reported codes across restarts, starting from 300 for the
                // front and 400 for the back when nothing was saved.
                frontCamLastState = DefMMKV.instance().getInt(KEY_LAST_FRONT_CAMERA_STATE, 300);
                backCamLastState = DefMMKV.instance().getInt(KEY_LAST_INTERIOR_CAMERA_STATE, 400);
            }

            @Override
            public void onOpened(String cameraId) {
                super.onOpened(cameraId);
            }

            @Override
            public void onDisconnected(String cameraId) {
                super.onDisconnected(cameraId);
            }

            @Override
            public void onSessionCreated(String cameraId) {
                super.onSessionCreated(cameraId);
                try {
                    // Waits half a second after the session exists before marking the camera open
                    // and releasing openCamera.
                    Thread.sleep(500L);
                } catch (InterruptedException ignore) {
                }
                if ("0".equals(cameraId)) {
                    mIsFrontOpening = true;
                } else {
                    mIsBackOpening = true;
                }
                // Setting the opening flag before counting down lets openCamera return true once
                // its await ends.
                if (mOpenCloseCameraCountDownLatch != null) {
                    mOpenCloseCameraCountDownLatch.countDown();
                }
                normal(cameraId);
            }

            // The front camera reports 300 only when the last code differs; the back camera goes
            // through tryToNormal instead.
            private void normal(String cameraId) {
                if ("0".equals(cameraId)) {
                    if (frontCamLastState != 300) {
                        DefMMKV.instance().saveInt(KEY_LAST_FRONT_CAMERA_STATE, 300);
                        ProtocolControl.INSTANCE.REPORT.sendCamDSA(300);
                    }
                    frontCamLastState = 300;
                } else {
                    tryToNormal(cameraId);
                }
            }

            @Override
            public void onRestoreByError(String cameraId, int errorCode) {
                super.onRestoreByError(cameraId, errorCode);
                normal(cameraId);
            }


            @Override
            public void onError(String cameraId, int errorCode) {
                super.onError(cameraId, errorCode);

                LoggerUtil.saveAllSystemLog(true);

                // Errors are counted in GlobalConfigShare across restarts; the count starts again
                // from zero when the last error is more than 30 minutes, or 1,800,000 ms, old.
                int onErrCount = GlobalConfigShare.getCamOnErrCount(Utils.getApp());
                int onErrMinutes = 30;
                long onErrTime = GlobalConfigShare.getLastCamOnErrTime(Utils.getApp());
                long curTime = System.currentTimeMillis();
                if (curTime - onErrTime > onErrMinutes * 60 * 1000L) {
                    LoggerUtil.i("0C", TAG , "lastOnErrorTime: " + DateTimeUtil.getYyyyMMddHHmmss(onErrTime) + ", currentTime: " + DateTimeUtil.getYyyyMMddHHmmss(curTime) + " > " + onErrMinutes + " min, will reset onErrorCount = 0");
                    onErrCount = 0;
                }

                // The new error time is stored before deciding, so the next error measures its
                // 30-minute window from this one.
                GlobalConfigShare.setLastCamOnErrTime(Utils.getApp(), curTime);

                // The first five errors in a window each raise the count and call
                // RebootManager.rebootForCameraRecover(false); a sixth error reaches a count of 5,
                // reports the failure code for that camera and resets the count to zero. For
                // example a stored count of 4 becomes 5 with one more reboot call.
                if (onErrCount >= 5) {
                    LoggerUtil.e("0C", TAG , " onErrorCount: " + onErrCount + ", Need send DSA rebootForCameraRecover!");

                    if ("0".equals(cameraId)) {
                        if (frontCamLastState != 301) {
                            DefMMKV.instance().saveInt(KEY_LAST_FRONT_CAMERA_STATE, 301);
                            ProtocolControl.INSTANCE.REPORT.sendCamDSA(301);
                        }
                        frontCamLastState = 301;
                    } else {
                        if (backCamLastState != 401) {
                            DefMMKV.instance().saveInt(KEY_LAST_INTERIOR_CAMERA_STATE, 401);
                            ProtocolControl.INSTANCE.REPORT.sendCamDSA(401);
                            GlobalConfigShare.setBackCamAvailable(Utils.getApp(), true);
                        }
                        backCamLastState = 401;
                        VariableSharing.setLastInteriorCameraState(401);
                    }

                    GlobalConfigShare.setCamOnErrCount(Utils.getApp(), 0);
                } else {
                    GlobalConfigShare.setCamOnErrCount(Utils.getApp(), ++onErrCount);
                    LoggerUtil.e("0C", TAG , " onErrorCount: " + onErrCount + ", Silent rebootForCameraRecover!");
                    RebootManager.rebootForCameraRecover(false);
                }
            }

            @Override
            public void onRemoved(String cameraId) {
                super.onRemoved(cameraId);
                //一摄移除，不管多摄是否被移除，一摄断线
                if ("1".equals(cameraId)) {
                    // Removal is handled only for the back camera: it reports 402 once and marks
                    // the back camera unavailable.
                    if (backCamLastState != 402) {
                        DefMMKV.instance().saveInt(KEY_LAST_INTERIOR_CAMERA_STATE, 402);
                        ProtocolControl.INSTANCE.REPORT.sendCamDSA(402);
                        GlobalConfigShare.setBackCamAvailable(Utils.getApp(),false);
                    }
                    backCamLastState = 402;
                    VariableSharing.setLastInteriorCameraState(402);
                }
            }

            @Override
            public void onAvailable(String cameraId) {
                super.onAvailable(cameraId);
                //先判断Camera_id,一摄filter
                tryToNormal(cameraId);
            }

            // Synchronized with onRestoreFromBlocking so the block code and the timer replacement
            // do not interleave with a restore.
            @Override
            public synchronized void onBlocking(String cameraId) {
                super.onBlocking(cameraId);
                //只对后摄处理，先判断Camera_id,一摄filter
                if ("1".equals(cameraId)) {
                    if (backCamLastState != 403) {
                        DefMMKV.instance().saveInt(KEY_LAST_INTERIOR_CAMERA_STATE, 403);
                        ProtocolControl.INSTANCE.REPORT.sendCamDSA(403);
                        GlobalConfigShare.setBackCamAvailable(Utils.getApp(), true);
                    }
                    backCamLastState = 403;
                    VariableSharing.setLastInteriorCameraState(403);

                    // A repeated block cancels the previous timer, so the 30-second restore window
                    // restarts from the latest block.
                    if (disposable != null) {
                        disposable.dispose();
                        disposable = null;
                    }
                    //后摄阻塞30s后通知从阻塞中恢复
                    disposable = RxUtil.timer(30, TimeUnit.SECONDS).subscribe(aLong -> {
                        CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onRestoreFromBlocking("1"));
                    });
                }
            }

            @Override
            public synchronized void onRestoreFromBlocking(String cameraId) {
                super.onRestoreFromBlocking(cameraId);
                tryToNormal(cameraId);
            }

            // Only the back camera is handled; it reports 400 when the last code differs, and
            // marks the back camera available even when the code is unchanged.
            private void tryToNormal(String cameraId) {
                if ("1".equals(cameraId)) {
                    if (backCamLastState != 400) {
                        DefMMKV.instance().saveInt(KEY_LAST_INTERIOR_CAMERA_STATE, 400);
                        ProtocolControl.INSTANCE.REPORT.sendCamDSA(400);
                    }
                    GlobalConfigShare.setBackCamAvailable(Utils.getApp(), true);
                    backCamLastState = 400;
                    VariableSharing.setLastInteriorCameraState(400);
                }
            }

            // Clears every open, preview and recording flag for the closed camera so later calls
            // reopen it instead of assuming it is running.
            @Override
            public void onClosed(String cameraId) {
                super.onClosed(cameraId);

                if ("0".equals(cameraId)) {
                    mIsFrontOpening = false;
                    mIsFrontPreview = false;
                    mIsFrontRecording = false;
                    mIsFrontCalledRecording = false;
                    TaskContants.sIsFrontRecording = false;
                } else {
                    mIsBackOpening = false;
                    mIsBackPreview = false;
                    mIsBackRecording = false;
                    TaskContants.sIsBackRecording = false;
                    // A previewCameraId of -1 tells RemotePreviewBusiness that no camera is
                    // previewing.
                    RemotePreviewBusiness.CameraState cameraState = new RemotePreviewBusiness.CameraState();
                    cameraState.previewCameraId = -1;
                    RemotePreviewBusiness.getInstance(Utils.getApp()).updateCameraState(cameraState);
                    LoggerUtil.d("0303", TAG, "mIsBackPreview onClosed= " + mIsBackPreview);

                    // If RTMP push was active for camera 1, the stopped state is reported over IPC
                    // with the stream's URL, audio, timeout and serial number.
                    if (rtmpConnectManager.isCameraIdPlaying(1)) {
                        final RtmpState rtmpState = rtmpConnectManager.getRealTimePushRtmpStateByCameraId(1);
                        if (rtmpState != null) {
                            IPCSocketUtils.updateRTMPState(rtmpState.rtmpUrl,
                                    cameraId,
                                    false,
                                    rtmpState.pushingAudio,
                                    rtmpState.pushingTimeout,
                                    rtmpState.serialNumber, new HttpUtils.StringCallback() {
                                        @Override
                                        public void onSuccess(String message) {
                                            LoggerUtil.d("0307", TAG, "Real Time Steaming push8 - success: url = " + rtmpState.rtmpUrl + ", cameraId = " + cameraId + ", isStart = false");
                                        }

                                        @Override
                                        public void onFaileure(int resultCode, Exception e) {
                                        }
                                    });
                        }

                    }
                }
                // Releases a closeCamera or openCamera waiter only after the flags are cleared.
                if (mOpenCloseCameraCountDownLatch != null) {
                    mOpenCloseCameraCountDownLatch.countDown();
                }
            }
        });

        /*
         * 根据后摄上下电信息处理后摄状态
         */
        InteriorCameraDetectManager.getInstance().addListener(new InteriorCameraDetectManager.CameraDetectListener() {
            @Override
            public void onInteriorCameraDetectOn() {
                // The flag is raised before the half-second wait, so openCamera already accepts
                // camera "1" while handleBackCameraDetect is pending.
                mIsBackDetect = true;
                TaskContants.sIsBackDetect = mIsBackDetect;
                GlobalConfigShare.setBackCamAvailable(Utils.getApp(),true);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handleBackCameraDetect(mIsBackDetect);
            }

            // Detection is only forwarded as onAvailable("1") to every registered listener,
            // including the one above.
            @Override
            public void onInteriorCameraMultiDetectOn() {
                //这里么有和主业务耦合, 后续回调其他listener处理
                CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onAvailable("1"));
            }

            // Marks the back camera unavailable and stops its work before telling all listeners it
            // was removed.
            @Override
            public void onInteriorCameraMultiDetectOff() {
                LoggerUtil.saveAllSystemLog(true);
                GlobalConfigShare.setBackCamAvailable(Utils.getApp(),false);

                mIsBackDetect = false;
                TaskContants.sIsBackDetect = mIsBackDetect;
                handleBackCameraDetect(mIsBackDetect);

                //这里么有和主业务耦合, 后续回调其他listener处理
                CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onRemoved("1"));
            }

            @Override
            public void onInteriorCameraDetectOff() {
            }
        }, false);

        /* 初始化时，根据后摄检测状态设置后摄是否在线 */
        GlobalConfigShare.setBackCamAvailable(Utils.getApp(),InteriorCameraDetectManager.getInstance().isInteriorCameraValid());
        // RemotePreviewTask gets this operator so it can start and stop remote preview through it.
        mRemotePreviewTask = RemotePreviewTask.getInstance();
        mRemotePreviewTask.setCameraOperator(this);

        // The thread is started before its Looper is read, so the Handler always has a running
        // looper.
        mOperatorHandlerThread = new HandlerThread(TAG);
        mOperatorHandlerThread.start();
        mOperatorHandler = new Handler(mOperatorHandlerThread.getLooper());
    }

    /**
     * Static access to the detection flag for code without an operator instance.
     */
    public static boolean isBackDetect() {
        return mIsBackDetect;
    }

    /**
     * Seeds the detection flag and its TaskContants copy.
     */
    public static void initBackDetect(boolean isBackDetected) {
        mIsBackDetect = isBackDetected;
        TaskContants.sIsBackDetect = mIsBackDetect;
    }

    /**
     * 处理后摄是否存在状态
     */
    private void handleBackCameraDetect(boolean isDetect) {
        // Waits up to three seconds for any open or close in progress, then either starts back
        // recording when front recording was requested or tears the back camera down in order:
        // recording, remote preview, then the camera.
        LoggerUtil.d("0C", TAG, "handleBackCameraDetect isBackOn = " + isDetect + ", mIsFrontRecording = " + mIsFrontRecording + ", mIsBackRecording = " + mIsBackRecording);
        CountDownLatch latch = mOpenCloseCameraCountDownLatch;
        if (latch != null) {
            try {
                latch.await(COUNT_DOWN_LATCH_TIMEOUT_SEC, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (isDetect) {
            // 如果后摄是能使用状态, 那么判断当时是否在录像，如果是则启动后摄的录像
            final boolean isBackCamEnable = ProtocolControl.get(IProtocolConfig.REC.class).getInteriorCameraOn() == 1;
            // The back camera records only when front recording was requested and the protocol's
            // interior-camera setting equals 1.
            if (mIsFrontCalledRecording) {
                // 如果外部调用了前摄录像，在后摄在线时需要同步调用后摄
                if (isBackCamEnable) {
                    this.startRecord("1");
                }
            }

            // Lets DmsStatus decide whether the back camera should be opened or closed again after
            // detection.
            triggerDmsCamera();

        } else {
            /* 逐项判断后摄状态后再关闭摄像头 */
            if (mIsBackRecording) {
                // 录像时需停止录像
                LoggerUtil.d("0C", TAG, "handleBackCameraDetect isBackOn = false, mIsBackRecording = true,  stopRecord back camera");
                this.stopRecord("1");
            }
            if (mIsBackPreview) {
                this.stopRemotePreview("1");
            }
            if (mIsBackOpening) {
                this.closeCamera("1");
            }
        }
    }

    /**
     * 打开摄像头
     */
    @Override
    public synchronized boolean openCamera(final String cameraId, boolean isOpenRemotePreview) {
        // A latch left by another open or close is awaited for up to three seconds before any
        // state is checked, so a reopen does not race a close.
        CountDownLatch latch = mOpenCloseCameraCountDownLatch;
        if (latch != null) {
            try {
                latch.await(COUNT_DOWN_LATCH_TIMEOUT_SEC, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Opening is refused during an update or a camera-recovery reboot, and camera "1" is
        // refused while it is not detected; an already-open camera returns true at once.
        if (UpdateManager.isUpdating()) {
            LoggerUtil.e("0C", TAG, "openCamera but UpdateManager.isUpdating(), will return.");
            return false;
        }
        LoggerUtil.d("0C", TAG, "openCamera cameraId = " + cameraId + ", isRemotePreview = "+isOpenRemotePreview+", " +
                "mIsFrontOpening = " + mIsFrontOpening + ", mIsBackOpening = " + mIsBackOpening + ", mIsBackDetect = " + mIsBackDetect);
        if (RebootManager.sIsRebootingForCamera) {
            LoggerUtil.e("0C", TAG, "openCamera but RebootManager.sIsRebootingForCamera = true, will return.");
            return false;
        }
        if ("0".equals(cameraId) && mIsFrontOpening)
            return true;
        if ("1".equals(cameraId) && mIsBackOpening)
            return true;
        if("1".equals(cameraId) && !mIsBackDetect)
            return false;
        // The new latch is published before the camera is opened so the session-created callback
        // can count it down.
        CountDownLatch openLatch = new CountDownLatch(1);
        mOpenCloseCameraCountDownLatch = openLatch;

        // Any muxer still held for this camera is released before the camera is opened.
        Action.forceCloseMp4Muxer(cameraId);
        int count = 0;
        // Up to four attempts with a one-second pause after each failed one; after the fourth
        // failure a recovery reboot is requested, the latch is released and false is returned.
        while (!sMultiCameraManager.openCamera(cameraId)) {
            count++;
            if (count > 3) {
                LoggerUtil.d("0C", TAG, "---openCamera--- openCamera failed, cameraId = " + cameraId);
                RebootManager.rebootForCameraRecover(false);
                openLatch.countDown();
                mOpenCloseCameraCountDownLatch = null;
                return false;
            }
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }
        // Requests are registered only after the camera opens, which also fills the per-camera
        // maps that Action reads.
        addRequest(cameraId);
        ICameraOperator.ICameraOperatorCallback callback = mCameraOperatorCallback;
        if (callback != null) {
            try {
                callback.onOpenedCamera(Integer.valueOf(cameraId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* 等待摄像头会话创建完成 */
        try {
            // The result depends on the session callback arriving within three seconds; on timeout
            // the opening flag is still false and false is returned.
            openLatch.await(COUNT_DOWN_LATCH_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOpenCloseCameraCountDownLatch = null;

        if ("0".equals(cameraId)) {
            return mIsFrontOpening;
        } else {
            return mIsBackOpening;
        }
    }

    /**
     * 关闭摄像头
     */
    @Override
    public synchronized void closeCamera(String cameraId) {
        // The work is posted, so the method returns before the camera is closed; an already-closed
        // camera is skipped when the task runs.
        mOperatorHandler.post(() -> {
            LoggerUtil.d("0C", TAG, "---closeCamera--- cameraId = " + cameraId + ", mIsFrontOpening = " + mIsFrontOpening + ", mIsBackOpening = " + mIsBackOpening + ", \n stack = " + Utils.getStackTrace());
            if ("0".equals(cameraId) && !mIsFrontOpening)
                return;
            if ("1".equals(cameraId) && !mIsBackOpening)
                return;
            // Waits for a pending open before starting the close.
            CountDownLatch latch = mOpenCloseCameraCountDownLatch;
            if (latch != null) {
                try {
                    latch.await(COUNT_DOWN_LATCH_TIMEOUT_SEC, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            /* 关闭摄像头前先停止预览 */
            Action.takePreview(cameraId, false);

            // A fresh latch is set before closeCamera so onClosed can count it down; the task then
            // waits up to three seconds for it.
            mOpenCloseCameraCountDownLatch = new CountDownLatch(1);

            sMultiCameraManager.closeCamera(cameraId);
            ICameraOperator.ICameraOperatorCallback callback = mCameraOperatorCallback;
            if (callback != null) {
                try {
                    callback.onClosedCamera(Integer.valueOf(cameraId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            /* 同步等待摄像头关闭完成，确保关闭之前无法重新打开 */
            try {
                mOpenCloseCameraCountDownLatch.await(COUNT_DOWN_LATCH_TIMEOUT_SEC, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mOpenCloseCameraCountDownLatch = null;

            // After the back camera closes, the first-open flag is reset, and while the screen is
            // on setInteriorCameraPR2000Enable(true) is called.
            if ("1".equals(cameraId)) {
                sIsFirstOpenBackCamera = true;
                if (ScreenOnOffManager.getInstance().isScreenOn()) {
                    InteriorCameraDetectManager.getInstance().setInteriorCameraPR2000Enable(true);
                }
            }

            /* 关闭摄像头时, 判断是否需要检测将后摄打开 */
            if ("1".equals(cameraId) && isBackDetect() && IgnitionManager.getInstance().isIgnitionOn() && DmsStatus.INSTANCE.isEnabled("1")) {
                // If DmsStatus still wants the back camera with ignition on and the camera
                // detected, it is reopened three seconds later after the same checks are repeated.
                RxUtil.timer(3, TimeUnit.SECONDS, aLong -> {
                    if (!mIsBackOpening && isBackDetect() && IgnitionManager.getInstance().isIgnitionOn() && DmsStatus.INSTANCE.isEnabled("1")) {
                        LoggerUtil.d("0C", TAG, "---closeCamera--- cameraId = " + cameraId + ", but DMS still need camera, will open back camera again");
                        openCamera("1", false);
                    }
                });
            }
        });
    }

    /**
     * With DmsStatus "1" enabled, ignition on and the back camera closed, the camera is opened
     * after five seconds; otherwise an idle open back camera, not recording or previewing, is
     * closed after five seconds. Each timer repeats its checks when it fires.
     */
    public void triggerDmsCamera() {
        if (DmsStatus.INSTANCE.isEnabled("1")) {
            if (IgnitionManager.getInstance().isIgnitionOn() && !mIsBackOpening) {
                RxUtil.timer(5, TimeUnit.SECONDS, aLong -> {
                    if (IgnitionManager.getInstance().isIgnitionOn() && !mIsBackOpening)
                        openCamera("1",false);
                });
            }
        } else {
            if (!mIsBackRecording && !mIsBackPreview && mIsBackOpening) {
                // 自动延时5s
                RxUtil.timer(5, TimeUnit.SECONDS, aLong -> {
                    if (!mIsBackRecording && !mIsBackPreview && mIsBackOpening) {
                        closeCamera("1");
                    }
                });
            }
        }
    }

    /**
     * Restarts a running recording whose encoder settings no longer match the current
     * configuration, so a DmsStatus "2" change takes effect.
     */
    public void triggerAdasCamera() {
        if (mIsFrontRecording) {
            EncoderParams frontEncoderParams = mVideoParams.get("0");
            boolean isADASon = DmsStatus.INSTANCE.isEnabled("2");
            // The front restarts when DmsStatus "2" is on and the recording runs above 15 fps,
            // when it is off but the recording is stuck at 15 while the configured rate is higher,
            // or when the bit rate differs. For example recording at 30 fps with "2" on restarts
            // at 15 fps.
            if (frontEncoderParams != null && ((isADASon && frontEncoderParams.frameRate > 15) || (!isADASon && frontEncoderParams.frameRate == 15 && RalraVexCameraEncoderParams.getCameraFrameRate(true) > 15) || (frontEncoderParams.bitRate != RalraVexCameraEncoderParams.getCameraBitRate(true)))) {
                LoggerUtil.d("0C", TAG, "triggerAdasCamera, isADASon = " + isADASon + ", current frontEncoderParams.frameRate = " + frontEncoderParams.frameRate + ", bitRate=" + frontEncoderParams.bitRate + ", need restart record to reset fps");
                stopRecord("0");
                mVideoParams.put("0", RalraVexCameraEncoderParams.getFrontVideoParams());
                try {
                    // The new params are stored between stop and start, and a one-second pause
                    // separates the posted stop from the start.
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
                startRecord("0");
            }
        }
        if (mIsBackRecording) {
            EncoderParams backEncoderParams = mVideoParams.get("1");
            boolean isADASon = DmsStatus.INSTANCE.isEnabled("2");
            // The back restarts when either frame rate or bit rate differs from the configured
            // values, using the 720P params.
            if (backEncoderParams != null && (backEncoderParams.frameRate != RalraVexCameraEncoderParams.getCameraFrameRate(false) || backEncoderParams.bitRate != RalraVexCameraEncoderParams.getCameraBitRate(false))) {
                LoggerUtil.d("0C", TAG, "triggerAdasCamera, isADASon=" + isADASon + ", current backEncoderParams.frameRate=" + backEncoderParams.frameRate + ", bitRate=" + backEncoderParams.bitRate + ", need restart record to reset bitRate");
                stopRecord("1");
                mVideoParams.put("1", RalraVexCameraEncoderParams.getInterior720PVideoParams());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
                startRecord("1");
            }
        }
    }

    /**
     * 开始录像
     */
    @Override
    public void startRecord(String cameraId) {
        // Posted to the handler thread; a camera already recording is skipped, and a closed camera
        // is opened first from this thread, which blocks it until openCamera returns.
        mOperatorHandler.post(() -> {
            LoggerUtil.d("0C", TAG, "---startRecord--- cameraId = " + cameraId + ", mIsFrontOpening = " + mIsFrontOpening + ", mIsBackOpening = " + mIsBackOpening + ", mIsFrontRecording = " + mIsFrontRecording + ", mIsBackRecording = " + mIsBackRecording);
            if ("0".equals(cameraId) && mIsFrontRecording)
                return;
            if ("1".equals(cameraId) && mIsBackRecording)
                return;
            // The recording flag and start times are set only after the camera is open; a failed
            // open returns without starting the muxer.
            if ("1".equals(cameraId)) {
                /* 如果摄像头已打开，就不必再打开摄像头录像 */
                if (mIsBackOpening){
                    mIsBackRecording = true;
                    TaskContants.sIsBackRecording = mIsBackRecording;
                    mCurrentBackFileStartTime = System.currentTimeMillis();
                    mCurrentBackFileStartElapsedTime = SystemClock.elapsedRealtime();
                }else{
                    if (!openCamera(cameraId, false)) {
                        LoggerUtil.d("0C", TAG, "cameraId = " + cameraId + ", open fails! can't record");
                        return;
                    }
                    mIsBackRecording = true;
                    TaskContants.sIsBackRecording = mIsBackRecording;
                    mCurrentBackFileStartTime = System.currentTimeMillis();
                    mCurrentBackFileStartElapsedTime = SystemClock.elapsedRealtime();
                }
            } else {
                // Front recording is marked as requested before the open, so back-camera detection
                // can follow it.
                mIsFrontCalledRecording = true;
                if (mIsFrontOpening){
                    mIsFrontRecording = true;
                    TaskContants.sIsFrontRecording = mIsFrontRecording;
                    mCurrentFrontFileStartTime = System.currentTimeMillis();
                    mCurrentFrontFileStartElapsedTime = SystemClock.elapsedRealtime();
                }else {
                    if (!openCamera(cameraId, false)) {
                        LoggerUtil.d("0C", TAG, "cameraId = " + cameraId + ", open fails! can't record");
                        return;
                    }
                    mIsFrontRecording = true;
                    TaskContants.sIsFrontRecording = mIsFrontRecording;
                    mCurrentFrontFileStartTime = System.currentTimeMillis();
                    mCurrentFrontFileStartElapsedTime = SystemClock.elapsedRealtime();
                }
            }
            // The muxer request is started only after the flags are set, so a concurrent stop sees
            // the recording.
            Action.takeVideo(cameraId, true);
            if (ProtocolControl.get(IProtocolConfig.REC.class).isRecordingBeep()) {
                SoundPoolRing.INSTANCE.recoding_start();
            }

            ICameraOperator.ICameraOperatorCallback callback = mCameraOperatorCallback;
            if (callback != null) {

                try {
                    callback.onStartRecord(Integer.valueOf(cameraId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // In FCT mode every recording also starts local preview.
            if(FctUtil.isFctMode()){
                startPreview(cameraId);
            }

        });
    }

    /**
     * 停止录像
     */
    @Override
    public void stopRecord(String cameraId) {
        // The caller's stack is logged before posting; a camera that is not recording is skipped
        // on the handler thread.
        LoggerUtil.d("0C", TAG, "---stopRecord--- stack = " + Utils.getStackTrace());
        mOperatorHandler.post(() -> {
            LoggerUtil.d("0C", TAG, "---stopRecord--- cameraId = " + cameraId + ", mIsFrontOpening = " + mIsFrontOpening + ", mIsBackOpening = " + mIsBackOpening + ", mIsFrontRecording = " + mIsFrontRecording + ", mIsBackRecording = " + mIsBackRecording);
            if ("0".equals(cameraId) && !mIsFrontRecording)
                return;
            if ("1".equals(cameraId) && !mIsBackRecording)
                return;

            if ("1".equals(cameraId)) {
                mIsBackRecording = false;
                TaskContants.sIsBackRecording = mIsBackRecording;
            } else {
                mIsFrontCalledRecording = false;
                mIsFrontRecording = false;
                TaskContants.sIsFrontRecording = mIsFrontRecording;
            }
            // Flags are cleared before the muxer stops, so a restart request during the stop is
            // not skipped.
            Action.takeVideo(cameraId, false);
            ICameraOperator.ICameraOperatorCallback callback = mCameraOperatorCallback;
            if (callback != null) {
                try {
                    callback.onStopRecord(Integer.valueOf(cameraId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (ProtocolControl.get(IProtocolConfig.REC.class).isRecordingBeep()) {
                SoundPoolRing.INSTANCE.recoding_end();
            }

            if(FctUtil.isFctMode()){
                stopPreview(cameraId);
            }

        });
    }

    @Override
    public void startPreview(String cameraId) {
        // Preview start and stop are posted so they stay ordered with open and close on the
        // handler thread.
        mOperatorHandler.post(() -> Action.takePreview(cameraId, true));
    }

    @Override
    public void stopPreview(String cameraId) {
        mOperatorHandler.post(() -> Action.takePreview(cameraId, false));
    }

    @Override
    public boolean startRemotePreview(String cameraId, LiveStreamPusher liveStreamPusher) {
        // Opening happens on the caller's thread and blocks it; the pusher is stored before the
        // stream starts, so the first frames have a target.
        LoggerUtil.d("0C", TAG, "--startRemotePreview-- cameraId = " + cameraId + ", mIsFrontPreview = " + mIsFrontPreview + ", mIsBackPreview = " + mIsBackPreview);
        if ("0".equals(cameraId)) {
            /* 如果摄像头已打开，就不必再打开摄像头实时预览了 */
            if (!mIsFrontOpening && !openCamera(cameraId, true)) {
                LoggerUtil.d("0C", TAG, "cameraId = " + cameraId + ", open fails! can't RemotePreview");
                return false;
            }
            mLastFrontStreamPusher = liveStreamPusher;
        } else {
            if (!mIsBackOpening && !openCamera(cameraId, true)) {
                LoggerUtil.d("0C", TAG, "cameraId = " + cameraId + ", open fails! can't RemotePreview");
                return false;
            }
            mLastBackStreamPusher = liveStreamPusher;
        }
        switchRemotePreview(cameraId, true);
        return true;
    }

    @Override
    public void stopRemotePreview(String cameraId) {
        LoggerUtil.d("0C", TAG, "--stopRemotePreview-- cameraId = " + cameraId + ", mIsFrontPreview = " + mIsFrontPreview + ", mIsBackPreview = " + mIsBackPreview);
        // Stopping only ends the stream; the camera stays open.
        switchRemotePreview(cameraId, false);
    }

    private void switchRemotePreview(final String cameraId, final boolean isOpen) {
        // The flag is updated on the handler thread before the stream request, and the same params
        // object per camera is used for both start and stop.
        mOperatorHandler.post(() -> {
            RemotePreviewStreamParams streamParams;
            EncoderParams params = RalraVexCameraEncoderParams.getRemotePreviewParams();
            if ("0".equals(cameraId)) {
                if (mFrontRemotePreviewStreamParams == null) {
                    mFrontRemotePreviewStreamParams = new RemotePreviewStreamParams(cameraId, params);
                }
                streamParams = mFrontRemotePreviewStreamParams;
                mIsFrontPreview = isOpen;
            } else {
                if (mBackRemotePreviewStreamParams == null) {
                    mBackRemotePreviewStreamParams = new RemotePreviewStreamParams(cameraId, params);
                }
                streamParams = mBackRemotePreviewStreamParams;
                mIsBackPreview = isOpen;
            }
            // Size, rate and bit rate stay those of the first creation; only the audio flag is
            // refreshed on each switch from TaskContants.IS_PUSHING_AUDIO.
            streamParams.encoderParams.aac = params.aac;
            Action.takeStream(cameraId, streamParams, isOpen);
        });
    }

    /**
     * Inner class so its listeners can reach the operator's current pushers; video goes through a
     * key-frame cache before being written, and audio is forwarded directly.
     */
    class RemotePreviewStreamParams extends StreamRequest.StreamParams {

        public RemotePreviewStreamParams(final String cameraId, EncoderParams params) {
            super(params, new BaseEncoder.OnDataListener() {
                // Up to two key frames and the frames after them are held back and written in one
                // burst when the third key frame arrives.
                private static final int MAX_CACHE_KEY_FRAME = 2;
                private final ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>> h264BufferList = new ArrayList<>();
                private int cacheKeyFrame = 0;

                @Override
                public void onData(ByteBuffer responseByteBuffer, MediaCodec.BufferInfo bufferInfo) {
                    Log.d(TAG, "RemotePreview h264 onData info = " + bufferInfo.size + ", info.offset = " + bufferInfo.offset + ", cameraId = " + cameraId);
                    // Codec config buffers bypass the cache and are written at once.
                    if (bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                            cacheKeyFrame++;
                        }

                        // For example: key frame 1 and 2 raise the count to 1 and 2 and are cached
                        // with their following frames; key frame 3 makes it 3, the cache is
                        // flushed in order and then frame 3 is written.
                        if ((cacheKeyFrame <= MAX_CACHE_KEY_FRAME)) {
                            MuxerMP4Encoder.BufferUtils.addToBufferList(h264BufferList, responseByteBuffer, bufferInfo, TAG);
                            return;
                        }

                        if (!h264BufferList.isEmpty()) {
                            LoggerUtil.e("0C", TAG, "camera="+cameraId+", write cache size="+h264BufferList.size());
                            for (Pair<ByteBuffer, MediaCodec.BufferInfo> buf : h264BufferList) {
                                write(buf.first, buf.second);
                            }
                            h264BufferList.clear();
                        }
                    }
                    write(responseByteBuffer, bufferInfo);
                }

                // Writes go to the pusher stored for the camera at call time and are dropped while
                // none is set.
                private void write(ByteBuffer buf, MediaCodec.BufferInfo info) {
                    if ("0".equals(cameraId)) {
                        if (mLastFrontStreamPusher != null) {
                            mLastFrontStreamPusher.onReceiveVideoData(buf, info);
                        }
                    } else {
                        if (mLastBackStreamPusher != null) {
                            mLastBackStreamPusher.onReceiveVideoData(buf, info);
                        }
                    }
                }

                // Releasing resets the cache so a new stream starts buffering again from zero key
                // frames.
                @Override
                public void onRelease() {
                    Log.d(TAG, "RemotePreview h264 onRelease");
                    cacheKeyFrame = 0;
                    h264BufferList.clear();
                }
            }, new BaseEncoder.OnDataListener() {
                // Audio is not cached; each buffer goes straight to the camera's current pusher.
                @Override
                public void onData(ByteBuffer responseByteBuffer, MediaCodec.BufferInfo bufferInfo) {
                    Log.d(TAG, "RemotePreview aac onData info = " + bufferInfo.size + ", info.offset = " + bufferInfo.offset);
                    if ("0".equals(cameraId)) {
                        if (mLastFrontStreamPusher != null) {
                            mLastFrontStreamPusher.onReceiveAudioData(responseByteBuffer, bufferInfo);
                        }
                    } else {
                        if (mLastBackStreamPusher != null) {
                            mLastBackStreamPusher.onReceiveAudioData(responseByteBuffer, bufferInfo);
                        }
                    }
                }

                @Override
                public void onRelease() {
                    Log.d(TAG, "RemotePreview aac onRelease");
                }
            }, WatermarkManager.INSTANCE.getWatermarks(new FrameInfo(cameraId, params.width, params.height)));

        }
    }

    @Override
    public void takePicture(final String cameraId, final String filePath) {
        // Delegates with no NV12 buffer, so the camera is opened if needed.
        takePicture(cameraId, filePath, null);
    }

    /**
     * Grabs one frame by starting a stream request with an NV12 listener; requests are keyed by
     * output file name, so a second request for the same file cancels the first.
     */
    public synchronized void takePicFromStream(final String cameraId, final EncoderParams params, final ImageRequest.TakePictureParams pictureParams) {
        if (takePicFromStreamMap == null) {
            takePicFromStreamMap = new ArrayMap<>();
        }
        final String key = pictureParams.outFile.getName();
        final StreamRequest.StreamParams exist = takePicFromStreamMap.remove(key);
        if (exist != null) {
            LoggerUtil.w("0C", TAG, "picFromStream Id=" + cameraId + ",cancel old request,params=" + pictureParams);
            Action.takeStream(cameraId, exist, false);
        }
        // The frame is saved at full size, so any scale in the params is overridden to 1.0.
        pictureParams.scale = 1.0f;
        final StreamRequest.StreamParams streamParams = new StreamRequest.StreamParams(params, new Nv12Encoder.Nv12DataListener() {

            private boolean completed = false;

            @Override
            public void onNv12Data(ByteBufferPool.ByteBufferItem responseByteBuffer) {
                // Only the first frame is used; later frames that arrive before the stream stops
                // are ignored.
                if (completed) {
                    return;
                }
                LoggerUtil.e("0C", TAG, "picFromStream Id=" + cameraId + ",completed,params=" + pictureParams);
                completed = true;
                // Removal and stop run under the operator monitor because takePicFromStreamMap is
                // shared with takePicFromStream.
                synchronized (RalraVexCameraOperator.this) {
                    takePicFromStreamMap.remove(key);
                    StreamRequest.StreamParams s = getStreamParams();
                    Action.takeStream(cameraId, s, false);
                }
                // The YUV data is saved with the stream's width and height, and the result goes to
                // ImageRequest.callback with the current time.
                boolean result = ImageRequest.saveYuv(responseByteBuffer.data, params.width, params.height, TAG, pictureParams);
                ImageRequest.callback(cameraId, TAG, pictureParams, result, System.currentTimeMillis());
            }

            @Override
            public void onRelease() {
                LoggerUtil.w("0C", TAG, "picFromStream Id=" + cameraId + ",onRelease,params=" + pictureParams);
            }
        });

        LoggerUtil.i("0C", TAG, "picFromStream Id=" + cameraId + ",params=" + pictureParams);
        // Registered before the stream starts, so the first frame always finds its entry.
        takePicFromStreamMap.put(key, streamParams);
        Action.takeStream(cameraId, streamParams, true);
    }


    @Override
    public void takePicture(final String cameraId, final String filePath, Pair<String, byte[]> buffer) {
        // Opens the camera if needed and takes the size from the picture action: 1920x1080 for "0"
        // and, since isBack1080P is false, 1280x720 for "1".
        LoggerUtil.d("0C", TAG, "takePicture cameraId = " + cameraId + ", path = " + filePath);
        if ("0".equals(cameraId) && !mIsFrontOpening) {
            /* 如果摄像头已打开，就不必再打开摄像头拍照了 */
            if (!openCamera(cameraId, false)) {
                LoggerUtil.d("0C", TAG, "cameraId = " + cameraId + ", open fails! can't takePicture");
                return;
            }
        } else if ("1".equals(cameraId) && !mIsBackOpening) {
            /* 如果摄像头已打开，就不必再打开摄像头拍照了 */
            if (!openCamera(cameraId, false)) {
                LoggerUtil.d("0C", TAG, "cameraId = " + cameraId + ", open fails! can't takePicture");
                return;
            }
        }
        // The picture action map is filled by addRequest during open.
        takePicture(cameraId, filePath, 1.0f, mPicAction.get(cameraId).width, mPicAction.get(cameraId).height,buffer);
    }

    @Override
    public void takePicture(final String cameraId, final String filePath, float scale, int width, int height) {
        takePicture(cameraId, filePath, scale, width, height, null);
    }

    @Override
    public void takePicture(final String cameraId, final String filePath, float scale, int width, int height, Pair<String, byte[]> buffer) {
        LoggerUtil.d("0C", TAG, "takePicture cameraId = " + cameraId + ", path = " + filePath + ", scale = " + scale + ", width = " + width + ", height = " + height);
        // Posted to the handler thread so it cannot interleave with open and close.
        mOperatorHandler.post(() -> {
            // A buffer counts as ready NV12 data only if it is tagged with this camera id and
            // holds bytes; then the camera is not opened.
            boolean isNv12 = (buffer!=null&&buffer.first!=null&&buffer.first.equals(cameraId)&&buffer.second!=null);
            if (!isNv12&&"0".equals(cameraId) && !mIsFrontOpening) {
                /* 如果摄像头已打开，就不必再打开摄像头拍照了 */
                if (!openCamera(cameraId, false)) {
                    LoggerUtil.d("0C", TAG, "cameraId = " + cameraId + ", open fails! can't takePicture with scale-width-height");
                    return;
                }
            } else if (!isNv12&&"1".equals(cameraId) && !mIsBackOpening) {
                /* 如果摄像头已打开，就不必再打开摄像头拍照了 */
                if (!openCamera(cameraId, false)) {
                    LoggerUtil.d("0C", TAG, "cameraId = " + cameraId + ", open fails! can't takePicture with scale-width-height");
                    return;
                }
            }
            // Ready NV12 data is saved without watermarks; a frame grabbed from the stream gets
            // the watermarks for this camera and size.
            List watermarks = isNv12 ? null : WatermarkManager.INSTANCE.getWatermarks(new FrameInfo(cameraId, width, height));
            ImageRequest.TakePictureParams  params = new ImageRequest.TakePictureParams(new File(filePath), scale,watermarks) {
                @Override
                public void onPictureTaken(File file, String takenCameraId) {
                    LoggerUtil.d("0302", TAG, "onPictureTaken successful = " + file.getName() + ", scale = " + scale);
                    TakePictureTask.getInstance(sContext).addPictureFile(Integer.valueOf(takenCameraId), file.getAbsolutePath());
                }

                @Override
                public void onError(int code, String takenCameraId) {
                    LoggerUtil.d("0302", TAG, "onPictureTaken error = " + code);
                }
            };

            // Given data is saved at once at scale 1.0 and reported; nothing is streamed.
            if(isNv12){
                LoggerUtil.d("0302", TAG, "onPictureTaken by NV12 successful = " + filePath + ", scale = " + scale);
                params.scale = 1.0f;
                ImageRequest.callback(cameraId, TAG, params, ImageRequest.saveYuv(buffer.second, width, height, TAG, params), System.currentTimeMillis());
                return;
            }else {
                // Otherwise one frame is taken from a stream at the requested size and the
                // camera's maximum frame rate.
                takePicFromStream(cameraId, new EncoderParams(width, height, CameraIntegrationManager.INSTANCE.getMaxFps(cameraId), true), params);
            }
        });
    }

    /**
     * True only if the back camera is detected and the protocol's interior-camera setting equals
     * 1.
     */
    public boolean isBackCamEnable() {
        return isBackDetect() && rec.getInteriorCameraOn() == 1;
    }

    @Override
    public long getCurrentFrontFileStartTime() {
        return mCurrentFrontFileStartTime;
    }

    @Override
    public long getCurrentBackFileStartTime() {
        return mCurrentBackFileStartTime;
    }

    @Override
    public boolean isFrontRecording() {
        return mIsFrontRecording;
    }

    @Override
    public boolean isFrontOpening() {
        return mIsFrontOpening;
    }

    @Override
    public boolean isBackRecording() {
        return mIsBackRecording;
    }

    @Override
    public boolean isBackOpening() {
        return mIsBackOpening;
    }

    @Override
    public void setFrontTextureView(TextureView textureView) {
        mFrontTextureView = textureView;
    }

    @Override
    public void setBackTextureView(TextureView textureView) {
        mBackTextureView = textureView;
    }

    /**
     * Fills the per-camera maps for the camera being opened, then registers a video request and,
     * when a TextureView already has a surface, a preview request with CameraIntegrationManager.
     */
    private boolean addRequest(String cameraId) {
        LoggerUtil.d("0C", TAG, "addRequest,id=" + cameraId);
        // 配置相关参数
        if ("0".equals(cameraId)) {
            mPicAction.put(cameraId, CV200CameraAction.PIC_1920_1080);
            mVideoAction.put(cameraId, CV200CameraAction.VIDEO_1920_1080);
            mVideoParams.put(cameraId, RalraVexCameraEncoderParams.getFrontVideoParams());
            mPreviewAction.put(cameraId, CV200CameraAction.PREVIEW_1920_1080);
            mVideoListener.put(cameraId, mFrontOnVideoListener);
            if (mFrontTextureView != null && mFrontTextureView.getSurfaceTexture() != null) {
                mPreviewSurfaceTextures.put(cameraId, mFrontTextureView.getSurfaceTexture());
            }
        } else if ("1".equals(cameraId)) {
            // With isBack1080P false the back camera uses the 1280x720 actions and 720P encoder
            // params.
            mPicAction.put(cameraId, isBack1080P? CV200CameraAction.PIC_1920_1080_BACK: CV200CameraAction.PIC_1280_720);
            mVideoAction.put(cameraId, isBack1080P? CV200CameraAction.VIDEO_1920_1080_BACK: CV200CameraAction.VIDEO_1280_720);
            mVideoParams.put(cameraId, isBack1080P? RalraVexCameraEncoderParams.getInterior1080PVideoParames(): RalraVexCameraEncoderParams.getInterior720PVideoParams());
            mPreviewAction.put(cameraId, isBack1080P? CV200CameraAction.PREVIEW_1920_1080_BACK: CV200CameraAction.PREVIEW_1280_720);
            mVideoListener.put(cameraId, mBackOnVideoListener);
            if (mBackTextureView != null && mBackTextureView.getSurfaceTexture() != null) {
                mPreviewSurfaceTextures.put(cameraId, mBackTextureView.getSurfaceTexture());
            }
        }

        UpdateWaterMarkTask.INSTANCE.initFrameInfo();
        // The frame info for watermarks is refreshed before requests are added.
        VideoRequest videoRequest = new VideoRequest(cameraId, mVideoAction.get(cameraId).width, mVideoAction.get(cameraId).height);
        sMultiCameraManager.addRequest(cameraId, mVideoAction.get(cameraId).requestId, videoRequest);

        // Preview is registered only when a surface was found; it uses the video size under the
        // preview action's request id.
        SurfaceTexture surfaceTexture = mPreviewSurfaceTextures.get(cameraId);
        if (surfaceTexture != null) {
            PreviewRequest previewRequest = new PreviewRequest(surfaceTexture, mVideoAction.get(cameraId).width, mVideoAction.get(cameraId).height);
            sMultiCameraManager.addRequest(cameraId, mPreviewAction.get(cameraId).requestId, previewRequest);
        }
        // Returns requestReady for the camera.
        return sMultiCameraManager.requestReady(cameraId);
    }

    /**
     * 关闭所有摄像头
     */
    private void closeAllCamera() {
        // Each step is posted in order, so for each camera the recording stops before the preview
        // and the camera closes last.
        if (mIsFrontRecording) {
            this.stopRecord("0");
        }
        if (mIsFrontPreview) {
            this.stopRemotePreview("0");
        }
        if (mIsFrontOpening) {
            this.closeCamera("0");
        }

        if (mIsBackRecording) {
            this.stopRecord("1");
        }
        if (mIsBackPreview) {
            this.stopRemotePreview("1");
        }
        if (mIsBackOpening) {
            this.closeCamera("1");
        }
    }

    /**
     * The callback is read into a local before each use, so it may be swapped from another thread.
     */
    public void setCameraOperatorCallback(ICameraOperatorCallback callback) {
        mCameraOperatorCallback = callback;
    }

    /**
     * Also handed to TakePictureTask so picture results use the same callback.
     */
    public void setCameraTakeCallback(ICameraTakeCallback callback) {
        mCameraTakeCallback = callback;
        if (mTakePictureTask != null) {
            mTakePictureTask.setCameraTakeCallback(mCameraTakeCallback);
        }
    }

    public boolean isFrontCameraOpening() {
        return mIsFrontOpening;
    }

    public boolean isBackCameraOpening() {
        return mIsBackOpening;
    }

    public static boolean isIsBack1080P() {
        return isBack1080P;
    }

    public interface OnVideoListener {
        void onComplete(File video);
    }

    /**
     * One instance per camera, created in the constructor; it is the key of that camera's entry in
     * Action.VIDEO_MAP.
     */
    private static class DefaultOnVideoListener implements OnVideoListener {

        private final String listenerCameraId;

        public DefaultOnVideoListener(final String cameraId) {
            listenerCameraId = cameraId;
        }

        @Override
        public void onComplete(File video) {
            // When the storage card is not mounted the segment is left as is and the start time is
            // not reset.
            if (!TFCardStateManager.getInstance().isMounted()) {
                LoggerUtil.f("03", RalraVexCameraOperator.TAG, "Video - onComplete, but TF Card unmounted !! " + video.getAbsolutePath());
                // 如果此时存储卡未启用则不进行保存处理
                return;
            }
            // Each completed segment marks the start of the next one for the camera.
            if("1".equals(listenerCameraId)){
                mCurrentBackFileStartTime = System.currentTimeMillis();
                mCurrentBackFileStartElapsedTime = SystemClock.elapsedRealtime();
            } else {
                mCurrentFrontFileStartTime = System.currentTimeMillis();
                mCurrentFrontFileStartElapsedTime = SystemClock.elapsedRealtime();
            }
            final String filePath = video.getAbsolutePath();
            // A duration of zero or less means the file is unusable and it is deleted.
            final long videoDuration = MediaFileNameUtils.getVideoDuration(filePath);

            LoggerUtil.d("03", TAG, "videoTaken onComplete duration = " + videoDuration);
            if (videoDuration > 0) {
                // Cuts the name at the last "_link", so ".../yyyyMMdd_HHmmss_00_1.mp4_link"
                // becomes ".../yyyyMMdd_HHmmss_00_1.mp4".
                String realVideoFilePath = filePath.substring(0, filePath.lastIndexOf("_link"));
                boolean renameResult = video.renameTo(new File(realVideoFilePath));
                LoggerUtil.d("03",
                        TAG, "videoTaken onComplete realVideoFilePath = " + realVideoFilePath + ", renameResult = " + renameResult);
                if (mCameraTakeCallback != null) {
                    mCameraTakeCallback.onVideoResult(Integer.valueOf(listenerCameraId), realVideoFilePath);
                }
                // After a good segment, a space check for its length runs on an IO thread unless
                // normal-video deletion is already running.
                if (!RemoveFileProTask.DELETING_NORMAL_VIDEO) {
                    RxUtil.runOnIo(o -> RemoveFileProTask.whetherToDeleteNormalVideoSpace(FileUtils.getFileLength(realVideoFilePath)));
                }
            } else {
                // 视频错误时，丢弃，如果不删除则会导致文件越来越多
                LoggerUtil.e("03", TAG, "Video File was broken!!! " + filePath + ", duration = " + videoDuration + ", isDelete = " + video.delete());
            }
        }
    }

    /**
     * <------------------------------------------------------------------
     * ATTENTION:Camera size list
     */
    public interface CameraSize {
        /**
         * A 1200x1200 pair, built by a private static interface method.
         */
        Pair<Integer, Integer> PREVIEW = createPreview();

        private static Pair<Integer, Integer> createPreview() {
            Integer small = 1200;
            return new Pair<>(small, small);
        }

        Pair<Integer, Integer> LARGEST = new Pair<>(1920, 1080);
        Pair<Integer, Integer> LARGE = new Pair<>(1280, 720);
        Pair<Integer, Integer> MEDIUM = new Pair<>(640, 360);
        Pair<Integer, Integer> SMALL = new Pair<>(320, 240);
    }

    /**
     * <------------------------------------------------------------------
     * ATTENTION:Camera Service Action
     */
    public enum CV200CameraAction implements CameraSize {
        VIDEO_1920_1080(LARGEST.first, LARGEST.second, 20), // 20: 集成后视单路底层对应ID
        VIDEO_1280_720(LARGE.first, LARGE.second, 21), // 21: 集成后视双路底层对应ID
        VIDEO_1920_1080_BACK(LARGEST.first, LARGEST.second, 22), // 22: 集成后视双路底层对应ID
        PIC_1920_1080(LARGEST.first, LARGEST.second, 34), // 34: 集成后视单路底层对应ID
        PIC_1280_720(LARGE.first, LARGE.second, 35), // 35: 集成后视双路底层对应ID
        PIC_1920_1080_BACK(LARGEST.first, LARGEST.second, 36), // 36: 集成后视双路底层对应ID
        PREVIEW_1920_1080(LARGEST.first, LARGEST.second, 42), // 42: 集成后视单路底层对应ID
        PREVIEW_1280_720(LARGE.first, LARGE.second, 43), // 43: 集成后视双路底层对应ID
        PREVIEW_1920_1080_BACK(LARGEST.first, LARGEST.second, 44), // 44: 集成后视双路底层对应ID

        REALTIME_PREVIEW_640_320(MEDIUM.first, MEDIUM.second, 56); // 56: 集成后视双路底层对应ID

        /**
         * Fields shared by every action: the frame size used for requests and watermarks, and the
         * request id passed to CameraIntegrationManager.
         */
        public final int width;
        public final int height;
        public final int requestId;

        CV200CameraAction(int width, int height, int requestId) {
            this.width = width;
            this.height = height;
            this.requestId = requestId;
        }
    }


    /**
     * ATTENTION:ACTION
     */
    public static class Action {

        /**
         * One recording per listener: the action, stream params and muxer are kept together so
         * stop and force-close can find them.
         */
        private static final ConcurrentHashMap<OnVideoListener, Triple<CV200CameraAction, StreamRequest.StreamParams, MuxerMP4Encoder>> VIDEO_MAP = new ConcurrentHashMap<>();

        /**
         * Streams are attached to the camera's video request id.
         */
        public static void takeStream(String cameraId, StreamRequest.StreamParams params, boolean isStart) {
            stream(cameraId, mVideoAction.get(cameraId), params, isStart);
        }

        /**
         * The pattern produces a day and hour folder, then a timestamp and a literal suffix;
         * camera "0" gives "_00_1.mp4_link", camera "1" gives "_00_2.mp4_link".
         */
        public static void takeVideo(String cameraId, boolean isStart) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd/HH/yyyyMMdd_HHmmss'_00_" + (Integer.valueOf(cameraId) + 1) + ".mp4_link'");
            takeVideo(cameraId, new File(FileUtils.getVideoPath(sContext)),
                    format,
                    isStart, mVideoListener.get(cameraId));
        }

        public static void takeVideo(String cameraId, File savePath, SimpleDateFormat sdf, boolean isStart, OnVideoListener listener) {
            // Passes 60 * 1000 = 60000 as maxRecordingTime to the muxer, with the camera's video
            // action and encoder params.
            takeVideo(cameraId, savePath, sdf, null, mVideoAction.get(cameraId), listener, mVideoParams.get(cameraId), isStart,60 * 1000, true);
        }
        /**
         * Does nothing and logs an error when the camera has not been opened yet, since its
         * preview action is missing.
         */
        public static void takePreview(String cameraId, boolean isStart) {
            CV200CameraAction cam = mPreviewAction.get(cameraId);
            if (cam == null) {
                LoggerUtil.e("0C", TAG, "takePreview action is null");
                return;
            }

            if (isStart) {
                sMultiCameraManager.startRequest(cameraId, cam.requestId, mPreviewParams);
            } else {
                sMultiCameraManager.stopRequest(cameraId, cam.requestId, mPreviewParams);
            }
        }

        /**
         * Start and stop the camera's video request id with null params.
         */
        public static void takeMediaRecorder(String cameraId, boolean isStart) {
            if (isStart) {
                sMultiCameraManager.startRequest(cameraId, mVideoAction.get(cameraId).requestId, null);
            } else {
                sMultiCameraManager.stopRequest(cameraId, mVideoAction.get(cameraId).requestId, null);
            }
        }

        /**
         * Stops the recording held by the listener; it is a no-op when none is running.
         */
        public static void stopVideo(String cameraId, OnVideoListener listener) {
            takeVideo(cameraId, null, null, null, mVideoAction.get(cameraId), listener, null, false, 0, false);
        }

        /**
         * A null id closes every camera's muxer; entries with missing parts are skipped.
         */
        public static void forceCloseMp4Muxer(String cameraId) {
            for (Map.Entry<OnVideoListener, Triple<CV200CameraAction, StreamRequest.StreamParams, MuxerMP4Encoder>> entry : VIDEO_MAP.entrySet()) {
                OnVideoListener listener = entry.getKey();
                Triple<CV200CameraAction, StreamRequest.StreamParams, MuxerMP4Encoder> value = entry.getValue();
                if (listener == null || value.second == null || value.first == null || value.third == null)
                    continue;
                // The recording is stopped through the normal path first, then the muxer is
                // force-released.
                if (cameraId == null || cameraId.equals(value.third.getCameraId())) {
                    LoggerUtil.w("0C", TAG, "forceCloseMp4Muxer,id="+cameraId);
                    stopVideo(value.third.getCameraId(), value.first, listener);
                    value.third.forceRelease();
                }
            }
        }

        /**
         * Synchronized on the class so starts and stops of streams do not interleave between
         * threads; a null action is ignored.
         */
        private synchronized static void stream(String cameraId, CV200CameraAction cameraAction,
                                                StreamRequest.StreamParams streamParams,
                                                boolean isStart) {
            Log.d(TAG, "--stream-- cameraId = " + cameraId + ", action = " + cameraAction + ", streamParams = " + streamParams + ", start = " + isStart);
            if (cameraAction == null) {
                return;
            }
            if (isStart) {
                sMultiCameraManager.startRequest(cameraId, cameraAction.requestId, streamParams);
            } else {
                sMultiCameraManager.stopRequest(cameraId, cameraAction.requestId, streamParams);
            }
        }

        private static void stopVideo(String cameraId, CV200CameraAction cameraAction, OnVideoListener listener) {
            takeVideo(cameraId, null, null, null, cameraAction, listener, null, false, 0, false);
        }

        /**
         * Starting creates the muxer only when the listener has no entry, so a second start is a
         * no-op; stopping only works on an existing entry.
         */
        private static void takeVideo(String cameraId, File savePath, SimpleDateFormat sdf, String postfix, CV200CameraAction cameraAction, OnVideoListener listener, EncoderParams encoderParams, boolean isStart, int maxRecordingTime, boolean postfixExtra) {
            StreamRequest.StreamParams streamParams;
            // An entry counts only when all three parts are non-null.
            Triple<CV200CameraAction, StreamRequest.StreamParams, MuxerMP4Encoder> map = VIDEO_MAP.get(listener);
            if (map != null && map.first != null && map.second != null && map.third != null) {
                streamParams = map.second;
                if (isStart) {
                    LoggerUtil.i("0C", TAG, "takeVideo, already started");
                    return;
                }
            } else {
                // The muxer's release callback stops its stream and removes the entry, so a muxer
                // that ends by itself does not block the next start.
                if (isStart) {
                    MuxerMP4Encoder videoTaker = new MuxerMP4Encoder(cameraId, savePath, sdf, postfix,
                            maxRecordingTime,
                            postfixExtra,
                            encoderParams,
                            video -> {
                                LoggerUtil.i("0C", TAG, "onVideoTaken " + video.getAbsolutePath());
                                listener.onComplete(video);
                            }, (state) -> {
                                final Triple<CV200CameraAction, StreamRequest.StreamParams, MuxerMP4Encoder> remove = VIDEO_MAP.get(listener);
                                if (remove != null && remove.first != null && remove.second != null && remove.third != null) {
                                    stream(cameraId, cameraAction, remove.second, false);
                                }
                                LoggerUtil.i("0C", TAG, "remove listener=" + remove);
                                VIDEO_MAP.remove(listener);
                            });
                    // The stream feeds the muxer's H.264 and AAC listeners and carries watermarks
                    // for the action's frame size.
                    streamParams = new StreamRequest.StreamParams(encoderParams, videoTaker.getH264Listener(), videoTaker.getAacListener(), WatermarkManager.INSTANCE.getWatermarks(new FrameInfo(cameraId, cameraAction.width, cameraAction.height)));
                    VIDEO_MAP.put(listener, new Triple<>(cameraAction, streamParams, videoTaker));
                } else {
                    LoggerUtil.i("0C", TAG, "takeVideo not start, no need to stop");
                    return;
                }
            }
            stream(cameraId, cameraAction, streamParams, isStart);
            // The entry is dropped right after the stop request is made.
            if (!isStart) {
                VIDEO_MAP.remove(listener);
            }
        }

    }

    /**
     * Builds encoder params from the current protocol settings each time they are called; nothing
     * is cached.
     */
    static class RalraVexCameraEncoderParams {

        static EncoderParams getFrontVideoParams() {
            return new EncoderParams(CameraSize.LARGEST.first,
                    CameraSize.LARGEST.second,
                    getCameraFrameRate(true),
                    getCameraBitRate(true),
                    1,
                    ProtocolControl.get(IProtocolConfig.REC.class).isRecordAudio());
        }

        static EncoderParams getInterior720PVideoParams() {
            return new EncoderParams(CameraSize.LARGE.first,
                    CameraSize.LARGE.second,
                    getCameraFrameRate(false),
                    getCameraBitRate(false),
                    1,
                    ProtocolControl.get(IProtocolConfig.REC.class).isRecordAudio());
        }

        static EncoderParams getInterior1080PVideoParames() {
            return new EncoderParams(CameraSize.LARGEST.first,
                    CameraSize.LARGEST.second,
                    getCameraFrameRate(false),
                    getCameraBitRate(false),
                    1,
                    ProtocolControl.get(IProtocolConfig.REC.class).isRecordAudio());
        }

        /**
         * 640x360 at 10 fps and 680 * 1024 = 696320 bps, with audio per
         * TaskContants.IS_PUSHING_AUDIO.
         */
        static EncoderParams getRemotePreviewParams() {
            Log.d(TAG, "getRemotePreviewParams IS_PUSHING_AUDIO = " + TaskContants.IS_PUSHING_AUDIO);
            return new EncoderParams(CameraSize.MEDIUM.first,
                    CameraSize.MEDIUM.second,
                    10,
                    680 * 1024,
                    1,
                    TaskContants.IS_PUSHING_AUDIO);
        }

        /**
         * Coefficients in megabits per second at 30 fps, indexed by the video quality setting 0 to
         * 3.
         */
        final static float[] BASE_BITRATE_COEFFICIENT_1080P = new float[]{6, 8, 10, 4};
        final static float[] BASE_BITRATE_COEFFICIENT_720P = new float[]{3, 4.5f, 6, 1};

        /**
         * With DmsStatus "2" on both cameras use index 0. Otherwise the quality setting picks the
         * coefficient; a value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
         */
        static int getCameraBitRate(boolean isFrontCamera) {
            float baseBitRateCoefficient;
            if (isFrontCamera) {
                if(DmsStatus.INSTANCE.isEnabled("2")) {
                    LoggerUtil.w("0C", TAG, "front camera bitrate low");
                    baseBitRateCoefficient = BASE_BITRATE_COEFFICIENT_1080P[0];
                }else {
                    baseBitRateCoefficient = BASE_BITRATE_COEFFICIENT_1080P[ProtocolControl.get(IProtocolConfig.REC.class).getVideoQualityOfFrontCamera()];
                }
            } else {
                if(DmsStatus.INSTANCE.isEnabled("2")) {
                    LoggerUtil.w("0C", TAG, "back camera bitrate low");
                    baseBitRateCoefficient = BASE_BITRATE_COEFFICIENT_720P[0];
                }else {
                    baseBitRateCoefficient = BASE_BITRATE_COEFFICIENT_720P[ProtocolControl.get(IProtocolConfig.REC.class).getVideoQualityOfInteriorCamera()];
                }
            }
            int frameRate = getCameraFrameRate(isFrontCamera);
            // Scales the coefficient by frame rate over 30. Front quality 1 at 30 fps gives 8 *
            // 1048576 = 8388608; with "2" on, 6 * 1048576 * 15 / 30 = 3145728; back quality 0 at
            // 15 fps gives 1572864.
            int realBitRate = (int) ((baseBitRateCoefficient * 1024 * 1024) * (frameRate / 30.0f));
            /* 按照当前帧率 / 30FPS 的系数动态设定视频码率 */
            Log.d(TAG, "getCameraBitRate - realBitRate = " + realBitRate + ", frameRate = " + frameRate + ", isFrontCamera = " + isFrontCamera);
            return realBitRate;
        }

        /**
         * Front is fixed at 15 while DmsStatus "2" is on; otherwise the camera's frame-rate
         * setting is mapped by the table below.
         */
        static int getCameraFrameRate(boolean isFrontCamera) {
            int frontCameraFrameRate = 30;
            int backCameraFrameRate = 15;

            byte frameRateStr;
            if (isFrontCamera) {
                if(DmsStatus.INSTANCE.isEnabled("2")) {
                    LoggerUtil.i("0C", TAG, "getCameraFrameRate - because ADAS is enable,  Front Camera FrameRate = " + 15);
                    return 15;
                }else {
                    frameRateStr = ProtocolControl.get(IProtocolConfig.REC.class).getFrameRateOfFrontCamera();
                }
            } else {
                frameRateStr = ProtocolControl.get(IProtocolConfig.REC.class).getFrameRateOfInteriorCamera();
            }

            // For example setting 3 gives 24 for the front and 10 for the back, setting 5 gives 15
            // and 10, and setting 0 gives 30 and 15.
            switch (frameRateStr) {
                case 0:
                    // 如果帧率设置为0，前摄使用最高帧率、后摄使用低帧率
                    return isFrontCamera ? frontCameraFrameRate : backCameraFrameRate;

                case 1:
                    return 24;

                case 2:
                    return isFrontCamera ? frontCameraFrameRate : 10;

                case 3:
                    return isFrontCamera ? 24 : 10;

                case 4:
                    return 15;

                case 5:
                    return isFrontCamera ? 15 : 10;

                case 6:
                    return 10;

                // Any unknown setting gives 30 for either camera.
                default:
                    return frontCameraFrameRate;
            }
        }

    }

}
