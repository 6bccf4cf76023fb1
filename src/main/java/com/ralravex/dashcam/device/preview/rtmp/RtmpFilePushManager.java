/*
 * Streams recorded video files to RTMP servers over at most two channels at once, each pairing an
 * RtmpFromFile encoder with the RtmpState request it serves. Callers use the singleton's
 * pushByRtmpState. A start request takes channel 1 or 2 when that channel is empty or already
 * serves the same camera source, first stopping the old push and waiting up to ten seconds for its
 * disconnect callback to count down a latch. A stop request is matched to a channel by rtmpUrl.
 * Connection callbacks post the state on EventBus with a result code and clear its
 * RtmpConnectManager slot, while a per-channel generation counter drops callbacks from replaced
 * encoders.
 */
package com.ralravex.dashcam.device.preview.rtmp;

import android.util.Log;

import com.pedro.encoder.input.decoder.AudioDecoderInterface;
import com.pedro.encoder.input.decoder.VideoDecoderInterface;
import com.pedro.library.rtmp.RtmpFromFile;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Channel 1 and channel 2 state is kept in parallel fields with mirrored methods, so a change to
 * one channel's flow usually needs the same change on the other.
 */
public class RtmpFilePushManager extends BaseRtmpPushManager {

    /**
     * The holder class is initialised on first access, so the single instance is created lazily
     * and exactly once by JVM class-initialisation rules.
     */
    public static RtmpFilePushManager getInstance() {
        return RtmpFilePushManager.SingleInstanceHolder.instance;
    }

    private RtmpFilePushManager() {
    }

    private static class SingleInstanceHolder {
        private static final RtmpFilePushManager instance = new RtmpFilePushManager();
    }

    private static final String TAG = "RtmpFilePushManager";
    //是否打开 音频通道
    private final boolean OPEN_FILE_AUDIO = true;

    //两个RTMP推流通道 释放
    private CountDownLatch rtmpStateFileLatch1;
    /**
     * A new latch (for channel 1 or 2) is made before each replacement push and is counted down
     * only by disConnectedRtmpState1 or disConnectedRtmpState2; pushByRtmpState blocks on it.
     */
    private CountDownLatch rtmpStateFileLatch2;

    // Incremented for each new mRtmpFromFile1 / mRtmpFromFile2, so callbacks of a replaced stream
    // are ignored.
    private volatile int rtmpFile1Generation;
    /**
     * Example: channel 1 at generation 3 is replaced and the new encoder gets 4, so a late
     * onDisconnectRtmp from the old encoder compares 3 with 4 and does nothing to the new request.
     */
    private volatile int rtmpFile2Generation;

    /**
     * Replaced with a new instance on every start; closePushChannel nulls it, while release nulls
     * it only if it was streaming.
     */
    public RtmpFromFile mRtmpFromFile1 = null;
    public RtmpFromFile mRtmpFromFile2 = null;

    /**
     * A non-null value marks the channel as taken for the camera-source checks;
     * disConnectedRtmpState and release set it back to null.
     */
    public RtmpState mRtmpState1 = null;
    public RtmpState mRtmpState2 = null;

    /**
     * @param state start =true 开启推流
     * @return 推流结果 true  false
     */
    public boolean pushByRtmpState(RtmpState state) {
        // Registration happens on the first request so onRtmpFilePushEvent only receives events
        // after that; the isRegistered check matters because EventBus throws on a second register
        // of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (state.start) {
            // hadFreeChannel can pass while the branches below still find no fitting channel, for
            // example when an encoder is idle but its state belongs to another camera source; the
            // method then returns false.
            if (hadFreeChannel(state)) {
                //通道1空闲 或 cameraSource 相同使用通道1
                if ((mRtmpState1 == null) || (getCameraSource(state.videoPath) == getCameraSource(mRtmpState1.videoPath))) {
                    // The channel still holds a request, so it is stopped and drained before the
                    // new one takes its place.
                    if (mRtmpState1 != null) {
                        //等到关闭Kit成功 并且mRtmpFromFile通道1有回调才能继续
                        rtmpStateFileLatch1 = new CountDownLatch(1);

                        //判断是否应该删除文件
                        boolean delete =
                                !mRtmpState1.start       //推流异常断开
                                        || !state.videoPath.equals(mRtmpState1.videoPath)//不同文件
                                        || !state.preEvent.equals(mRtmpState1.preEvent)  //不同事件
                                        || !state.postEvent.equals(mRtmpState1.postEvent);

                        // Clearing start sends pushToChannel1 down its close branch, and makes
                        // disConnectedRtmpState1 report the normal code "0" instead of treating
                        // the stop as unexpected.
                        mRtmpState1.start = false;

                        //正在推流 -> 推流关闭
                        //如果下次需要推流 这次推流文件就不能删除
                        pushToChannel1(mRtmpState1, delete);

                        try {
                            // Waits for the old encoder's disconnect to reach
                            // disConnectedRtmpState1, which nulls mRtmpState1 and counts down. The
                            // generation is only bumped by the push below, so that callback still
                            // matches. On timeout the new push goes ahead and the late callback is
                            // ignored.
                            if (!rtmpStateFileLatch1.await(10, TimeUnit.SECONDS)) {
                                LoggerUtil.i("0C02", TAG, "rtmpStateFileLatch1 timeout > 10s ");
                            }
                        } catch (InterruptedException e) {
                            // The InterruptedException is rethrown unchecked, so no new push
                            // starts and mRtmpState1 keeps whatever the callback left.
                            throw new RuntimeException(e);
                        }

                    }
                    // Must precede the call because pushToChannel1 and its callbacks read
                    // mRtmpState1 rather than the argument.
                    mRtmpState1 = state;
                    return pushToChannel1(state, true);
                } else if (mRtmpState2 == null || (getCameraSource(state.videoPath) == getCameraSource(mRtmpState2.videoPath))) { //通道2空闲 或 cameraSource 相同使用通道2

                    // Same replacement sequence as channel 1, using rtmpStateFileLatch2 and
                    // disConnectedRtmpState2.
                    if (mRtmpState2 != null) {
                        //等到关闭Kit成功 并且mRtmpFromFile通道2有回调才能继续
                        rtmpStateFileLatch2 = new CountDownLatch(1);

                        //判断是否应该删除文件
                        boolean delete =
                                !mRtmpState2.start       //推流异常断开
                                        || !state.videoPath.equals(mRtmpState2.videoPath)//不同文件
                                        || !state.preEvent.equals(mRtmpState2.preEvent)  //不同事件
                                        || !state.postEvent.equals(mRtmpState2.postEvent);


                        // Routes pushToChannel2 to its close branch and yields a normal disconnect
                        // code.
                        mRtmpState2.start = false;

                        //如果下次需要推流 这次推流文件就不能删除
                        pushToChannel2(mRtmpState2, delete);
                        // Released by disConnectedRtmpState2; a timeout lets the new push proceed
                        // while the generation check drops the late callback.
                        try {
                            if (!rtmpStateFileLatch2.await(10, TimeUnit.SECONDS)) {
                                LoggerUtil.i("0C02", TAG, "rtmpStateFileLatch2 timeout > 10s ");
                            }
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // Assigned first because pushToChannel2 and its callbacks read mRtmpState2.
                    mRtmpState2 = state;
                    return pushToChannel2(state, true);
                }

            } else {
                // Reached when both channels are streaming for other camera sources.
                Log.i(TAG, "no freeChannel");
            }
        } else {
            // A stop request picks its channel by rtmpUrl; a channel whose state has a null URL is
            // never matched.
            if ((mRtmpState1 != null) && (mRtmpState1.rtmpUrl != null) && mRtmpState1.rtmpUrl.equals(state.rtmpUrl)) {
                // The stop request replaces the stored state, so the close and the following
                // disconnect callback report on the caller's object; true is returned even if
                // nothing was streaming.
                mRtmpState1 = state;
                pushToChannel1(state, true);
                return true;
            } else if ((mRtmpState2 != null) && (mRtmpState2.rtmpUrl != null) && mRtmpState2.rtmpUrl.equals(state.rtmpUrl)) {
                mRtmpState2 = state;
                pushToChannel2(state, true);
                return true;
            }
        }
        // False for a start with no fitting channel, a failed prepare, or a stop whose URL matches
        // neither channel.
        return false;
    }

    /**
     * Stops both channels without waiting on the latches. Because the states are nulled here,
     * later disconnect callbacks find mRtmpState null and post nothing.
     */
    public void release() {
        if (mRtmpFromFile1 != null) {
            // An encoder that is not streaming is left referenced; only a streaming one is stopped
            // and nulled.
            if (mRtmpFromFile1.isStreaming()) {
                mRtmpFromFile1.stopStream();
                mRtmpFromFile1 = null;
            }
        }
        if (mRtmpState1 != null) {
            mRtmpState1.start = false;
            // streamType "1" and "2" select the same RtmpConnectManager slot that
            // refreshRtmpState1Status filled, so that entry is cleared too.
            if ("1".equals(mRtmpState1.streamType)) {
                RtmpConnectManager.getInstance().setVideoFilePushRtmpState1(null);
            } else if ("2".equals(mRtmpState1.streamType)) {
                RtmpConnectManager.getInstance().setTimeRangePushRtmpState1(null);
            }
            mRtmpState1 = null;
        }
        if (mRtmpFromFile2 != null) {
            if (mRtmpFromFile2.isStreaming()) {
                mRtmpFromFile2.stopStream();
                mRtmpFromFile2 = null;
            }
        }
        if (mRtmpState2 != null) {
            mRtmpState2.start = false;
            if ("1".equals(mRtmpState2.streamType)) {
                RtmpConnectManager.getInstance().setVideoFilePushRtmpState2(null);
            } else if ("2".equals(mRtmpState2.streamType)) {
                RtmpConnectManager.getInstance().setTimeRangePushRtmpState2(null);
            }
            mRtmpState2 = null;
        }
    }

    /**
     * @param state start = true推流前必须先验证有没有可用通道
     * @return 通道状态
     */
    public boolean hadFreeChannel(RtmpState state) {
        //依次判断 通道1 通道2 是否可用
        //通道未在推流 或 通道已有视频源相同
        if ((mRtmpFromFile1 == null) || !mRtmpFromFile1.isStreaming() || (mRtmpState1 != null) && (getCameraSource(state.videoPath) == getCameraSource(mRtmpState1.videoPath))) {
            // Channel 1 qualifies when it has no encoder, its encoder is idle, or its request has
            // the same camera source. Since && binds tighter than ||, the mRtmpState1 null check
            // guards only the source comparison.
            return true;
        } else if ((mRtmpFromFile2 == null) || !mRtmpFromFile2.isStreaming() || (mRtmpState2 != null) && (getCameraSource(state.videoPath) == getCameraSource(mRtmpState2.videoPath))) {
            return true;
        }
        // Both encoders are streaming, each for a different camera source than the request.
        return false;
    }

    //-----------------------------------推流通道1-----------------------------------
    private boolean pushToChannel1(RtmpState state, boolean delete) {
        //时间范围推流 设置是否删除文件
        if ("2".equals(state.streamType)) {
            // The flag is written to mRtmpState1, not state. Every caller assigns mRtmpState1 to
            // the passed state first, so for a time-range request they are the same object.
            mRtmpState1.setTimeRangeFileDelete(delete);
        }

        if (state.start) {
            // Captured by the callbacks below, so each listener knows which encoder it belongs to.
            final int generation = ++rtmpFile1Generation;
            // The connection listener, video-end listener and audio-end listener are all bound to
            // this one encoder instance.
            mRtmpFromFile1 = new RtmpFromFile(Utils.getApp(), state.frameNumber, new ConnectCheckerRtmp() {

                @Override
                public void onConnectionStartedRtmp(String rtmpUrl) {
                    LoggerUtil.i("0C02", TAG, "mRtmpFromFile1:onConnectionStartedRtmp rtmpUrl = " + rtmpUrl);
                }

                @Override
                public void onConnectionSuccessRtmp() {
                    // The connection-success listener does no generation check and always reports
                    // on the current mRtmpState1.
                    addChannel("rtmp_file_channel_1", 1);
                    //连接成功不关闭状态 要保存一直推流
                    mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
                    EventBus.getDefault().post(mRtmpState1);

                    LoggerUtil.i("0C02", TAG, "mRtmpFromFile1:onConnectionSuccessRtmp");
                }

                @Override
                public void onConnectionFailedRtmp(String reason) {
                    LoggerUtil.e("0C02", TAG, "mRtmpFromFile1:onConnectionFailedRtmp reason = " + reason);
                    // Only the current encoder may clear channel 1; a failure from a replaced
                    // encoder is logged and ignored.
                    if (generation == rtmpFile1Generation) {
                        disConnectedRtmpState1(reason);
                    }
                }

                @Override
                public void onNewBitrateRtmp(long bitrate) {

                }

                @Override
                public void onDisconnectRtmp() {
                    // onConnectionFailedRtmp and onDisconnectRtmp may both reach
                    // disConnectedRtmpState1; the null check there makes only the first one post.
                    if (generation == rtmpFile1Generation) {
                        disConnectedRtmpState1("Error send packet");
                    }
                    LoggerUtil.w("0C02", TAG, "mRtmpFromFile1:onDisconnectRtmp");
                }

                // Auth results are only logged and change no state.
                @Override
                public void onAuthErrorRtmp() {
                    LoggerUtil.e("0C02", TAG, "mRtmpFromFile1:onAuthErrorRtmp");
                }

                @Override
                public void onAuthSuccessRtmp() {
                    LoggerUtil.i("0C02", TAG, "mRtmpFromFile1:onAuthSuccessRtmp");
                }
            }, new VideoDecoderInterface() {
                @Override
                public void onVideoDecoderFinished() {
                    // End of file closes the push. closePushChannel1 clears start first, so the
                    // disconnect that follows is reported with code "0".
                    if (mRtmpFromFile1 != null) {
                        if (mRtmpFromFile1.isStreaming()) {
                            //推流推完文件时，关闭推流
                            closePushChannel1();
                            LoggerUtil.i("0C02", TAG, "mRtmpFromFile1 isStreaming = true : onVideoDecoderFinished");
                        } else {
                            LoggerUtil.i("0C02", TAG, "mRtmpFromFile1 isStreaming = false : onVideoDecoderFinished");
                        }
                    } else {
                        LoggerUtil.w("0C02", TAG, "mRtmpFromFile1 mRtmpFromFile1 = null : onVideoDecoderFinished");
                    }
                }
            }, new AudioDecoderInterface() {
                @Override
                public void onAudioDecoderFinished() {

                    LoggerUtil.i("0C02", TAG, "mRtmpFromFile1 : onAudioDecoderFinished");
                }
            });

            // A freshly built encoder is normally not streaming, so this is the usual path.
            if (!mRtmpFromFile1.isStreaming()) {
                try {
                    // The video bitrate comes from RtmpParamsConfig for this request.
                    RtmpVideoStreamInfo rtmpFileInfo = RtmpParamsConfig.getFileType1or2Bitrate(state);

                    if (prepareAudioVideo(mRtmpFromFile1, state, rtmpFileInfo)) {
                        mRtmpFromFile1.startStream(state.rtmpUrl);
                        LoggerUtil.i("0C02", TAG, "mRtmpFromFile1 : startStream");
                    } else {
                        // Nothing was started, so the channel is freed and no RtmpConnectManager
                        // entry is made; pushByRtmpState returns this false.
                        mRtmpFromFile1.stopStream();
                        LoggerUtil.i("0C02", TAG, "mRtmpFromFile1 : stopStream reason : prepareAudioVideo = false");
                        mRtmpState1 = null;
                        return false;
                    }

                } catch (IOException e) {
                    // An IOException on this channel frees only this channel; the caller reports the
                    // failed start.
                    mRtmpState1 = null;
                    LoggerUtil.e("0C02", TAG, "prepareAudioVideo1:error = " + e.getMessage());
                    return false;
                }

            } else {
                // The new encoder reports streaming, so it is stopped instead of started, yet the
                // state is still registered below and true is returned.
                mRtmpFromFile1.stopStream();
                LoggerUtil.i("0C02", TAG, "mRtmpFromFile1 : stopStream reason : mRtmpFromFile1.isStreaming()");
            }

            // Runs whether or not the stream connects, so RtmpConnectManager holds this state until
            // a disconnect or release clears it.
            refreshRtmpState1Status(state);

        } else {
            LoggerUtil.w("0C02", TAG, "pushToChannel1 - stopStream ");
            // A stop request only closes the encoder; mRtmpState1 stays set until the disconnect
            // callback clears it.
            closePushChannel1();
        }
        return true;
    }

    /**
     * Any streamType other than "1" or "2" updates no slot.
     */
    private void refreshRtmpState1Status(RtmpState state) {
        if ("1".equals(state.streamType)) {
            RtmpConnectManager.getInstance().setVideoFilePushRtmpState1(state);
        } else if ("2".equals(state.streamType)) {
            RtmpConnectManager.getInstance().setTimeRangePushRtmpState1(state);
        }
    }

    private void releaseRtmpState1Status(RtmpState state) {
        if ("1".equals(state.streamType)) {
            RtmpConnectManager.getInstance().setVideoFilePushRtmpState1(null);
        } else if ("2".equals(state.streamType)) {
            RtmpConnectManager.getInstance().setTimeRangePushRtmpState1(null);
        }
    }

    /**
     * Ends a channel-1 push from a connection callback: sets the result code, posts the state,
     * clears the RtmpConnectManager slot and the channel, then releases any waiting replacement.
     */
    private void disConnectedRtmpState1(String reason) {
        if (mRtmpState1 != null) {
            //移除通道1
            removeChannel("rtmp_file_channel_1");

            //通道1在推流时 防止意外断开(异常/网络)
            if (mRtmpState1.start) {
                mRtmpState1.start = false;
                // A reason RtmpExceptionEngine counts as unknown gets RTMP code "1"; any other
                // reason on an unplanned drop still reports code "0".
                if (RtmpExceptionEngine.isUnKnowException(reason)) {
                    mRtmpState1.resultCode = mRtmpState1.getRTMPCodeStatus("1");
                } else {
                    mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
                }
            } else {
                //客户端主动断开 属于正常断开
                mRtmpState1.resultCode = mRtmpState1.getCodeStatus("0");
            }
            // Posted before the field is cleared, so subscribers receive the final state object.
            EventBus.getDefault().post(mRtmpState1);

            releaseRtmpState1Status(mRtmpState1);

            //通道1关闭推流成功后 置null
            mRtmpState1 = null;
            // Wakes pushByRtmpState if it is waiting to reuse channel 1; only after mRtmpState1 is
            // null, so the replacement cannot be overwritten.
            countDownLatch(rtmpStateFileLatch1);
        }
    }

    /**
     * Leaves mRtmpState1 in place; the disconnect callback caused by stopStream clears it and
     * posts the result.
     */
    private void closePushChannel1() {
        if (mRtmpState1 != null) {
            mRtmpState1.start = false;
        }
        if (mRtmpFromFile1 != null) {
            mRtmpFromFile1.stopStream();
        }
        mRtmpFromFile1 = null;
    }

    /**
     * Calls both prepare methods on the same file. With OPEN_FILE_AUDIO true, prepareAudio also
     * runs, and since |= does not short-circuit the result is true if either succeeds. Example:
     * video false, audio true gives true.
     */
    private boolean prepareAudioVideo(RtmpFromFile rtmpFromFile, RtmpState rtmpState, RtmpVideoStreamInfo rtmpFileInfo) throws IOException {
        boolean prepared = rtmpFromFile.prepareVideo(rtmpState.videoPath, rtmpFileInfo.getBitrate(), 0);
        if (OPEN_FILE_AUDIO) {
            prepared |= rtmpFromFile.prepareAudio(rtmpState.videoPath, RtmpParamsConfig.getAudioBitRateByFile(rtmpState));
        }
        return prepared;
    }

    //-----------------------------------推流通道2-----------------------------------
    private boolean pushToChannel2(RtmpState state, boolean delete) {
        //时间范围推流 设置是否删除文件
        if ("2".equals(state.streamType)) {
            // Written to mRtmpState2, which every caller has set to the passed state beforehand.
            mRtmpState2.setTimeRangeFileDelete(delete);
        }

        if (state.start) {
            // Captured so callbacks from a replaced channel-2 encoder can be told apart.
            final int generation = ++rtmpFile2Generation;
            mRtmpFromFile2 = new RtmpFromFile(Utils.getApp(), state.frameNumber, new ConnectCheckerRtmp() {

                @Override
                public void onConnectionStartedRtmp(String rtmpUrl) {
                    LoggerUtil.i("0C02", TAG, "mRtmpFromFile2:onConnectionStartedRtmp rtmpUrl = " + rtmpUrl);
                }

                @Override
                public void onConnectionSuccessRtmp() {
                    // Like channel 1, success has no generation check and reports on the current
                    // mRtmpState2.
                    addChannel("rtmp_file_channel_2", 2);
                    //连接成功不关闭状态 要保存一直推流
                    mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
                    EventBus.getDefault().post(mRtmpState2);
                    LoggerUtil.i("0C02", TAG, "mRtmpFromFile2:onConnectionSuccessRtmp");
                }

                @Override
                public void onConnectionFailedRtmp(String reason) {
                    LoggerUtil.e("0C02", TAG, "mRtmpFromFile2:onConnectionFailedRtmp reason = " + reason);
                    // Ignored unless this encoder is still the channel's current one.
                    if (generation == rtmpFile2Generation) {
                        disConnectedRtmpState2(reason);
                    }
                }

                @Override
                public void onNewBitrateRtmp(long bitrate) {

                }

                @Override
                public void onDisconnectRtmp() {
                    // A later failure callback for the same stream finds mRtmpState2 already null
                    // and posts nothing.
                    if (generation == rtmpFile2Generation) {
                        disConnectedRtmpState2("Error send packet");
                    }
                    LoggerUtil.w("0C02", TAG, "mRtmpFromFile2:onDisconnectRtmp");
                }

                @Override
                public void onAuthErrorRtmp() {
                    LoggerUtil.e("0C02", TAG, "mRtmpFromFile2:onAuthErrorRtmp");
                }

                @Override
                public void onAuthSuccessRtmp() {
                    LoggerUtil.i("0C02", TAG, "mRtmpFromFile2:onAuthSuccessRtmp");
                }
            }, new VideoDecoderInterface() {
                @Override
                public void onVideoDecoderFinished() {
                    // End of file closes channel 2 with start cleared, so the disconnect is
                    // reported as normal.
                    if (mRtmpFromFile2 != null) {
                        if (mRtmpFromFile2.isStreaming()) {
                            //推流推完文件时，关闭推流
                            closePushChannel2();
                            LoggerUtil.i("0C02", TAG, "mRtmpFromFile2 isStreaming = true : onVideoDecoderFinished");
                        } else {
                            LoggerUtil.i("0C02", TAG, "mRtmpFromFile2 isStreaming = false : onVideoDecoderFinished");
                        }
                    } else {
                        LoggerUtil.w("0C02", TAG, "mRtmpFromFile2 mRtmpFromFile2 = null : onVideoDecoderFinished");
                    }
                }
            }, new AudioDecoderInterface() {
                @Override
                public void onAudioDecoderFinished() {
                    LoggerUtil.i("0C02", TAG, "mRtmpFromFile2 : onAudioDecoderFinished");
                }
            });

            // Same prepare and start sequence as channel 1.
            if (!mRtmpFromFile2.isStreaming()) {
                try {
                    RtmpVideoStreamInfo rtmpFileInfo = RtmpParamsConfig.getFileType1or2Bitrate(state);

                    if (prepareAudioVideo(mRtmpFromFile2, state, rtmpFileInfo)) {
                        mRtmpFromFile2.startStream(state.rtmpUrl);
                        LoggerUtil.i("0C02", TAG, "mRtmpFromFile2 : startStream");
                    } else {
                        // Nothing started, so channel 2 is freed and false goes back to
                        // pushByRtmpState.
                        mRtmpFromFile2.stopStream();
                        LoggerUtil.i("0C02", TAG, "mRtmpFromFile2 : stopStream reason : prepareAudioVideo = false");
                        mRtmpState2 = null;
                        return false;
                    }

                } catch (IOException e) {
                    LoggerUtil.e("0C02", TAG, "prepareAudioVideo2:error = " + e.getMessage());
                    // As on channel 1, this frees only this channel.
                    mRtmpState2 = null;

                    return false;
                }
            } else {
                // Stopped rather than started, while the state is still registered and true
                // returned.
                mRtmpFromFile2.stopStream();
                LoggerUtil.i("0C02", TAG, "mRtmpFromFile2 : stopStream reason : mRtmpFromFile2.isStreaming()");
            }

            // Registered whether or not the connection succeeds; a disconnect or release removes
            // it.
            refreshRtmpState2Status(state);
        } else {
            LoggerUtil.w("0C02", TAG, "pushToChannel2 - stopStream ");
            // mRtmpState2 is cleared by the disconnect callback, not here.
            closePushChannel2();
        }
        return true;
    }

    /**
     * Only streamType "1" or "2" fills a slot.
     */
    private void refreshRtmpState2Status(RtmpState state) {
        if ("1".equals(state.streamType)) {
            RtmpConnectManager.getInstance().setVideoFilePushRtmpState2(state);
        } else if ("2".equals(state.streamType)) {
            RtmpConnectManager.getInstance().setTimeRangePushRtmpState2(state);
        }
    }

    /**
     * Mirrors refreshRtmpState2Status so the same slot is emptied.
     */
    private void releaseRtmpState2Status(RtmpState state) {
        if ("1".equals(state.streamType)) {
            RtmpConnectManager.getInstance().setVideoFilePushRtmpState2(null);
        } else if ("2".equals(state.streamType)) {
            RtmpConnectManager.getInstance().setTimeRangePushRtmpState2(null);
        }
    }

    /**
     * Same result-code rules as disConnectedRtmpState1, applied to channel 2.
     */
    private void disConnectedRtmpState2(String reason) {
        if (mRtmpState2 != null) {
            //移除通道2
            removeChannel("rtmp_file_channel_2");

            //通道2在推流时 防止意外断开(异常/网络)
            if (mRtmpState2.start) {
                mRtmpState2.start = false;
                // Unknown reasons give RTMP code "1"; others give code "0".
                if (RtmpExceptionEngine.isUnKnowException(reason)) {
                    mRtmpState2.resultCode = mRtmpState2.getRTMPCodeStatus("1");
                } else {
                    mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
                }
            } else {
                //客户端主动断开 属于正常断开
                mRtmpState2.resultCode = mRtmpState2.getCodeStatus("0");
            }
            // Posted before clearing so subscribers see the final state.
            EventBus.getDefault().post(mRtmpState2);

            releaseRtmpState2Status(mRtmpState2);

            mRtmpState2 = null;
            // Releases a waiting replacement only after mRtmpState2 is null.
            countDownLatch(rtmpStateFileLatch2);
        }
    }

    /**
     * Leaves mRtmpState2 for the disconnect callback to report and clear.
     */
    private void closePushChannel2() {
        if (mRtmpState2 != null) {
            mRtmpState2.start = false;
        }
        if (mRtmpFromFile2 != null) {
            mRtmpFromFile2.stopStream();
        }
        mRtmpFromFile2 = null;
    }

    /**
     * POSTING runs the handler on the thread that posted the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onRtmpFilePushEvent(RtmpFilePushEvent event) {
        // Any channel value other than 1 is handled as channel 2.
        if (event.channel == 1) {
            if (mRtmpState1 != null) {
                mRtmpState1.start = false;
                Log.i(TAG, "onRtmpFilePushEvent channel 1");
                // With start cleared, pushByRtmpState takes its stop branch, finds the channel by
                // the state's own rtmpUrl and closes it; a null rtmpUrl matches nothing and leaves
                // the stream running.
                pushByRtmpState(mRtmpState1);
            }
        } else {
            if (mRtmpState2 != null) {
                mRtmpState2.start = false;
                Log.i(TAG, "onRtmpFilePushEvent channel 2");
                // Same stop path for channel 2, matched by mRtmpState2's rtmpUrl.
                pushByRtmpState(mRtmpState2);
            }
        }
    }
}
