/*
 * Publishes one camera's encoded video and audio to an RTMP server while also feeding every video
 * frame to a local sender. startRemotePreview reads the push options, replaces the RtmpClient and
 * connects. The client then drives the ConnectCheckerRtmp callbacks, and on this path only
 * onConnectionSuccessRtmp starts the camera's remote preview and arms the optional shutdown timer.
 * Frames arrive through onReceiveVideoData and onReceiveAudioData and go to the server only while
 * mIsSenderConnected is set, while failures are retried or reported to the listener as a
 * disconnect or a publish failure. stopStream cancels the timer, drops the connection and stops
 * the camera preview.
 */
package com.ralravex.dashcam.device.carrecorder.utils.stream;

import android.media.MediaCodec;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.pedro.rtmp.rtmp.RtmpClient;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.carrecorder.utils.DecodeUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.IRtmpSenderListener;
import com.ralravex.dashcam.device.preview.rtmp.RtmpExceptionEngine;

import io.reactivex.rxjava3.disposables.Disposable;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * RTMP图传推流器
 */
public class LiveStreamPusher implements ConnectCheckerRtmp {
    private static final String TAG = "rtmpLiveStreamPusher";

    /**
     * Set on a successful connection and cleared on failure, disconnect or timeout; together with
     * the client's own streaming state it gates all sending to the server.
     */
    private boolean mIsSenderConnected = false;
    private String mUrl;
    private RtmpState mRtmpState;
    private IRtmpSenderListener mRtmpSenderListener;
    private RtmpClient rtmpClient;

    private OnSenderListener onSenderListener;
    private boolean PUSHING_AUDIO = true;
    /**
     * Seconds after the first connection at which pushing ends; zero or -1 turns off both the
     * shutdown timer and the failure cut-off.
     */
    private long TIMEOUT_DISCONNECT = -1;
    private final int RETRIES_COUNT = 5;
    private final int DISCONNECT_RECONNECTION_TIME = 1000;
    /**
     * True while a shutdown timer is armed, so that successful reconnects do not restart it.
     */
    private boolean IS_RECONNECT = false;
    /**
     * Elapsed-realtime of the initial connect; reconnects do not reset it.
     */
    private long mLastStartCurrentMs;
    /**
     * Holds only the shutdown timer, so unRegisterTimer cancels that timer alone.
     */
    private Disposable timerObservable;
    private final boolean mIsFront;

    public LiveStreamPusher(boolean isFront) {
        mIsFront = isFront;
        onSenderListener = new LocalMobileSender(isFront);
    }

    public void startRemotePreview(String url, RtmpState rtmpState, int width, int height, IRtmpSenderListener listener) {
        mUrl = url;
        mRtmpSenderListener = listener;
        LoggerUtil.d("0307",TAG, "mUrl = " + mUrl);
        // Without a URL or listener nothing is pushed over RTMP, but the camera preview still
        // starts, so frames reach the local sender.
        if (TextUtils.isEmpty(mUrl) || mRtmpSenderListener == null) {
            startStream();
            return;
        }
        mRtmpState = rtmpState;
        checkUserParams(rtmpState);

        // Any earlier client is disconnected and replaced, so each call starts a fresh session
        // with the connected flag cleared.
        if (rtmpClient != null) {
            rtmpClient.disconnect();
        }
        mIsSenderConnected = false;
        rtmpClient = new RtmpClient(this);
        rtmpClient.setReTries(RETRIES_COUNT);
        rtmpClient.setAudioInfo(44100, false);
        rtmpClient.setFps(10);

        if (!rtmpClient.isStreaming() && !isStreaming()) {
            IS_RECONNECT = false;
            /**
             * 最初的开始时间
             */
            mLastStartCurrentMs = SystemClock.elapsedRealtime();
            rtmpClient.connect(url);
        }
    }

    private void checkUserParams(RtmpState rtmpState) {
        if (rtmpState == null) {
            return;
        }

        // Audio stays on when the option is missing or is the literal "null"; any other value
        // turns it on only if it is "1".
        if (TextUtils.isEmpty(rtmpState.pushingAudio) || rtmpState.pushingAudio.equals("null")) {
            PUSHING_AUDIO = true;
        } else {
            PUSHING_AUDIO = rtmpState.pushingAudio.equals("1");
        }

        try {

            // A missing or "null" value becomes 0 (no timeout) and "30" gives 30 seconds; text
            // that isn't a number gives -1, which also means no timeout.
            String disconnect = TextUtils.isEmpty(rtmpState.pushingTimeout) || rtmpState.pushingTimeout.equals("null")
                    ?
                    "0" : rtmpState.pushingTimeout;
            TIMEOUT_DISCONNECT = Integer.parseInt(disconnect);
        } catch (NumberFormatException e) {
            TIMEOUT_DISCONNECT = -1;
            e.printStackTrace();
        }
    }

    private boolean startStream() {
        // Camera ids are "0" for the front and "1" for the rear; this pusher is handed to the
        // camera operator along with the id.
        return RalraVexCameraOperator.getInstance(Utils.getApp()).startRemotePreview(mIsFront ? "0" : "1", LiveStreamPusher.this);
    }

    public void stopStream() {
        // Cancels the shutdown timer first, so it can't later report a timeout end for a stopped
        // session.
        unRegisterTimer();
        if (rtmpClient != null) {
            rtmpClient.disconnect();
        }
        LoggerUtil.d("0307",TAG, "StreamPusher stopStream isActiveDisconnect = true");
        RalraVexCameraOperator.getInstance(Utils.getApp()).stopRemotePreview(mIsFront ? "0" : "1");
    }

    /**
     * 传递视频流数据
     *
     * @param byteBuffer
     * @param bufferInfo
     */
    public void onReceiveVideoData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (rtmpClient != null) {
            // Uses exact flag equality, so a buffer flagged as config plus other bits is not
            // parsed here.
            if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                // Duplicates are decoded and sent, so the original buffer's position stays put for
                // the local sender below, which reads its remaining bytes.
                Pair<ByteBuffer, ByteBuffer> spsPpsBuffer = DecodeUtils.decodeSpsPpsFromBuffer(byteBuffer.duplicate(), bufferInfo.size);
                if (spsPpsBuffer != null) {
                    ByteBuffer sps = spsPpsBuffer.first;
                    ByteBuffer pps = spsPpsBuffer.second;
                    if (sps != null && pps != null) {
                        rtmpClient.setVideoInfo(sps, pps, null);
                    }
                }
            }

            if (rtmpClient.isStreaming() && isStreaming()) {
                ByteBuffer duplicate = byteBuffer.duplicate();
                rtmpClient.sendVideo(duplicate, bufferInfo);
            }
        }

        // Every frame reaches the local sender, whether or not the RTMP session is up.
        if (onSenderListener != null) {
            onSenderListener.onVideoData(byteBuffer, bufferInfo);
        }
    }

    @Override
    public void onNewBitrateRtmp(long bitrate) {

    }

    /**
     * 传递音频流数据
     *
     * @param byteBuffer
     * @param bufferInfo
     */
    public void onReceiveAudioData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Audio is pushed only while connected and allowed by PUSHING_AUDIO; the local sender gets
        // it regardless.
        if (rtmpClient != null && rtmpClient.isStreaming() && isStreaming() && PUSHING_AUDIO) {
            rtmpClient.sendAudio(byteBuffer, bufferInfo);
        }

        if (onSenderListener != null) {
            onSenderListener.onAudioData(byteBuffer, bufferInfo);
        }
    }

    public boolean isStreaming() {
        return mIsSenderConnected;
    }

    @Override
    public void onAuthErrorRtmp() {
        LoggerUtil.d("0307",TAG, "StreamPusher onAuthErrorRtmp Auth error");
    }

    @Override
    public void onAuthSuccessRtmp() {
        LoggerUtil.d("0307",TAG, "StreamPusher onAuthSuccessRtmp Auth success");
    }

    @Override
    public void onConnectionFailedRtmp(String reason) {
        mIsSenderConnected = false;

        LoggerUtil.i("0307",TAG, "StreamPusher onConnectionFailedRtmp reason=" + reason + "  haveReconnectCount =" + rtmpClient.shouldRetry(reason)
                + " reason =" + reason
                + " cameraId =" + (mRtmpState != null ? mRtmpState.cameraId : null));

        // With a timeout set, failures near its end are neither retried nor reported: a 30 s
        // timeout and a first connect 29 s ago give 29 + 2 = 31 > 30, so the method returns.
        if (TIMEOUT_DISCONNECT > 0) {
            long nowMillis = SystemClock.elapsedRealtime();
            if ((Math.abs(nowMillis - mLastStartCurrentMs) / 1000) + 2 > TIMEOUT_DISCONNECT) {
                LoggerUtil.i("0307",TAG,"StreamPusher onConnectionFailedRtmp return - nowMillis - mLastStartCurrentMs -> Draw to an end ");
                return;
            }
        }


        // A retryable reason reconnects after 1000 ms if the exception engine marks it
        // reconnectable, and otherwise ends with a disconnect report; once retries run out the
        // listener gets onPublishFail.
        if (rtmpClient.shouldRetry(reason)) {
            if (RtmpExceptionEngine.isReconnectException(reason)) {
                rtmpClient.reConnect(DISCONNECT_RECONNECTION_TIME);
                LoggerUtil.i("0307",TAG, "StreamPusher onConnectionFailedRtmp - shouldRetry - handleException - reConnect DISCONNECT_RECONNECTION_TIME="
                        + DISCONNECT_RECONNECTION_TIME);
            } else {
                LoggerUtil.e("0307",TAG, "StreamPusher onConnectionFailedRtmp - shouldRetry - !handleException - DisconnectPushingStreamEnd");
                disconnectPushingStreamEnd(RtmpExceptionEngine.isUnKnowException(reason), reason);
            }
        } else {
            LoggerUtil.e("0307",TAG, "StreamPusher onConnectionFailedRtmp - !shouldRetry - PublishFail");
            reconnectUsedUp();
        }

    }

    private void reconnectUsedUp() {
        if (mRtmpSenderListener != null) {
            mRtmpSenderListener.onPublishFail();
        }
    }

    @Override
    public void onConnectionStartedRtmp(String rtmpUrl) {
        LoggerUtil.d("0307",TAG, "StreamPusher onConnectionStartedRtmp rtmpUrl =" + rtmpUrl);
    }

    @Override
    public void onConnectionSuccessRtmp() {
        mIsSenderConnected = true;
        // If the camera preview can't start, the session is torn down and the listener never
        // receives onConnected.
        if (!startStream()) {
            LoggerUtil.d("0307",TAG, "StreamPusher onConnected startStream fails, will return !");
            stopStream();
            return;
        }
        // After one second the retry budget is reset to five, provided the session is still up;
        // this timer is not kept in timerObservable.
        RxUtil.timer(1, TimeUnit.SECONDS, aLong -> {
            if (mIsSenderConnected) {
                if (rtmpClient != null) {
                    LoggerUtil.d("0307",TAG, "StreamPusher onConnectionSuccessRtmp setReTries TIMEOUT_DISCONNECT = " + TIMEOUT_DISCONNECT);
                    rtmpClient.setReTries(RETRIES_COUNT);
                } else {
                    LoggerUtil.e("0307",TAG, "StreamPusher onConnectionSuccessRtmp rtmpClient = null");
                }
            } else {
                LoggerUtil.e("0307",TAG, "StreamPusher onConnectionSuccessRtmp mIsSenderConnected = false");

            }
        });

        // Only the first successful connection arms the shutdown timer; reconnects find
        // IS_RECONNECT set and skip it.
        if (!IS_RECONNECT) {
            LoggerUtil.i("0307",TAG, "StreamPusher onConnectionSuccessRtmp !IS_RECONNECT TIMEOUT_DISCONNECT = " + TIMEOUT_DISCONNECT);
            timeoutEvent();
        }

        if (mRtmpSenderListener != null) {
            mRtmpSenderListener.onConnected();
        }

        LoggerUtil.d("0307",TAG, "StreamPusher onConnectionSuccessRtmp");

    }

    @Override
    public void onDisconnectRtmp() {
        // Disconnect reports from the client always pass false and an empty reason, unlike
        // disconnectPushingStreamEnd.
        mIsSenderConnected = false;

        LoggerUtil.w("0307",TAG, "StreamPusher onDisconnectRtmp Url = " + mUrl);
        if (mRtmpSenderListener != null) {
            mRtmpSenderListener.onDisConnected(false, "");
        }
    }


    protected void unRegisterTimer() {
        if (timerObservable != null && !timerObservable.isDisposed()) {
            timerObservable.dispose();
            LoggerUtil.w("0307",TAG,"timerDisposable dispose ");
        }
    }


    /**
     * 定时关闭图传服务
     */
    private void timeoutEvent() {
        // Fires once after TIMEOUT_DISCONNECT seconds, reports the end and clears IS_RECONNECT, so
        // a later fresh connection can arm it again.
        if (TIMEOUT_DISCONNECT > 0) {
            IS_RECONNECT = true;
            unRegisterTimer();
            timerObservable = RxUtil.timer(TIMEOUT_DISCONNECT, TimeUnit.SECONDS, aLong -> {
                disconnectPushingStreamEnd(false, "TimeOutTask End");
                IS_RECONNECT = false;
            });
        }
    }

    /**
     * Clears the connected flag, which stops sending in the receive methods, and reports to the
     * listener; the client itself is not disconnected here. With no listener it does nothing.
     */
    private void disconnectPushingStreamEnd(boolean reconnectUsedUp, String reason) {
        if (mRtmpSenderListener != null) {
            mIsSenderConnected = false;
            LoggerUtil.i("0307",TAG, "DisconnectPushingStreamEnd TIMEOUT_DISCONNECT = " + TIMEOUT_DISCONNECT
                    + " isStreamingIOException = " + reconnectUsedUp
                    + " reason = " + reason);

            mRtmpSenderListener.onDisConnected(reconnectUsedUp, reason);
        }
    }


}
