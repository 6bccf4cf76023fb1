/*
 * Streams a list of recorded files, limited to a start and end time, to an RTMP address through
 * RtmpFromFile. play() stores the request, builds RtmpFromFile once, prepares it with the playlist
 * and a bitrate from RtmpParamsConfig, and connects. While a stream is up, only a different
 * address causes a stop, rebuild and reconnect. The connection callbacks maintain
 * mIsSenderConnected for isStreaming() and forward events to the IRtmpSenderListener.
 * onVideoDecoderFinished moves on to the next file and stops the stream when that fails or the
 * list runs out.
 */
package com.ralravex.dashcam.device.carrecorder.utils.stream;

import com.pedro.encoder.input.decoder.AudioDecoderInterface;
import com.pedro.encoder.input.decoder.VideoDecoderInterface;
import com.pedro.library.rtmp.RtmpFromFile;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.IRtmpSenderListener;
import com.ralravex.dashcam.device.preview.rtmp.RtmpParamsConfig;
import com.ralravex.dashcam.device.preview.rtmp.RtmpVideoStreamInfo;

public class RtmpVideoPlayback implements ConnectCheckerRtmp, VideoDecoderInterface, AudioDecoderInterface
{
    private static final String TAG = "RtmpVideoPlayback";
    private boolean mIsSenderConnected;
    /**
     * Static, so every instance shares it; it is only read in the connection-failure log.
     */
    private static boolean isPlayFinish = true;

    private RtmpState mRtmpState;
    private String mUrl;
    private String mStartTime;
    private String mEndTime;
    private String[] mPlayList;

    private final boolean OPEN_FILE_AUDIO;
    private RtmpFromFile mRtmpFromFile = null;
    private IRtmpSenderListener mVideoPreviewSenderListener;

    /**
     * Index in mPlayList of the file being streamed; reset to 0 by prepareFileVideoAudio and after
     * a failed switch, advanced by onVideoDecoderFinished.
     */
    private int mCurrentPlayListIndex;

    public RtmpVideoPlayback()
    {
        OPEN_FILE_AUDIO = false;
        mCurrentPlayListIndex = 0;
    }

    /**
     * Builds the RtmpFromFile only when none exists, so a repeat play() reuses it; after
     * stopStream() sets it to null, the next call builds a new one. This object is passed as its
     * connection checker and as its video and audio decoder callback.
     */
    private void createNewRtmpFile(RtmpState rtmpState)
    {
        if (mRtmpFromFile == null)
        {
            mRtmpFromFile = new RtmpFromFile(Utils.getApp(), rtmpState.frameNumber, this, this, this);
        }
    }


    public void play(RtmpState rtmpState, String[] playList, IRtmpSenderListener listener)
    {
        mRtmpState = rtmpState;
        // The previous address is kept so that a repeat request for the address already streaming
        // changes only the stored state and the listener.
        String previousUrl = mUrl;
        mUrl = rtmpState.rtmpUrl;
        mPlayList = playList;
        mStartTime = mRtmpState.startTime;
        mEndTime = mRtmpState.endTime;
        createNewRtmpFile(rtmpState);
        LoggerUtil.d("0307", "RtmpVideoPlayback", "mUrl = " + mRtmpState.rtmpUrl + ", startTime = " + mRtmpState.startTime + ", endTime = " + mRtmpState.endTime
                + ", frameNumber=" + mRtmpState.frameNumber);

        mVideoPreviewSenderListener = listener;
        isPlayFinish = true;
        // Reflects the last connection callback, not RtmpFromFile's own streaming state.
        if (isStreaming())
        {
            if (rtmpState.rtmpUrl != null && !rtmpState.rtmpUrl.equals(previousUrl))
            {
                // The old stream is stopped first; connectRtmpServer would otherwise stop it
                // instead of connecting the new address.
                stopStream();
                createNewRtmpFile(rtmpState);
                if (prepareFileVideoAudio(rtmpState))
                {
                    connectRtmpServer(rtmpState.rtmpUrl);
                }
            }
        } else
        {
            if (prepareFileVideoAudio(rtmpState))
            {
                connectRtmpServer(rtmpState.rtmpUrl);
            }
        }
    }

    /**
     * Returns true only when RtmpFromFile accepts the playlist, using the bitrate looked up for
     * the first file. An empty playlist throws at index 0 and, like any exception here, gives
     * false, so play() does not connect.
     */
    private boolean prepareFileVideoAudio(RtmpState rtmpState)
    {
        boolean isPrepared = false;
        mCurrentPlayListIndex = 0;
        try
        {
            RtmpVideoStreamInfo rtmpVideoStreamInfo = RtmpParamsConfig.getFileType3Bitrate(mPlayList[0], rtmpState);
            isPrepared |= mRtmpFromFile.prepareVideo(mPlayList, rtmpState.startTime, rtmpState.endTime, rtmpVideoStreamInfo.getBitrate(), 0);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return isPrepared;
    }


    /**
     * When RtmpFromFile is already streaming, this tears it down and logs the reason instead of
     * connecting.
     */
    private void connectRtmpServer(String rtmpUrl)
    {
        if (!mRtmpFromFile.isStreaming())
        {
            mRtmpFromFile.startStream(rtmpUrl);
        } else
        {
            stopStream();
            LoggerUtil.i("0C02", TAG, "mRtmpFromFile : stopStream reason : mRtmpFromFile.isStreaming()");
        }
    }


    /**
     * A second call does nothing because the field is then null; mIsSenderConnected is left to the
     * connection callbacks.
     */
    public void stopStream()
    {
        if (mRtmpFromFile != null)
        {
            mRtmpFromFile.stopStream();
            LoggerUtil.d("0307", TAG, "---stopStream---in RtmpVideoPlayback mUrl = " + mUrl);
            mRtmpFromFile = null;
        }
    }

    public boolean isStreaming()
    {
        return mIsSenderConnected;
    }

    @Override
    public void onAuthErrorRtmp()
    {

    }

    @Override
    public void onAuthSuccessRtmp()
    {

    }

    @Override
    public void onNewBitrateRtmp(long bitrate)
    {

    }

    @Override
    public void onConnectionFailedRtmp(String s)
    {
        // Cleared before notifying, so a listener that calls isStreaming() sees false.
        mIsSenderConnected = false;
        LoggerUtil.d("0307", TAG, "onConnectionFailedRtmp stream s = " + s + " mUrl = " + mUrl + " isPlayFinish = " +  isPlayFinish);
        if (mVideoPreviewSenderListener != null)
        {
            mVideoPreviewSenderListener.onPublishFail();
        }
    }

    @Override
    public void onConnectionStartedRtmp(String s)
    {

    }

    @Override
    public void onConnectionSuccessRtmp()
    {
        mIsSenderConnected = true;
        LoggerUtil.d("0307", TAG, "RtmpVideoPlayback onConnected start to upload data");
        if (mVideoPreviewSenderListener != null)
        {
            mVideoPreviewSenderListener.onConnected();
        }
    }

    @Override
    public void onDisconnectRtmp()
    {
        mIsSenderConnected = false;
        LoggerUtil.d("0307", TAG, "RtmpVideoPlayback onDisConnected mUrl = " + mUrl);
        if (mVideoPreviewSenderListener != null)
        {
            mVideoPreviewSenderListener.onDisConnected(false, "");
        }

    }

    /**
     * Advances the index and asks RtmpFromFile to reset its encoder and decoder, using the next
     * file's bitrate. Going past the end of mPlayList throws inside the try. Example: with two
     * files, the second call makes the index 2, the lookup throws, and the stream stops.
     */
    @Override
    public void onVideoDecoderFinished()
    {
        mCurrentPlayListIndex++;
        isPlayFinish = false;
        boolean isPrepared = true;
        try
        {
            RtmpVideoStreamInfo rtmpVideoStreamInfo = RtmpParamsConfig.getFileType3Bitrate(mPlayList[mCurrentPlayListIndex], mRtmpState);
            isPrepared = mRtmpFromFile.resetVideoEncoderDecoderView(mPlayList, false, mStartTime, mEndTime, rtmpVideoStreamInfo.getBitrate(), RtmpParamsConfig.getAudioBitRateByFile(mRtmpState), 0);
        } catch (Exception e)
        {
            LoggerUtil.i("0307", TAG, "onVideoNextFileStart Exception e =" + e.getMessage());
            isPrepared = false;
        }
        // A false result and an exception are handled the same way: the index returns to 0 and the
        // stream is stopped and discarded.
        if (!isPrepared)
        {
            isPlayFinish = true;
            mCurrentPlayListIndex = 0;
            stopStream();
            LoggerUtil.i("0307", TAG, "onVideoDecoderFinished");
        }
    }

    @Override
    public void onAudioDecoderFinished()
    {

    }
}
