/*
 * Coordinates remote RTMP preview for two cameras. Callbacks from RemotePreviewBusiness record
 * which cameras are requested and the latest stream parameters, then post one coalesced request to
 * a private handler thread. On that thread, handlerPreviewRequest compares each request with the
 * static preview flags on RalraVexCameraOperator and runs the matching start or stop routine. That
 * routine flips the flag, reports the previewed camera id back to the business object, and starts
 * or stops a LiveStreamPusher. Every stop also schedules a check ten seconds later that stops
 * remote preview on the camera operator if neither camera is still previewing.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.ICameraOperator;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.carrecorder.utils.stream.LiveStreamPusher;
import com.ralravex.dashcam.device.preview.preview.IRemotePreviewListener;
import com.ralravex.dashcam.device.preview.preview.RemotePreviewBusiness;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.IRtmpSenderListener;

public class RemotePreviewTask {
    private static final String TAG = "rtmpRemotePreviewTask";
    private RemotePreviewBusiness mRemotePreviewBusiness;

    /**
     * The holder class is loaded on the first call, so the single instance is built lazily and
     * exactly once, using the class-initialization guarantee of the JVM.
     */
    public static RemotePreviewTask getInstance() {
        return SingleInstanceHolder.instance;
    }

    private static class SingleInstanceHolder {
        private static final RemotePreviewTask instance = new RemotePreviewTask();
    }

    public RemotePreviewBusiness getRemotePreviewBusiness() {
        return mRemotePreviewBusiness;
    }

    /**
     * Field initializers run before this body, so mRemotePreviewListener is already non-null when
     * it is registered. The handler thread is only created afterwards, by initHandler.
     */
    private RemotePreviewTask() {
        mRemotePreviewBusiness = RemotePreviewBusiness.getInstance(Utils.getApp());
        mRemotePreviewBusiness.setRemotePreviewListener(mRemotePreviewListener);
        initHandler();
    }

    /**
     * What codes for mHandler: a delayed camera-shutdown check, and a request to reconcile the
     * requested preview state with the actual state.
     */
    private static final int HANDLER_MSG_RUN_NORMAL_RECORDER = 0;
    private static final int HANDLER_MSG_PREVIEW_REQUEST = 1;
    private Handler mHandler = null;

    /**
     * Creates a dedicated looper thread so that all start and stop work runs in order on one
     * thread, whichever thread delivered the callback. If creation throws, the error is only
     * logged and mHandler stays null.
     */
    private void initHandler() {
        try {
            if (mHandler == null) {
                HandlerThread handlerThread = new HandlerThread("RemotePreviewTask_handler");
                handlerThread.start();
                Looper looper = handlerThread.getLooper();
                mHandler = new Handler(looper) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case HANDLER_MSG_RUN_NORMAL_RECORDER: {
                                //检查如果不是预览状态就把摄像头都关掉
                                if (!RalraVexCameraOperator.mIsBackPreview && !RalraVexCameraOperator.mIsFrontPreview) {
                                    // The shutdown only reaches the operator once
                                    // setCameraOperator has supplied one. It is issued for both
                                    // "0" and "1", whichever camera stopped last.
                                    if (mCameraOperator != null) {
                                        mCameraOperator.stopRemotePreview("0");
                                        mCameraOperator.stopRemotePreview("1");
                                    }
                                }
                            } break;
                            case HANDLER_MSG_PREVIEW_REQUEST:
                                handlerPreviewRequest();
                                break;
                        }
                    }
                };
            }
        } catch (Throwable throwable) {
            LoggerUtil.e("0303", TAG, "initHandler - Error " + LoggerUtil.getStackTraceString(throwable));
        }
    }

    /**
     * The three fill methods pass buffers straight to the business object without any
     * preview-state check.
     */
    public void fillFrontFrameData(byte[] buffer) {
        mRemotePreviewBusiness.fillFrontFrameData(buffer);
    }

    public void fillBackFrameData(byte[] buffer) {
        mRemotePreviewBusiness.fillBackFrameData(buffer);
    }

    public void fillAudioData(byte[] buffer) {
        mRemotePreviewBusiness.fillAudioData(buffer);
    }

    /**
     * Set from outside. It is read only by the delayed shutdown check, so a null operator makes
     * that check do nothing.
     */
    ICameraOperator mCameraOperator = null;

    public void setCameraOperator(ICameraOperator operator) {
        mCameraOperator = operator;
    }

    public ICameraOperator getCameraOperator() {
        return mCameraOperator;
    }

    /**
     * Desired state per camera, written by the listener callbacks and stopAllPreview, and compared
     * against the actual flags on the handler thread.
     */
    private boolean requestPreviewFront = false;
    private boolean requestPreviewBack = false;

    public void stopAllPreview() {
        requestPreviewFront = false;
        requestPreviewBack = false;
        // Removing any pending request before posting means a burst of calls collapses into one
        // handling, which reads whatever flags are current at that time.
        mHandler.removeMessages(HANDLER_MSG_PREVIEW_REQUEST);
        mHandler.sendEmptyMessage(HANDLER_MSG_PREVIEW_REQUEST);
    }

    /**
     * Does nothing for a camera whose requested and actual states already match. Back is the
     * exception, described below.
     */
    private void handlerPreviewRequest() {
        LoggerUtil.e("0C03", TAG, "handlerPreviewRequest: requestPreviewBack=" + requestPreviewBack
                + ", IsBackPreview=" + RalraVexCameraOperator.mIsBackPreview
                + ", IsBackDetect=" + RalraVexCameraOperator.isBackDetect()
                + ", requestPreviewFront=" + requestPreviewFront
                + ", IsFrontPreview=" + RalraVexCameraOperator.mIsFrontPreview);

        // While the back camera is not detected, this branch runs even when the states match. A
        // start request then returns early inside previewBackStart. A stop request always proceeds
        // in previewBackStop, because its guard skips only when the camera is both not previewing
        // and detected.
        if (requestPreviewBack != RalraVexCameraOperator.mIsBackPreview || (!RalraVexCameraOperator.isBackDetect())) {
            if (requestPreviewBack) {
                previewBackStart();
            } else {
                previewBackStop();
            }
        }
        if (requestPreviewFront != RalraVexCameraOperator.mIsFrontPreview) {
            if (requestPreviewFront) {
                previewFrontStart();
            } else {
                previewFrontStop();
            }
        }
    }

    /**
     * The parameters of the last start callback for each side. Stop callbacks keep them, so a
     * later start or the getters still see the previous URL, state and listener.
     */
    private RtmpState mLastFrontRtmpState = null;
    private RtmpState mLastBackRtmpState = null;
    private String mLastFrontUrl = null;
    private String mLastBackUrl = null;
    private IRtmpSenderListener mLastFrontSenderListener = null;
    private IRtmpSenderListener mLastBackSenderListener = null;

    /**
     * Each callback only updates fields and posts a request. No camera or stream work happens on
     * the caller's thread.
     */
    private IRemotePreviewListener mRemotePreviewListener = new IRemotePreviewListener() {
        @Override
        public void onPreviewFrontStart(RtmpState rtmpState, IRtmpSenderListener listener) {
            requestPreviewFront = true;
            mLastFrontRtmpState = rtmpState;
            // A null RtmpState leaves the URL null rather than keeping an older one.
            if (mLastFrontRtmpState != null) {
                mLastFrontUrl = mLastFrontRtmpState.rtmpUrl;
            } else {
                mLastFrontUrl = null;
            }
            mLastFrontSenderListener = listener;
            mHandler.removeMessages(HANDLER_MSG_PREVIEW_REQUEST);
            mHandler.sendEmptyMessage(HANDLER_MSG_PREVIEW_REQUEST);
        }

        @Override
        public void onPreviewBackStart(RtmpState rtmpState, IRtmpSenderListener listener) {
            LoggerUtil.w("0C03", TAG, "onPreviewBackStart: " + rtmpState);
            requestPreviewBack = true;
            mLastBackRtmpState = rtmpState;
            if (mLastBackRtmpState != null) {
                mLastBackUrl = mLastBackRtmpState.rtmpUrl;
            } else {
                mLastBackUrl = null;
            }
            mLastBackSenderListener = listener;

            mHandler.removeMessages(HANDLER_MSG_PREVIEW_REQUEST);
            mHandler.sendEmptyMessage(HANDLER_MSG_PREVIEW_REQUEST);
        }

        @Override
        public void onPreviewFrontStop() {
            requestPreviewFront = false;
            mHandler.removeMessages(HANDLER_MSG_PREVIEW_REQUEST);
            mHandler.sendEmptyMessage(HANDLER_MSG_PREVIEW_REQUEST);
        }

        @Override
        public void onPreviewBackStop() {
            requestPreviewBack = false;
            mHandler.removeMessages(HANDLER_MSG_PREVIEW_REQUEST);
            mHandler.sendEmptyMessage(HANDLER_MSG_PREVIEW_REQUEST);
        }
    };

    /**
     * One pusher per side for the object's whole lifetime, constructed with true for front and
     * false for back.
     */
    private LiveStreamPusher mFrontLiveStreamPusher = new LiveStreamPusher( true );
    private LiveStreamPusher mBackLiveStreamPusher = new LiveStreamPusher( false );

    private void previewFrontStart() {
        LoggerUtil.d("0303", TAG, "---onPreviewFrontStart--- RalraVexCameraOperator.mIsFrontPreview = " + RalraVexCameraOperator.mIsFrontPreview);
        // Guarding on the actual flag makes a repeated start a no-op instead of opening a second
        // stream.
        if (RalraVexCameraOperator.mIsFrontPreview) {
            return;
        }
        // Cancels a shutdown check left by an earlier stop. For example, if front stops at 0 s and
        // starts again at 4 s, the check due at 10 s never runs.
        mHandler.removeMessages(HANDLER_MSG_RUN_NORMAL_RECORDER);
        RalraVexCameraOperator.mIsFrontPreview = true;
        RemotePreviewBusiness.CameraState cameraState = new RemotePreviewBusiness.CameraState();
        // Front reports camera id 0 and back reports 1. Stops report -1 no matter which side
        // stopped, so the last update wins when both sides are active.
        cameraState.previewCameraId = 0;
        mRemotePreviewBusiness.updateCameraState(cameraState);
        Log.d(TAG, "previewFrontStart1");
        if(mFrontLiveStreamPusher != null){
            // Both sides stream at the MEDIUM camera size, passing its first and second values as
            // width and height.
            mFrontLiveStreamPusher.startRemotePreview(mLastFrontUrl, mLastFrontRtmpState,
                RalraVexCameraOperator.CameraSize.MEDIUM.first,RalraVexCameraOperator.CameraSize.MEDIUM.second,mLastFrontSenderListener);
        }
    }

    private void previewBackStart() {
        LoggerUtil.d("0303", TAG, "---onPreviewBackStart--- RalraVexCameraOperator.mIsBackPreview = " + RalraVexCameraOperator.mIsBackPreview + " isBackDetect()" + RalraVexCameraOperator.isBackDetect());
        // No back stream is started while the back camera is not detected. mIsBackPreview stays
        // false, so the next request retries.
        if (RalraVexCameraOperator.mIsBackPreview || (!RalraVexCameraOperator.isBackDetect())) {
            return;
        }
        mHandler.removeMessages(HANDLER_MSG_RUN_NORMAL_RECORDER);
        RalraVexCameraOperator.mIsBackPreview = true;
        RemotePreviewBusiness.CameraState cameraState = new RemotePreviewBusiness.CameraState();
        cameraState.previewCameraId = 1;
        mRemotePreviewBusiness.updateCameraState(cameraState);

        Log.d(TAG, "previewBackStart1");
        if(mBackLiveStreamPusher != null){
            mBackLiveStreamPusher.startRemotePreview(mLastBackUrl, mLastBackRtmpState,
                RalraVexCameraOperator.CameraSize.MEDIUM.first,RalraVexCameraOperator.CameraSize.MEDIUM.second,mLastBackSenderListener);
        }
    }

    private void previewFrontStop() {
        LoggerUtil.d("0303", TAG, "---onPreviewFrontStop--- RalraVexCameraOperator.mIsFrontPreview = " + RalraVexCameraOperator.mIsFrontPreview);
        // A front stop without an active front preview changes nothing and schedules no shutdown
        // check.
        if (!RalraVexCameraOperator.mIsFrontPreview) {
            return;
        }

        RalraVexCameraOperator.mIsFrontPreview = false;
        RemotePreviewBusiness.CameraState cameraState = new RemotePreviewBusiness.CameraState();
        cameraState.previewCameraId = -1;
        mRemotePreviewBusiness.updateCameraState(cameraState);

        if(mFrontLiveStreamPusher != null){
            mFrontLiveStreamPusher.stopStream();
        }

        // Each stop posts its own delayed check without removing earlier ones. Two stops 5 s apart
        // give checks at 10 s and 15 s, and each one re-reads both flags.
        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_RUN_NORMAL_RECORDER, 10000L);
    }

    private void previewBackStop() {
        LoggerUtil.d("0303", TAG, "---onPreviewBackStop--- RalraVexCameraOperator.mIsBackPreview = " + RalraVexCameraOperator.mIsBackPreview
                + "---onPreviewBackStop--- RalraVexCameraOperator.isBackDetect() = " + RalraVexCameraOperator.isBackDetect());
        // Only returns when there is nothing to undo. A missing back camera forces the full stop
        // path, including a stopStream call and a new shutdown check.
        if ((!RalraVexCameraOperator.mIsBackPreview) && (RalraVexCameraOperator.isBackDetect())) {
            return;
        }
        RalraVexCameraOperator.mIsBackPreview = false;
        RemotePreviewBusiness.CameraState cameraState = new RemotePreviewBusiness.CameraState();
        cameraState.previewCameraId = -1;
        mRemotePreviewBusiness.updateCameraState(cameraState);

        if(mBackLiveStreamPusher != null){
            mBackLiveStreamPusher.stopStream();
        }

        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_RUN_NORMAL_RECORDER, 10000L);
    }

    /**
     * These getters expose the values cached by the start callbacks. They may be null before any
     * start or after a start with a null RtmpState.
     */
    public String getLastBackUrl() {
        return mLastBackUrl;
    }

    public String getLastFrontUrl() {
        return mLastFrontUrl;
    }

    public RtmpState getLastBackRtmpState() {
        return mLastBackRtmpState;
    }

    public RtmpState getLastFrontRtmpState() {
        return mLastFrontRtmpState;
    }

    public IRtmpSenderListener getLastBackSenderListener() {
        return mLastBackSenderListener;
    }

    public IRtmpSenderListener getLastFrontSenderListener() {
        return mLastFrontSenderListener;
    }
}
