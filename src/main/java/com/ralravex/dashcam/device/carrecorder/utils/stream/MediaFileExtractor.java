/*
 * Plays a list of recorded files one after another, reading each file's video samples with
 * MediaExtractor on a worker thread and passing them to onOutputData at the pace of their
 * timestamps. prepareVideo(playlist, start, end) parses the time window and opens the first file.
 * initDecoder picks the tracks, keeps the codec setup buffers, and uses the date in the file name
 * to work out where to seek and where to stop. start() hands the video extractor to a new
 * DecoderThread; at the end of a file the worker posts next() to the main looper, which opens the
 * following file or reports that the list is finished.
 */
package com.ralravex.dashcam.device.carrecorder.utils.stream;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;

import java.nio.ByteBuffer;
import java.util.Date;

public class MediaFileExtractor
{

    private static final String TAG = "rtmpMediaFileExtractor";
    private String videoUrl;

    private MediaExtractor videoExtractor;

    /**
     * Stays -1 until initDecoder finds a track whose MIME starts with "video"; if a file has
     * several, the last one wins.
     */
    private int mVideoTrackIndex = -1;

    private MediaFormat mVideoMediaFormat;
    private MediaFormat mAudioMediaFormat;

    private String mVideoMime;
    private String mAudioMime;

    /**
     * Index in mFilePaths of the file now open; prepareVideo(playlist, ...) sets it to 0 and
     * next() advances it.
     */
    private volatile int mCurrentPlayListIndex;
    private Date mStartTime;
    private Date mEndTime;
    /**
     * Offset in ms into the current file where playback begins; it is 0 when the file starts at or
     * after mStartTime.
     */
    private long mCurrentSeekTimeMs;
    /**
     * Offset in ms into the current file after which the worker stops; 0 means play to the end of
     * the file.
     */
    private long mCurrentEndTimeMs;
    private MediaExtractor audioExtractor;
    private int mAudioTrackIndex = -1;
    /**
     * While true, the worker sends csd-0 and csd-1 before its next sample; requestSppPps sets it
     * and the worker clears it after sending.
     */
    private boolean isNeedSppPps = true;
    /**
     * Size of the worker's sample buffer; initDecoder replaces it with the larger of the audio and
     * video input-size limits.
     */
    private int maxInputSize = 1554432;
    /**
     * Timestamp in ms of the last video sample sent, written by the worker thread.
     */
    private volatile long mVideoSampleTime = 0;

    private VideoDecoderInterface mVideoDecoderInterface;

    public MediaFileExtractor(VideoDecoderInterface videoDecoderInterface)
    {
        this.mVideoDecoderInterface = videoDecoderInterface;
    }

    public interface VideoDecoderInterface
    {
        void onVideoDecoderFinished();
    }

    /**
     * Stores the playlist and the window, then opens entry 0; stop() runs first so that extractors
     * still held from an earlier file are released. An empty array throws at playlist[0].
     */
    public boolean prepareVideo(String[] playlist, String mStartTime, String mEndTime)
    {
        this.mFilePaths = playlist;
        this.mStartTime = DateTimeUtil.parseDate(mStartTime);
        this.mEndTime = DateTimeUtil.parseDate(mEndTime);
        mCurrentPlayListIndex = 0;
        stop();
        return prepareVideo(playlist[mCurrentPlayListIndex]);
    }

    private String[] mFilePaths;

    /**
     * Returns false only for an empty string. A file that cannot be opened still returns true,
     * because initDecoder catches the failure and leaves both extractors null.
     */
    public boolean prepareVideo(String url)
    {
        if (url.isEmpty())
        {
            log("videoUrl is empty");
            return false;
        }
        log("videoUrl  = " + url);
        this.videoUrl = url;
        initDecoder();
        return true;
    }


    /**
     * Opens the current file twice, one extractor for video and one for audio, selects tracks by
     * MIME prefix, and derives this file's seek and end offsets. Any exception releases both
     * extractors and sets them to null.
     */
    private void initDecoder()
    {
        log("---initDecoder---");
        videoExtractor = new MediaExtractor();
        audioExtractor = new MediaExtractor();
        try
        {
            videoExtractor.setDataSource(videoUrl);
            audioExtractor.setDataSource(videoUrl);
            String mime = "";
            // These defaults hold only when the file has no track of that kind; getInteger throws
            // if a track lacks KEY_MAX_INPUT_SIZE, which ends in the catch below.
            int audioMaxInputSize = 64 * 1024;
            int videoMaxInputSize = 1554432;
            for (int i = 0; i < videoExtractor.getTrackCount(); i++)
            {
                mime = videoExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                log("format = " + videoExtractor.getTrackFormat(i).toString());
                log("mime = " + mime + ";" + videoExtractor.getTrackCount());
                if (mime.startsWith("video"))
                {
                    mVideoTrackIndex = i;
                    videoExtractor.selectTrack(i);
                    mVideoMediaFormat = videoExtractor.getTrackFormat(i);
                    // Codec setup data that the worker sends ahead of the samples; for H.264,
                    // csd-0 is the SPS and csd-1 the PPS.
                    csd_1 = mVideoMediaFormat.getByteBuffer("csd-1");
                    csd_0 = mVideoMediaFormat.getByteBuffer("csd-0");

                    mVideoMime = mime;
                    videoMaxInputSize = mVideoMediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                } else if (mime.startsWith("audio"))
                {
                    mAudioTrackIndex = i;
                    // The audio format is read through the video extractor, but only
                    // audioExtractor selects the audio track.
                    mAudioMediaFormat = videoExtractor.getTrackFormat(i);
                    audioMaxInputSize = mAudioMediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    mAudioMime = mime;
                    audioExtractor.selectTrack(i);
                }
                // Recomputed on every pass, so after the loop it is the larger limit. For example,
                // a 2,000,000-byte video limit and the 65,536-byte audio default give 2,000,000.
                maxInputSize = Math.max(audioMaxInputSize, videoMaxInputSize);
            }
            // The file name gives the wall-clock time the recording began; a null result leaves
            // both offsets at 0, so the whole file plays.
            final Date startTimeInFile = MediaFileNameUtils.getDateByFileName(videoUrl);
            // KEY_DURATION is in microseconds; dividing by 1000 gives ms, which can be compared
            // with Date times.
            final long videoDuration = mVideoMediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
            if (startTimeInFile != null && startTimeInFile.before(mStartTime))
            {
                // Example: the file starts at 10:00:00 and the window at 10:00:30, so the worker
                // seeks to 30000 ms.
                mCurrentSeekTimeMs = mStartTime.getTime() - startTimeInFile.getTime();
                LoggerUtil.d("0307", TAG, "MediaFileExtrator mCurrentSeekTimeMs = " + mCurrentSeekTimeMs + ", videoUrl = " + videoUrl);
            } else
            {
                mCurrentSeekTimeMs = 0;
            }

            // An end offset is set only when the file runs past mEndTime. Example: a file starting
            // at 10:00:00 that lasts 60000 ms, with the window ending at 10:00:45, gives 45000.
            if (startTimeInFile != null && startTimeInFile.getTime() + videoDuration > mEndTime.getTime())
            {
                mCurrentEndTimeMs = mEndTime.getTime() - startTimeInFile.getTime();
                LoggerUtil.d("0307", TAG, "MediaFileExtrator mCurrentEndTimeMs = " + mCurrentEndTimeMs + ", videoUrl = " + videoUrl);
            } else
            {
                mCurrentEndTimeMs = 0;
            }
        } catch (Exception e)
        {
            log(Log.getStackTraceString(e));
            videoExtractor.release();
            audioExtractor.release();
            videoExtractor = null;
            audioExtractor = null;
        }
    }

    /**
     * Discards its argument, so every log(...) call in this class has no effect.
     */
    private void log(String content)
    {
    }

    /**
     * Set from the video track format in initDecoder and read by the worker.
     */
    private ByteBuffer csd_0;
    private ByteBuffer csd_1;

    /**
     * Video track format of the last file opened with a video track; null until such a file has
     * been opened.
     */
    public MediaFormat getMediaFormat()
    {
        return mVideoMediaFormat;
    }

    /**
     * Worker that reads samples from one extractor between seekTimeMs and endTimeMs and passes
     * each to onOutputData, sleeping so that output follows the sample timestamps. At the end, a
     * video worker moves on through nextByHandler and an audio worker leaves its loop; either way
     * it then releases its extractor and any codecs.
     */
    private class DecoderThread extends Thread
    {
        private MediaCodec mEncodeMediaCodec;
        private byte[] mPps = new byte[]{0x68, (byte) 0xEA, 0x43, (byte) 0xCB};
        private byte[] mSps = new byte[]{0x67, 0x64, 0, 0x29, (byte) 0xAC, 0x1b, 0x1a, (byte) 0x80, (byte) 0xa0, 0x2f, (byte) 0xa0, 0x1e, 0x11, 0x8, (byte) 0xa7};
        private MediaCodec mDecodeMediaCodec;
        private MediaExtractor mediaExtractor;
        private long seekTimeMs;
        private long endTimeMs;
        private boolean isForVideo;

        /**
         * seekTimeMs and endTimeMs are offsets in ms within the file; an endTimeMs of 0 means
         * there is no end limit.
         */
        public DecoderThread(MediaExtractor mediaExtractor, long seekTimeMs, long endTimeMs, boolean isForVideo)
        {
            this.mediaExtractor = mediaExtractor;
            this.seekTimeMs = seekTimeMs;
            this.endTimeMs = endTimeMs;
            this.isForVideo = isForVideo;
            if (mEncodeMediaCodec != null)
            {
                mEncodeMediaCodec.start();
            }
        }

        private static final boolean IS_DIRECT_OUTPUT_VIDEO = true;
        private byte[] mFakeAudioMutedData = new byte[11];
        private ByteBuffer mFakeAudioByteBuffer;
        private MediaCodec.BufferInfo mFakeAudioBufferInfo;
        /**
         * One instance is reused for every dequeued output buffer in handleData, so a consumer
         * must read it before the next dequeue.
         */
        private MediaCodec.BufferInfo outBufferInfo = new MediaCodec.BufferInfo();

        private void handleEncodedPair(Pair<ByteBuffer, MediaCodec.BufferInfo> pair)
        {
            handleData(mEncodeMediaCodec, pair.first, pair.second, data -> onOutputData(data.first, data.second));
        }

        int inputCount;
        int outputCount;

        @Override
        public void run()
        {
            super.run();
            LoggerUtil.d("0307", TAG, "decoder start - seekTimeMs = " + seekTimeMs + ", endTimeMs = " + endTimeMs + ", isForVideo = " + isForVideo);
            // Elapsed-time origin for pacing; adding seekTimeMs maps it onto the file's timeline.
            long startMs = SystemClock.elapsedRealtime();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer byteBuffer = null;
            long extractorSampleTimeMs = 0;
            byteBuffer = ByteBuffer.allocate(maxInputSize);
            inputCount = 0;
            outputCount = 0;
            // SEEK_TO_PREVIOUS_SYNC lands on the sync frame at or before the target, so output
            // starts where a decoder can begin, possibly slightly before the window.
            if (seekTimeMs > 0)
            {
                mediaExtractor.seekTo(seekTimeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            // The loop ends when stop() or nextByHandler clears isRunning, or when start()
            // installs a newer worker, so an older worker exits by itself after a restart.
            while (isRunning && mDecoderThread == this)
            {
                try
                {
                    // Setup data goes out before any sample after each requestSppPps, so a
                    // receiver can configure itself first. clear() rewinds each buffer so that
                    // every resend covers it from the start.
                    if (isNeedSppPps && isForVideo)
                    {
                        MediaCodec.BufferInfo tempBufferInfo = new MediaCodec.BufferInfo();
                        csd_0.clear();
                        tempBufferInfo.set(0, csd_0.remaining(), 0, 0);

                        onOutputData(csd_0, tempBufferInfo);

                        MediaCodec.BufferInfo tempBufferInfo1 = new MediaCodec.BufferInfo();
                        csd_1.clear();
                        tempBufferInfo1.set(0, csd_1.remaining(), 0, 0);
                        onOutputData(csd_1, tempBufferInfo1);

                        isNeedSppPps = false;
                    }
                    byteBuffer.clear();
                    // readSampleData returns -1 when no samples remain, which the end check below
                    // treats the same as passing endTimeMs.
                    int sampleSize = this.mediaExtractor.readSampleData(byteBuffer, 0);
                    if (sampleSize > 0)
                    {
                        MediaCodec.BufferInfo bufferInfo1 = new MediaCodec.BufferInfo();
                        bufferInfo1.offset = 0;
                        bufferInfo1.size = sampleSize;
                        bufferInfo1.flags = mediaExtractor.getSampleFlags();
                        bufferInfo1.presentationTimeUs = mediaExtractor.getSampleTime();
                        // getSampleTime is in microseconds; the ms value drives both the pacing
                        // and the end check.
                        extractorSampleTimeMs = bufferInfo1.presentationTimeUs / 1000;
                        if (isForVideo)
                        {
                            onOutputData(byteBuffer, bufferInfo1);
                        } else
                        {
                            // For audio the sample bytes are not forwarded: an 11-byte buffer of
                            // zeros, carrying the sample's timestamp and flags, goes through
                            // handleData instead.
                            mFakeAudioByteBuffer = ByteBuffer.wrap(mFakeAudioMutedData);
                            bufferInfo1.size = mFakeAudioMutedData.length;
                            bufferInfo1.offset = 0;
                            handleData(mEncodeMediaCodec, mFakeAudioByteBuffer, bufferInfo1, data -> onOutputData(data.first, data.second));
                        }
                        if (isForVideo)
                        {
                            mVideoSampleTime = extractorSampleTimeMs;
                        }
                        // Point on the file's timeline that playback should have reached by now.
                        // Example: seekTimeMs 30000 plus 2000 ms since start gives 32000, so a
                        // sample at 32040 waits 40 ms, and a sample already due goes out without
                        // waiting.
                        long nowMs = SystemClock.elapsedRealtime() - startMs + seekTimeMs;
                        long sleepTimeMs = 0;
                        // pace output to the sample timestamps
                        if (extractorSampleTimeMs > nowMs)
                        {
                            sleepTimeMs = extractorSampleTimeMs - nowMs;
                            try
                            {
                                Thread.sleep(sleepTimeMs);
                            } catch (InterruptedException e)
                            {
                                // Restores the interrupt flag and returns from run() at once.
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                        inputCount++;
                        log("sample size = " + sampleSize
                                + ", isVideo = " + isForVideo
                                + ", sleepTime = " + sleepTimeMs
                                + ", extractorSampleTimeMs = " + extractorSampleTimeMs
                                + ", mVideoSampleTime = " + mVideoSampleTime
                        );
                        // Advance only after the sample has been sent, because the buffer is
                        // reused on the next read.
                        mediaExtractor.advance();
                    }
                    // Reads as sampleSize <= 0 OR (endTimeMs > 0 AND past the end). nextByHandler
                    // clears isRunning, so a video worker's loop stops on its next check.
                    if (sampleSize <= 0 || endTimeMs > 0 && extractorSampleTimeMs > endTimeMs)
                    {
                        if (isForVideo)
                        {
                            nextByHandler();
                        } else
                        {
                            break;
                        }
                    }
                } catch (Exception e)
                {
                    // A failed read is handled like the end of the file: video moves on to the
                    // next file and audio stops.
                    e.printStackTrace();
                    log("error = " + Log.getStackTraceString(e));
                    if (isForVideo)
                    {
                        nextByHandler();
                    } else
                    {
                        break;
                    }
                }
            }
            if (mediaExtractor != null)
            {
                mediaExtractor.release();
            }
            if (mEncodeMediaCodec != null)
            {
                mEncodeMediaCodec.stop();
                mEncodeMediaCodec.release();
                mEncodeMediaCodec = null;
            }
            if (mDecodeMediaCodec != null)
            {
                mDecodeMediaCodec.stop();
                mDecodeMediaCodec.release();
                mDecodeMediaCodec = null;
            }
            LoggerUtil.d("0307", TAG, "decoder end - , isForVideo = " + isForVideo + ", inputCount = " + inputCount);
        }

        /**
         * Copies the bytes described by bufferInfo out of inputBuffer and feeds them into the
         * codec's input buffers in as many chunks as it takes, draining every ready output to
         * consumer after each attempt. Chunks are queued with time 0 and no flags, so the caller's
         * timestamp and flags are not passed on. Each dequeue waits at most 12000 µs.
         */
        private void handleData(MediaCodec mediaCodec, ByteBuffer inputBuffer, MediaCodec.BufferInfo bufferInfo, Consumer<Pair<ByteBuffer, MediaCodec.BufferInfo>> consumer)
        {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            int remaining = inputBuffer.remaining();
            int inputDataLength = bufferInfo.size - bufferInfo.offset;
            byte[] inputData = new byte[inputDataLength];
            inputBuffer.get(inputData, 0, Math.min(inputBuffer.remaining(), inputDataLength));
            int inputDataRemaining = remaining;
            int lastInputOffset = 0;
            while (inputDataRemaining > 0)
            {
                int inputBufferIndex = mediaCodec.dequeueInputBuffer(12000);
                if (inputBufferIndex >= 0)
                {
                    ByteBuffer inputBuffer1 = inputBuffers[inputBufferIndex];
                    inputBuffer1.clear();
                    log("MediaCodec.getName = " + mediaCodec.getName()
                            + ", inputBufferIndex = " + inputBufferIndex
                            + ", inputData.length = " + inputDataLength
                            + ", inputBuffer = " + inputBuffer1.remaining()
                            + ", bufferInfo.size = " + bufferInfo.size
                            + ", bufferInfo.offset = " + bufferInfo.offset
                            + ", bufferInfo.flags = " + bufferInfo.flags);
                    // When a codec buffer is smaller than the data it takes a partial chunk, and
                    // lastInputOffset resumes the copy in the next buffer.
                    int copyLength = Math.min(inputBuffer1.remaining(), inputDataRemaining);
                    inputBuffer1.put(inputData, lastInputOffset, copyLength);
                    lastInputOffset += copyLength;
                    inputDataRemaining -= copyLength;
                    log("lastInputOffset = " + lastInputOffset + ", inputDataRemaining = " + inputDataRemaining);
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, copyLength, 0, 0);
                }
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(outBufferInfo, 12000);
                while (outputBufferIndex >= 0)
                {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    if (consumer != null)
                    {
                        // The Pair holds the codec's own buffer and the shared outBufferInfo, so
                        // the consumer must be done with both before the releaseOutputBuffer call
                        // below.
                        consumer.accept(new Pair<>(outputBuffer, outBufferInfo));
                    }
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    // A zero timeout drains only the outputs that are already available.
                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(outBufferInfo, 0);
                }
            }
        }

        /**
         * Receives the setup buffers, the video samples and the handleData output; the body is
         * empty, so calls return at once.
         */
        public void onOutputData(ByteBuffer videoByteBuffer, MediaCodec.BufferInfo videoBufferInfo)
        {
        }

    }

    /**
     * When already running, playback is stopped and the current file is reopened, because the
     * previous worker has taken the earlier extractor.
     */
    public void start()
    {
        if (isRunning)
        {
            stop();
            initDecoder();
        }
        isRunning = true;
        // Makes the new worker send the setup data before its first sample.
        requestSppPps();
        // Only a video worker is started; audioExtractor stays with this object and stop()
        // releases it.
        mDecoderThread = new DecoderThread(videoExtractor, mCurrentSeekTimeMs, mCurrentEndTimeMs, true);
        mDecoderThread.start();
        // The thread now owns this extractor and releases it when its loop ends, at the latest
        // when a later start() replaces it.
        videoExtractor = null;
    }

    /**
     * Current worker; any worker that no longer matches this field ends its loop.
     */
    private volatile DecoderThread mDecoderThread;

    public void requestSppPps()
    {
        isNeedSppPps = true;
    }

    /**
     * Runs on the main looper and either opens the next playlist entry or, once past the last,
     * fires onVideoDecoderFinished. Example: with three files, the end of the third makes the
     * index 3 and the callback fires.
     */
    private void next()
    {
        log("next");
        stop();
        mCurrentPlayListIndex++;
        if (mCurrentPlayListIndex >= mFilePaths.length)
        {
            log("---next---onVideoDecoderFinished mCurrentPlayListIndex = " + mCurrentPlayListIndex + ", mFilePaths.length = " + mFilePaths.length);
            if (mVideoDecoderInterface != null)
            {
                mVideoDecoderInterface.onVideoDecoderFinished();
            }
            return;
        }
        Log.d(TAG, "---next---play next mCurrentPlayListIndex = " + mCurrentPlayListIndex + ", mFilePaths.length = " + mFilePaths.length);
        prepareVideo(mFilePaths[mCurrentPlayListIndex]);
        start();
    }


    /**
     * Read by the worker's loop; set by start(), stop() and nextByHandler().
     */
    boolean isRunning;

    /**
     * Clearing isRunning ends the worker's loop at its next check; then any extractors this object
     * still holds are released, and errors from release are only printed.
     */
    public void stop()
    {
        isRunning = false;

        try
        {
            if (videoExtractor != null)
            {
                videoExtractor.release();
            }
            if (audioExtractor != null)
            {
                audioExtractor.release();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clearing isRunning first makes any repeat call return early before next() runs and ends the
     * worker's loop. next() then runs 500 ms later on the main thread, not on the worker.
     */
    private void nextByHandler()
    {
        if (!isRunning)
        {
            return;
        }
        isRunning = false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                next();
            }
        }, 500);
    }

}
