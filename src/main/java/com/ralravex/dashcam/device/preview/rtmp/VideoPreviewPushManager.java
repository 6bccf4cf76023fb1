/*
 * Singleton that places video-preview RTMP push requests into one of two slots, mRtmpState1 and
 * mRtmpState2, each paired with its own sender listener. For a start request, pushByRtmpState
 * picks a slot that is empty or already shows the same camera source. If that slot is occupied, it
 * stops the occupant and waits for it to leave before taking over; for a stop request it finds the
 * slot by RTMP URL. pushToChannel1/2 notify the preview listener and pass the state to
 * RtmpConnectManager, and the sender listeners then report connect, disconnect or publish failure,
 * post the state on EventBus, clear the slot and release the matching latch.
 */
package com.ralravex.dashcam.device.preview.rtmp;

import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.preview.preview.IRemoteVideoListPreviewListener;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class VideoPreviewPushManager extends BaseRtmpPushManager {
    private static final String TAG = "VideoPreviewPushManager";

    /**
     * Matched against RtmpState.cameraId in onPreviewStart and onPreviewStop; any other id gets no
     * listener callback. These are not final, so reassigning them changes that dispatch.
     */
    public static int ID_FRONT_CAMERA = 0;
    public static int ID_BACK_CAMERA = 1;

    /**
     * Slot states; null means the slot is free. They are set by pushByRtmpState and cleared by
     * release or by the matching sender listener after it posts a final status.
     */
    public RtmpState mRtmpState1 = null;
    public RtmpState mRtmpState2 = null;

    /**
     * Last resultCode posted for each slot. It starts as an empty string; onConnected compares it
     * to avoid posting twice, and onPublishFail uses it to tell whether a connect was already
     * reported.
     */
    protected String mLastRtmpState1ResultCode = "";
    protected String mLastRtmpState2ResultCode = "";

    private static final VideoPreviewPushManager instance = new VideoPreviewPushManager();

    private VideoPreviewPushManager() {}

    public static VideoPreviewPushManager getInstance(){
        return instance;
    }

    private IRemoteVideoListPreviewListener iRemoteVideoListPreviewListener;

    /**
     * Created just before pushByRtmpState waits for a slot's occupant to leave; that slot's sender
     * listener passes it to countDownLatch after clearing the slot.
     */
    private CountDownLatch videoReviewLatch1;
    private CountDownLatch videoReviewLatch2;

    public void setRemoteVideoListPreviewListener(IRemoteVideoListPreviewListener iRemoteVideoListPreviewListener) {
        this.iRemoteVideoListPreviewListener = iRemoteVideoListPreviewListener;
    }

    /**
     * Forwards only when a listener is set and cameraId is the front or back id.
     */
    protected void onPreviewStart(RtmpState mRtmpState, IRtmpSenderListener iRtmpSenderListener) {
        Log.i(TAG, "onPreviewStart cameraId " + mRtmpState.cameraId);
        if (iRemoteVideoListPreviewListener != null) {
            if (mRtmpState.cameraId == ID_FRONT_CAMERA) {
                iRemoteVideoListPreviewListener.onPreviewFrontFileListStart(mRtmpState, iRtmpSenderListener);
            } else if(mRtmpState.cameraId == ID_BACK_CAMERA){
                iRemoteVideoListPreviewListener.onPreviewBackFileListStart(mRtmpState, iRtmpSenderListener);
            }
        }
    }

    protected void onPreviewStop(RtmpState mRtmpState) {
        Log.i(TAG, "onPreviewStop cameraId " + mRtmpState.cameraId);
        if (iRemoteVideoListPreviewListener != null) {
            if (mRtmpState.cameraId == ID_FRONT_CAMERA) {
                iRemoteVideoListPreviewListener.onPreviewFrontFileListStop();
            } else if(mRtmpState.cameraId == ID_BACK_CAMERA){
                iRemoteVideoListPreviewListener.onPreviewBackFileListStop();
            }
        }
    }

    /**
     * Acts only on slots whose start flag is set: each gets the code for "0", is posted, triggers
     * onPreviewStop and is cleared. Slots not started stay in place, and no latch is counted down
     * here.
     */
    public void release() {
        if (mRtmpState1 != null && mRtmpState1.start) {
            mRtmpState1.start = false;
            mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
            EventBus.getDefault().post(mRtmpState1);
            onPreviewStop(mRtmpState1);
            mRtmpState1 = null;
        }
        if (mRtmpState2 != null && mRtmpState2.start) {
            mRtmpState2.start = false;
            mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
            EventBus.getDefault().post(mRtmpState2);
            onPreviewStop(mRtmpState2);
            mRtmpState2 = null;
        }
    }

    /**
     * Returns true when a slot took the request. A start request goes to slot 1 if it is empty or
     * on the same camera source, otherwise to slot 2 under the same rule. It returns false if
     * neither fits or hadFreeChannel says no. A stop request is matched by rtmpUrl, slot 1 first.
     */
    public boolean pushByRtmpState(RtmpState rtmpState) {
        if (rtmpState.start) {
            if (hadFreeChannel(rtmpState)) {
                if (mRtmpState1 == null || checkRtmpState1CameraIdUsed(rtmpState)) {
                    if (mRtmpState1 != null) {

                        // The occupant is flagged as stopped and the preview listener is told
                        // before the wait. This way the sender listener's disconnect or
                        // publish-fail callback takes its not-started branch and counts this latch
                        // down.
                        videoReviewLatch1 = new CountDownLatch(1);

                        mRtmpState1.start = false;

                        onPreviewStop(mRtmpState1);

                        try {
                            // Blocks the calling thread for up to 10 seconds; on timeout it only
                            // logs and replaces the slot anyway. An interruption is rethrown as an
                            // unchecked exception.
                            boolean await = videoReviewLatch1.await(10, TimeUnit.SECONDS);

                            if (!await) {
                                LoggerUtil.i("0C02", TAG, "videoReviewLatch1 timeout > 10s ");
                            }

                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // The request object itself becomes the slot state, and its status is reset to
                    // the code for "0" before the push.
                    mRtmpState1 = rtmpState;
                    mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
                    pushToChannel1(mRtmpState1, mVideoPreviewSenderListener1);
                    return true;
                } else if (mRtmpState2 == null || checkRtmpState2CameraIdUsed(rtmpState)) {
                    if (mRtmpState2 != null) {

                        videoReviewLatch2 = new CountDownLatch(1);

                        mRtmpState2.start = false;
                        onPreviewStop(mRtmpState2);

                        try {
                            boolean await = videoReviewLatch2.await(10, TimeUnit.SECONDS);

                            if (!await) {
                                LoggerUtil.i("0C02", TAG, "videoReviewLatch2 timeout > 10s ");
                            }

                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }


                    mRtmpState2 = rtmpState;
                    mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
                    pushToChannel2(mRtmpState2, mVideoPreviewSenderListener2);
                    return true;
                }
            }
        } else {
            // A null rtmpUrl on the request never matches. The stop request replaces the slot
            // object, and pushToChannel1 then calls onPreviewStop; the sender listener clears the
            // slot later.
            if (mRtmpState1 != null && mRtmpState1.rtmpUrl != null && mRtmpState1.rtmpUrl.equals(rtmpState.rtmpUrl)) {
                mRtmpState1 = rtmpState;
                pushToChannel1(mRtmpState1, mVideoPreviewSenderListener1);
                return true;
            }
            if (mRtmpState2 != null && mRtmpState2.rtmpUrl != null && mRtmpState2.rtmpUrl.equals(rtmpState.rtmpUrl)) {
                mRtmpState2 = rtmpState;
                pushToChannel2(mRtmpState2, mVideoPreviewSenderListener2);
                return true;
            }
        }
        return false;
    }

    /**
     * True when slot 1 is usable: empty, not started, not successful, or already on the request's
     * camera source; otherwise the same test is applied to slot 2. For example, slot 1 started and
     * successful on another camera with slot 2 null gives true.
     */
    public boolean hadFreeChannel(RtmpState rtmpState) {
        if (mRtmpState1 == null
                || !mRtmpState1.start
                || !mRtmpState1.isSuccess()
                || (mRtmpState1 != null && checkRtmpState1CameraIdUsed(rtmpState))) {
        } else {
            return (mRtmpState2 == null
                    || !mRtmpState2.start
                    || !mRtmpState2.isSuccess()
                    || (mRtmpState2 != null && checkRtmpState2CameraIdUsed(rtmpState)));
        }
        return true;
    }

    /**
     * Notifies the preview listener first, then passes the state to RtmpConnectManager as channel
     * 1.
     */
    private void pushToChannel1(RtmpState mRtmpState, IRtmpSenderListener iRtmpSenderListener) {
        if (mRtmpState.start) {
            onPreviewStart(mRtmpState, iRtmpSenderListener);
        } else {
            onPreviewStop(mRtmpState);
        }
        RtmpConnectManager.getInstance().setVideoPreviewPushRtmpState1(mRtmpState);
    }

    private void pushToChannel2(RtmpState mRtmpState, IRtmpSenderListener iRtmpSenderListener) {
        if (mRtmpState.start) {
            onPreviewStart(mRtmpState, iRtmpSenderListener);
        } else {
            onPreviewStop(mRtmpState);
        }
        RtmpConnectManager.getInstance().setVideoPreviewPushRtmpState2(mRtmpState);
    }

    /**
     * Callbacks for slot 1's sender. Each acts only while mRtmpState1 is non-null, so an event
     * arriving after the slot was cleared does nothing.
     */
    private final IRtmpSenderListener mVideoPreviewSenderListener1 = new IRtmpSenderListener() {
        @Override
        public void onConnected() {
            Log.d(TAG,"VideoPreviewSenderListener1 onConnected start to upload data");
            if (mRtmpState1 != null) {
                // Runs before the duplicate check, so a repeated connect still calls addChannel.
                addChannel("rtmp_video_review_channel_1",1);
                // skip posting if this status was already reported
                if (mLastRtmpState1ResultCode.equals(mRtmpState1.getCodeStatus("0"))) {
                    return;
                }

                mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
                mLastRtmpState1ResultCode = mRtmpState1.resultCode;
                EventBus.getDefault().post(mRtmpState1);
            }
        }

        @Override
        public void onDisConnected(boolean networkWeakError, String msg) {
            Log.d(TAG,"mVideoPreviewSenderListener1 onDisConnected ");
            if (mRtmpState1 != null) {
                removeChannel("rtmp_video_review_channel_1");
                // A started slot that is not yet successful returns without posting, clearing the
                // slot or releasing videoReviewLatch1. A waiting pushByRtmpState then waits until
                // a later callback releases it or 10 seconds pass.
                if(mRtmpState1.start) {
                    if (!mRtmpState1.isSuccess()) {
                        return;
                    }
                    mRtmpState1.start = false;
                    // A started, successful stream that drops gets the RTMP code for "1" on a weak
                    // network and the code for "0" otherwise. A slot already flagged as not
                    // started, because a stop was requested, gets the code for "0".
                    if (networkWeakError) {
                        mRtmpState1.resultCode = mRtmpState1.getRTMPCodeStatus("1");
                    } else {
                        mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
                    }
                }else{
                    mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
                }

                mLastRtmpState1ResultCode = mRtmpState1.resultCode;
                EventBus.getDefault().post(mRtmpState1);
                onPreviewStop(mRtmpState1);
                mRtmpState1 = null;

                countDownLatch(videoReviewLatch1);
            }
        }

        @Override
        public void onPublishFail() {
            Log.d(TAG,"mVideoPreviewSenderListener1 onPublishFail Fail to publish the stream");
            if (mRtmpState1 != null) {
                removeChannel("rtmp_video_review_channel_1");
                if(mRtmpState1.start) {
                    // If the last posted status equals the code for "0", the connect was already
                    // reported, so the failure is treated as a stop with that code; otherwise it
                    // gets the code for "2". A slot that is not started keeps its current
                    // resultCode.
                    if(mLastRtmpState1ResultCode.equals(mRtmpState1.getCodeStatus("0"))) {
                        mRtmpState1.start = false;
                        mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
                    }else{
                        mRtmpState1.resultCode = mRtmpState1.getCodeStatus("2");
                    }
                }

                // Final path: record the code, post it, notify stop, free the slot, then release
                // any pushByRtmpState waiting on this slot.
                mLastRtmpState1ResultCode = mRtmpState1.resultCode;
                EventBus.getDefault().post(mRtmpState1);
                onPreviewStop(mRtmpState1);
                mRtmpState1 = null;
                countDownLatch(videoReviewLatch1);
            }
        }
    };

    /**
     * Mirrors the slot 1 listener, using mRtmpState2, channel 2 and videoReviewLatch2.
     */
    private final IRtmpSenderListener mVideoPreviewSenderListener2 = new IRtmpSenderListener() {
        @Override
        public void onConnected() {
            Log.d(TAG,"VideoPreviewSenderListener2 onConnected start to upload data");
            if (mRtmpState2 != null) {
                addChannel("rtmp_video_review_channel_2",2);
                // skip posting if this status was already reported
                if (mLastRtmpState2ResultCode.equals(mRtmpState2.getCodeStatus("0"))) {
                    return;
                }

                mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
                mLastRtmpState2ResultCode = mRtmpState2.resultCode;
                EventBus.getDefault().post(mRtmpState2);
            }
        }

        @Override
        public void onDisConnected(boolean networkWeakError, String msg) {
            Log.d(TAG,"VideoPreviewSenderListener2 onDisConnected ");
            if (mRtmpState2 != null) {
                removeChannel("rtmp_video_review_channel_2");
                if(mRtmpState2.start) {
                    // Same early return as for slot 1: the slot and videoReviewLatch2 are left as
                    // they are.
                    if (!mRtmpState2.isSuccess()) {
                        return;
                    }
                    mRtmpState2.start = false;
                    if (networkWeakError) {
                        mRtmpState2.resultCode = mRtmpState2.getRTMPCodeStatus("1");
                    } else {
                        mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
                    }
                }else{
                    mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
                }

                mLastRtmpState2ResultCode = mRtmpState2.resultCode;
                EventBus.getDefault().post(mRtmpState2);
                onPreviewStop(mRtmpState2);
                mRtmpState2 = null;

                countDownLatch(videoReviewLatch2);
            }
        }

        @Override
        public void onPublishFail() {
            Log.d(TAG,"VideoPreviewSenderListener2 onPublishFail Fail to publish the stream");
            if (mRtmpState2 != null) {
                removeChannel("rtmp_video_review_channel_2");
                if(mRtmpState2.start) {
                    if(mLastRtmpState2ResultCode.equals(mRtmpState2.getCodeStatus("0"))) {
                        mRtmpState2.start = false;
                        mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
                    }else{
                        mRtmpState2.resultCode = mRtmpState2.getCodeStatus("2");
                    }
                }

                mLastRtmpState2ResultCode = mRtmpState2.resultCode;
                EventBus.getDefault().post(mRtmpState2);
                onPreviewStop(mRtmpState2);
                mRtmpState2 = null;
                countDownLatch(videoReviewLatch2);
            }
        }
    };

    /**
     * Compares only the first comma-separated entry of each videoPath through getCameraSource, so
     * "a,b" against "a,c" compares "a" with "a". A path such as "," splits to an empty array and
     * fails the length check, and a null videoPath throws.
     */
    private boolean checkRtmpState1CameraIdUsed(RtmpState rtmpState) {
        if (mRtmpState1 == null) {
            return false;
        }

        String[] rtmpStateVideoPathSplit = rtmpState.videoPath.split(",");
        String[] occupiedRtmpStateVideoPathSplit = mRtmpState1.videoPath.split(",");

        if (rtmpStateVideoPathSplit.length > 0 && occupiedRtmpStateVideoPathSplit.length > 0) {
            Log.i(TAG,"rtmpStateVideoPath[0] = " + rtmpStateVideoPathSplit[0] + " mRtmpState1VideoPath[0] = " + occupiedRtmpStateVideoPathSplit[0]);
            if(getCameraSource(rtmpStateVideoPathSplit[0]) == getCameraSource(occupiedRtmpStateVideoPathSplit[0])){
                return true;
            }
        }

        return false;
    }

    /**
     * Same test as for slot 1, applied to mRtmpState2.
     */
    private boolean checkRtmpState2CameraIdUsed(RtmpState rtmpState) {
        if (mRtmpState2 == null) {
            return false;
        }

        String[] rtmpStateVideoPathSplit = rtmpState.videoPath.split(",");
        String[] occupiedRtmpStateVideoPathSplit = mRtmpState2.videoPath.split(",");

        return rtmpStateVideoPathSplit.length > 0 && occupiedRtmpStateVideoPathSplit.length > 0 && getCameraSource(rtmpStateVideoPathSplit[0]) == getCameraSource(occupiedRtmpStateVideoPathSplit[0]);
    }
}
