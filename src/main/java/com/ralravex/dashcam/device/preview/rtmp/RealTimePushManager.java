/*
 * Singleton that manages two real-time RTMP push slots, each holding the RtmpState of one camera
 * stream. pushByRtmpState routes each request. A start goes to a slot that is empty or already
 * held by the same camera. If that slot is running, the old stream is first told to stop, and the
 * call waits up to 10 s on a latch that the slot's sender listener releases when it disconnects or
 * fails. A stop is matched to a slot by URL. Each slot's listener records channel occupancy, posts
 * the state on EventBus, forwards preview stop and clears the slot. Preview start and stop go to
 * the IRemotePreviewListener by camera id, and every routed state is handed to RtmpConnectManager.
 */
package com.ralravex.dashcam.device.preview.rtmp;

import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.preview.preview.IRemotePreviewListener;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class RealTimePushManager extends BaseRtmpPushManager {
    /**
     * 前置摄像头id
     */
    public static int ID_FRONT_CAMERA = 0;
    /**
     * 后置摄像头id
     */
    public static int ID_BACK_CAMERA = 1;
    private static final String TAG = "RealTimePushManager";

    /**
     * 当前推流状态1
     */
    public RtmpState mRtmpState1 = null;
    /**
     * 当前推流状态2
     */
    public RtmpState mRtmpState2 = null;

    /**
     * resultCode最后一次状态统计
     */
    protected String mLastRtmpState1ResultCode = "";
    /**
     * Last result code posted for slot 2, as the field above is for slot 1. onConnected uses it to
     * skip a repeat post, and onPublishFail uses it to tell a failure after a connect from one
     * before it.
     */
    protected String mLastRtmpState2ResultCode = "";
    /**
     * Created by pushByRtmpState only when it replaces a running slot-1 stream, and counted down
     * by slot 1's listener at the end of a disconnect or failure; it is null until then.
     */
    private CountDownLatch rtmpStateLatch1;
    private CountDownLatch rtmpStateLatch2;


    /**
     * 设置预览监听器
     */
    public void setRemotePreviewListener(IRemotePreviewListener listener) {
        // While this is unset, onPreviewStart and onPreviewStop forward nothing.
        this.iRemotePreviewListener = listener;
    }


    /**
     * 使用单例模式
     */
    private static class SingleInstanceHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and class
         * initialization makes that thread-safe.
         */
        private static final RealTimePushManager instance = new RealTimePushManager();
    }

    public static RealTimePushManager getInstance() {
        return SingleInstanceHolder.instance;
    }

    private RealTimePushManager() {
    }

    private IRemotePreviewListener iRemotePreviewListener;




    /**
     * Listener for slot 1, passed with its state into onPreviewStart; each callback acts on
     * whatever mRtmpState1 holds when it runs.
     */
    private final IRtmpSenderListener mRealTimeSenderListener1 = new IRtmpSenderListener() {
        /**
         * Connect is successful
         */
        @Override
        public void onConnected() {
            Log.d(TAG, "RtmpSender1 onConnected start to upload data");
            if (mRtmpState1 != null) {
                // Records slot 1 with the number 1, not the camera id, and does so even when the
                // state is not marked started.
                addChannel(RTMP_REALTIME_CHANNEL_1, 1);
                if (mRtmpState1.start) {
                    //相同状态不重复上报
                    if (!mLastRtmpState1ResultCode.equals(mRtmpState1.getCodeStatus("0"))) {
                        mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
                        mLastRtmpState1ResultCode = mRtmpState1.resultCode;
                        EventBus.getDefault().post(mRtmpState1);
                    }
                }
            }
        }

        /**
         * Disconnect the rtmp
         * @param rtmpError true 错误引发自动断开，false 非错误
         */
        @Override
        public void onDisConnected(boolean rtmpError, String reason) {
            if (mRtmpState1 != null) {
                Log.d(TAG, "RtmpSender1 onDisConnected ");

                removeChannel(RTMP_REALTIME_CHANNEL_1);
                if (mRtmpState1.start) {
                    // A started state that is not successful returns here, with the slot still
                    // held and no event, no preview stop and no latch release.
                    if(!mRtmpState1.isSuccess()){
                        return;
                    }
                    mRtmpState1.start = false;
                    if (rtmpError) {
                        mRtmpState1.resultCode = mRtmpState1.getRTMPCodeStatus("1");
                    } else {
                        mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
                    }
                }else{
                    mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
                }
                mLastRtmpState1ResultCode = mRtmpState1.resultCode;
                // Read before the slot is cleared below.
                int cameraId =mRtmpState1.cameraId;
                EventBus.getDefault().post(mRtmpState1);
                onPreviewStop(cameraId);
                // The slot is cleared before the latch is released, so a waiting pushByRtmpState
                // installs its new state afterwards and this null cannot overwrite it.
                mRtmpState1 = null;
                //通知CountDownLatch可继续释放
                countDownLatch(rtmpStateLatch1);
            }
        }

        /**
         * Send failed
         */
        @Override
        public void onPublishFail() {
            Log.d(TAG, "RtmpSender1 onPublishFail Fail to publish the stream");
            if (mRtmpState1 != null) {
                removeChannel(RTMP_REALTIME_CHANNEL_1);
                if (mRtmpState1.start) {
                    // If the last posted code is the connected code, the stream had connected, so
                    // it is ended with code "5". Otherwise it failed before connecting, gets "2"
                    // and keeps its start flag.
                    if (mLastRtmpState1ResultCode.equals(mRtmpState1.getCodeStatus("0"))) {
                        mRtmpState1.start = false;
                        mRtmpState1.resultCode = mRtmpState1.getCodeStatus("5");
                    } else {
                        mRtmpState1.resultCode = mRtmpState1.getCodeStatus("2");
                    }
                }
                // Recorded even when start was false and resultCode was left unchanged.
                mLastRtmpState1ResultCode = mRtmpState1.resultCode;
                EventBus.getDefault().post(mRtmpState1);
                onPreviewStop(mRtmpState1.cameraId);
                mRtmpState1 = null;
                //通知CountDownLatch可继续释放
                countDownLatch(rtmpStateLatch1);
            }
        }
    };

    /**
     * Mirror of slot 1's listener, acting on mRtmpState2, channel number 2 and rtmpStateLatch2.
     */
    private final IRtmpSenderListener mRealTimeSenderListener2 = new IRtmpSenderListener() {
        /**
         * Connect is successful
         */
        @Override
        public void onConnected() {
            Log.d(TAG, "RtmpSender2 onConnected start to upload data");
            if (mRtmpState2 != null) {
                addChannel(RTMP_REALTIME_CHANNEL_2,2);
                if (mRtmpState2.start) {
                    //相同状态不重复上报
                    if (!mLastRtmpState2ResultCode.equals(mRtmpState2.getCodeStatus("0"))) {
                        mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
                        mLastRtmpState2ResultCode = mRtmpState2.resultCode;
                        EventBus.getDefault().post(mRtmpState2);
                    }
                }
            }
        }

        /**
         * Disconnect the rtmp
         * @param rtmpError true 错误引发自动断开，false 非错误
         */
        @Override
        public void onDisConnected(boolean rtmpError, String reason) {
            if (mRtmpState2 != null) {
                Log.d(TAG, "RtmpSender2 onDisConnected ");
                removeChannel(RTMP_REALTIME_CHANNEL_2);
                if (mRtmpState2.start) {
                    // Same early return as slot 1: the slot stays held and the latch is not
                    // released.
                    if(!mRtmpState2.isSuccess()){
                        return;
                    }
                    mRtmpState2.start = false;
                    if (rtmpError) {
                        mRtmpState2.resultCode = mRtmpState2.getRTMPCodeStatus("1");
                    } else {
                        mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
                    }
                }else{
                    mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
                }
                mLastRtmpState2ResultCode = mRtmpState2.resultCode;
                int cameraId =mRtmpState2.cameraId;
                EventBus.getDefault().post(mRtmpState2);
                onPreviewStop(cameraId);
                mRtmpState2 = null;
                //通知CountDownLatch可继续释放
                countDownLatch(rtmpStateLatch2);
            }
        }

        /**
         * Send failed
         */
        @Override
        public void onPublishFail() {
            Log.d(TAG, "RtmpSender2 onPublishFail Fail to publish the stream");
            if (mRtmpState2 != null) {
                removeChannel(RTMP_REALTIME_CHANNEL_2);
                if (mRtmpState2.start) {
                    if (mLastRtmpState2ResultCode.equals(mRtmpState2.getCodeStatus("0"))) {
                        mRtmpState2.start = false;
                        mRtmpState2.resultCode = mRtmpState2.getCodeStatus("5");
                    } else {
                        mRtmpState2.resultCode = mRtmpState2.getCodeStatus("2");
                    }
                }
                mLastRtmpState2ResultCode = mRtmpState2.resultCode;
                EventBus.getDefault().post(mRtmpState2);
                onPreviewStop(mRtmpState2.cameraId);
                mRtmpState2 = null;
                //通知CountDownLatch可继续释放
                countDownLatch(rtmpStateLatch2);
            }
        }
    };


    /**
     * 预览开始
     */
    protected void onPreviewStart(RtmpState rtmpState, IRtmpSenderListener rtmpSenderListener) {
        // A cameraId other than the two IDs forwards nothing; the IDs are read at call time
        // because they are mutable statics.
        Log.i(TAG,"onPreviewStart cameraId "+rtmpState.cameraId);
        if(iRemotePreviewListener!=null){
            if (rtmpState.cameraId==ID_FRONT_CAMERA){
                iRemotePreviewListener.onPreviewFrontStart(rtmpState,rtmpSenderListener);
            }else if(rtmpState.cameraId==ID_BACK_CAMERA){
                iRemotePreviewListener.onPreviewBackStart(rtmpState,rtmpSenderListener);
            }
        }
    }

    /**
     * 预览停止
     * @param cameraId 前/后置
     */
    protected void onPreviewStop( int cameraId) {
        // Only the front or back stop is called; other ids are only logged.
        Log.i(TAG,"onPreviewStop cameraId "+cameraId);
        if(iRemotePreviewListener!=null){
            if (cameraId==ID_FRONT_CAMERA){
                iRemotePreviewListener.onPreviewFrontStop();
            }else if(cameraId==ID_BACK_CAMERA){
                iRemotePreviewListener.onPreviewBackStop();
            }
        }
    }

    /**
     * 按推流状态开始或停止实时推流
     * @param rtmpState 要推流的状态
     * @return 是否已分配到通道
     */
    public boolean pushByRtmpState(RtmpState rtmpState) {
        if (rtmpState.start) {
            // hadFreeChannel can pass while neither branch below matches. For example, slot 1
            // holds camera 0 unsuccessfully and slot 2 holds camera 0, and a request for camera 1
            // then falls through to false.
            if (hadFreeChannel(rtmpState)) {
                if (mRtmpState1 == null
                        || rtmpState.cameraId == mRtmpState1.cameraId) {
                    //等待1停止
                    if (mRtmpState1 != null) {
                        // The latch is created before the stop begins, so the listener's countdown
                        // finds this instance.
                        rtmpStateLatch1 = new CountDownLatch(1);
                        // With start false, the listener's onDisConnected takes the normal-code
                        // path and releases the latch.
                        mRtmpState1.start = false;
                        onPreviewStop(mRtmpState1.cameraId);
                        try {
                            // Blocks the calling thread. On timeout it only logs and then takes
                            // the slot anyway.
                            if (!rtmpStateLatch1.await(10, TimeUnit.SECONDS)) {
                                LoggerUtil.i("0C02", TAG, "rtmpStateLatch1 timeout > 10s ");
                            }
                        } catch (InterruptedException e) {
                            // An interrupt leaves slot 1 holding the old state with start false.
                            throw new RuntimeException(e);
                        }
                    }
                    //通道1开始推流
                    mRtmpState1 = rtmpState;
                    // The connected code is set before the preview starts; onConnected still posts
                    // only if it differs from the last posted code.
                    rtmpState.resultCode = rtmpState.getCodeStatus("0");
                    pushToChannel1(mRtmpState1, mRealTimeSenderListener1);
                    return true;
                }
                //已用通道1
                else if (mRtmpState2 == null
                        || rtmpState.cameraId == mRtmpState2.cameraId) {
                    //等待2停止
                    if (mRtmpState2 != null) {
                        rtmpStateLatch2 = new CountDownLatch(1);
                        mRtmpState2.start = false;
                        onPreviewStop(mRtmpState2.cameraId);
                        try {
                            if (!rtmpStateLatch2.await(10, TimeUnit.SECONDS)) {
                                LoggerUtil.i("0C02", TAG, "rtmpStateLatch2 timeout > 10s ");
                            }
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }


                    // Same replace-and-wait sequence as slot 1, using slot 2's latch and listener.
                    mRtmpState2 = rtmpState;
                    rtmpState.resultCode = rtmpState.getCodeStatus("0");
                    pushToChannel2(mRtmpState2, mRealTimeSenderListener2);
                    return true;
                }
            }
        }
        //关推流：找到相同地址的通道
        else if (mRtmpState1 != null && mRtmpState1.rtmpUrl != null && mRtmpState1.rtmpUrl.equals(rtmpState.rtmpUrl)) {
            mRtmpState1 = rtmpState;
            pushToChannel1(mRtmpState1, mRealTimeSenderListener1);
            return true;
        } else if (mRtmpState2 != null && mRtmpState2.rtmpUrl != null && mRtmpState2.rtmpUrl.equals(rtmpState.rtmpUrl)) {
            mRtmpState2 = rtmpState;
            pushToChannel2(mRtmpState2, mRealTimeSenderListener2);
            return true;
        }
        // Reached for a start with no usable slot, or for a stop whose URL matches neither slot.
        return false;
    }



    /**
     * 释放正在推流的通道
     */
    public void release() {
        // Only started slots are ended here; a slot whose start is false keeps its state. Neither
        // channelMap nor the latches are touched.
        if (mRtmpState1 != null && mRtmpState1.start) {
            mRtmpState1.start = false;
            mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
            EventBus.getDefault().post(mRtmpState1);
            onPreviewStop(mRtmpState1.cameraId);
            mRtmpState1 = null;
        }

        if (mRtmpState2 != null && mRtmpState2.start) {
            mRtmpState2.start = false;
            mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
            EventBus.getDefault().post(mRtmpState2);
            onPreviewStop(mRtmpState2.cameraId);
            mRtmpState2 = null;
        }
    }


    /**
     * 是否有可用通道：
     * 通道未在推流或未推流成功，或通道已被相同cameraId占用
     */
    public boolean hadFreeChannel(RtmpState rtmpState) {
        // For example, slot 1 holds camera 0 started and successful and slot 2 is null. A request
        // for camera 1 fails every slot-1 test and passes because slot 2 is null.
        if (mRtmpState1 == null || !mRtmpState1.start || !mRtmpState1.isSuccess() ||
                (mRtmpState1 != null && rtmpState.cameraId == mRtmpState1.cameraId)) {
            return true;
        } else {
            if (mRtmpState2 == null || !mRtmpState2.start || !mRtmpState2.isSuccess() ||
                    (mRtmpState2 != null && rtmpState.cameraId == mRtmpState2.cameraId)) {
                return true;
            }
        }
        return false;
    }



    /**
     * 通道1开始或停止推流
     */
    private void pushToChannel1(RtmpState startRtmpState, IRtmpSenderListener listener) {
        // Start or stop is decided by the state's own flag, and in either case the state is then
        // given to RtmpConnectManager.
        if (startRtmpState.start) {
            onPreviewStart(startRtmpState, listener);
        } else {
            onPreviewStop(startRtmpState.cameraId);
        }
        RtmpConnectManager.getInstance().setRealTimePushRtmpState1(startRtmpState);
    }

    /**
     * Same as pushToChannel1, but the state goes to RtmpConnectManager's slot-2 setter.
     */
    private void pushToChannel2(RtmpState startRtmpState, IRtmpSenderListener listener) {
        if (startRtmpState.start) {
            onPreviewStart(startRtmpState, listener);
        } else {
            onPreviewStop(startRtmpState.cameraId);
        }
        RtmpConnectManager.getInstance().setRealTimePushRtmpState2(startRtmpState);
    }


}
