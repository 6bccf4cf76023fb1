/*
 * Cuts a time window out of one MP4 recording, or joins the tail of one recording to the head of
 * the next, by copying compressed samples with MediaExtractor into a MediaMuxer, and grabs scaled
 * frames from a recording to save as image files. Both muxing paths add every output track before
 * start(), write all video samples first, then audio. When the source lacks a usable audio track,
 * audio buffered by AudioCacheManager for the session can be added as an extra track and re-timed
 * against the first and last video samples written. Frame grabbing walks a millisecond range,
 * scales each frame to a size from a shared static table, and hands it to CompressImageUtils. It
 * then blocks until the compressed file is copied or Base64-encoded to its target path.
 */
package com.ralravex.dashcam.device.carrecorder.utils.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.ralravex.camera.utils.AudioCacheManager;
import com.ralravex.camera.utils.Triple;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.carrecorder.utils.CompressImageUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Handle video file
 * <p>
 * 1. Cut out a new media file by input file and start time, destination file path; <br>
 * 2. Add two video files and get one new media file; <br>
 * 3. Get the specify position's key frame at one media file. <br>
 * </p>
 */
public class DefaultVideoFileHandle implements IVideoFileHandle {
    public static final String TAG = "DefaultVideoFileHandle";

    /**
     * Maps a resolution code to width and height in pixels; static, so every instance shares one
     * table, and getKeyFrames falls back to 1920x1080 for any code not present.
     */
    public static ArrayMap<Byte, Pair<Integer,Integer>> sResolutionMap = new ArrayMap<>();

    /**
     * Fills the shared table on every construction; put replaces an existing key, so building more
     * instances leaves the same four entries.
     */
    public DefaultVideoFileHandle() {
        sResolutionMap.put((byte) 0, new Pair<>(1920,1080));
        sResolutionMap.put((byte) 1, new Pair<>(1280, 720));
        sResolutionMap.put((byte) 2, new Pair<>(640, 360));
        sResolutionMap.put((byte) 3, new Pair<>(320, 180));
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialisation makes that happen once.
     */
    private static class SingleInstanceHolder {
        final private static IVideoFileHandle instance = new DefaultVideoFileHandle();
    }

    public static IVideoFileHandle getInstance() {
        return DefaultVideoFileHandle.SingleInstanceHolder.instance;
    }

    /**
     * Copies from the sync frame at or before startTime (µs) through the first sample past
     * startTime + inputFileDuration into a new MP4 at outputPath, keeping source timestamps.
     * Synchronized, so cuts on one instance run one at a time. Returns true only if every step up
     * to the end of the copy ran without an exception.
     */
    @Override
    public synchronized boolean cutMedia(String inputPath, String outputPath, long startTime,
                                            long inputFileDuration, boolean addAudioCache, long videoSessionId) {
        LoggerUtil.d("0306", TAG, "cutMedia" + " inputPath=" + inputPath + ", outputPath=" + outputPath
                + ", startFileTime=" + startTime + ", duration=" + inputFileDuration);
        boolean result = false;
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        try {
            extractor = new MediaExtractor();

            extractor.setDataSource(inputPath);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int videoTrackIndex = -1;
            int audioTrackIndex = -1;
            int videoSourceIndex = -1;
            int audioSourceIndex = -1;
            // Defaults stand when the file has no track of that kind; 65,536 bytes for audio and
            // 1,554,432 for video.
            int audioMaxBuffer = 64 * 1024;
            int videoMaxBuffer = 1518 * 1024;
            int maxBuffer = videoMaxBuffer;
            // Every track whose MIME starts with audio/ or video/ gets a muxer track; other tracks
            // are skipped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mimeType = trackFormat.getString(MediaFormat.KEY_MIME);

                if (mimeType.startsWith("audio/")) {
                    audioTrackIndex = muxer.addTrack(trackFormat);
                    audioMaxBuffer = trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    audioSourceIndex = i;
                    LoggerUtil.d("0306", TAG, "cutMedia-audioMaxBuffer=" + audioMaxBuffer);
                } else if (mimeType.startsWith("video/")) {
                    videoTrackIndex = muxer.addTrack(trackFormat);
                    videoMaxBuffer = trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    videoSourceIndex = i;
                    LoggerUtil.d("0306", TAG, "cutMedia-videoMaxBuffer=" + videoMaxBuffer);
                }
                // One buffer serves both copy loops, so it is sized to the larger input size; e.g.
                // a lone video track reporting 500,000 gives max(65,536, 500,000) = 500,000.
                maxBuffer = Math.max(audioMaxBuffer, videoMaxBuffer);
            }
            LoggerUtil.d("0306", TAG, "cutMedia sourceVideoTrack=" + videoSourceIndex
                    + ", sourceAudioTrack=" + audioSourceIndex + ", videoTrackIndex=" + videoTrackIndex
                    + ", audioTrackIndex=" + audioTrackIndex);

            boolean hasAudioTrack = audioSourceIndex > -1 && audioTrackIndex > -1;
            // The cache lookup takes milliseconds, e.g. 60,000,000 µs becomes 60,000.
            long durationMs = inputFileDuration / 1000;

            // Must run before muxer.start(), since a MediaMuxer accepts no new tracks once
            // started.
            Triple<Integer, List<Pair<ByteBuffer, MediaCodec.BufferInfo>>, Long> cacheAudioInfo =
                    tryAddCacheAudioTrack(durationMs, addAudioCache, videoSessionId,
                            muxer, hasAudioTrack);

            muxer.start();

            // Selecting only the video track makes readSampleData return video samples alone.
            // Seeking to the previous sync frame means the cut begins on a key frame at or before
            // startTime, so the output can be decoded from its first sample.
            extractor.selectTrack(videoSourceIndex);
            extractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            videoBufferInfo.presentationTimeUs = 0;
            ByteBuffer videoBuffer = ByteBuffer.allocate(maxBuffer);

            long firstVideoFrameTimeUs = -1;
            long lastVideoFrameTimeUs = -1;
            LoggerUtil.d("0306", TAG, "cutMedia-maxBuffer=" + maxBuffer);

            while (true) {
                int sampleSize = extractor.readSampleData(videoBuffer, 0);
                // A negative or zero size marks the end of the selected track.
                if (sampleSize <= 0) {
                    break;
                }

                videoBufferInfo.offset = 0;
                videoBufferInfo.size = sampleSize;
                videoBufferInfo.flags = extractor.getSampleFlags();
                videoBufferInfo.presentationTimeUs = extractor.getSampleTime();

                if (firstVideoFrameTimeUs == -1) {
                    firstVideoFrameTimeUs = videoBufferInfo.presentationTimeUs;
                }
                // The sample that crosses the end bound is written before the check, so the cut
                // holds one frame past it; e.g. startTime 10,000,000 and duration 5,000,000 stop
                // after the first sample above 15,000,000.
                muxer.writeSampleData(videoTrackIndex, videoBuffer, videoBufferInfo);
                lastVideoFrameTimeUs = videoBufferInfo.presentationTimeUs;
                if (lastVideoFrameTimeUs > startTime + inputFileDuration) {
                    break;
                }

                extractor.advance();
            } // end while

            // Unselecting video before selecting audio keeps the audio loop from reading video
            // samples.
            extractor.unselectTrack(videoSourceIndex);
            // Writes cached audio only when tryAddCacheAudioTrack added a track, which happens
            // only without a source audio track.
            tryWriteCacheAudio(firstVideoFrameTimeUs, lastVideoFrameTimeUs, muxer, cacheAudioInfo);

            if (hasAudioTrack) {

                extractor.selectTrack(audioSourceIndex);
                extractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                audioBufferInfo.presentationTimeUs = 0;

                // Reuses the video buffer, already sized for the larger of the two tracks.
                videoBuffer.clear();
                while (true) {
                    int sampleSize = extractor.readSampleData(videoBuffer, 0);
                    if (sampleSize <= 0) {
                        break;
                    }

                    audioBufferInfo.offset = 0;
                    audioBufferInfo.size = sampleSize;
                    audioBufferInfo.flags = extractor.getSampleFlags();
                    audioBufferInfo.presentationTimeUs = extractor.getSampleTime();
                    muxer.writeSampleData(audioTrackIndex, videoBuffer, audioBufferInfo);

                    if (audioBufferInfo.presentationTimeUs > startTime + inputFileDuration) {
                        break;
                    }

                    extractor.advance();
                }
            }
            videoBuffer.clear();

            result = true;
        } catch (Exception e) {
            LoggerUtil.e("0306", TAG, "cutMedia exception = " + Log.getStackTraceString(e));
        } finally {
            // Runs on success and failure, so the muxer is stopped and released and the extractor
            // freed either way.
            release(muxer, extractor);
        }
        return result;
    }

    /**
     * Re-times cached audio so its first entry lands on firstVideoFrameTimeUs, keeping the gaps
     * between entries. Overwrites presentationTimeUs in the cached BufferInfo objects themselves.
     * E.g. base 5,000,000, entry at 5,040,000 and first video frame 3,000,000 give 3,040,000.
     */
    private static void tryWriteCacheAudio(long firstVideoFrameTimeUs,
                                           long lastVideoFrameTimeUs,
                                           MediaMuxer muxer,
                                           Triple<Integer, List<Pair<ByteBuffer, MediaCodec.BufferInfo>>, Long> cacheAudioInfo) {
        // Nothing to do unless a cache track was added and there is at least one cached sample.
        if (cacheAudioInfo == null || cacheAudioInfo.first == null || cacheAudioInfo.first == -1
                || CollectionUtils.isEmpty(cacheAudioInfo.second)) {
            return;
        }
        // The first cached entry is the zero point for all offsets.
        long baseTimestamp = cacheAudioInfo.second.get(0).second.presentationTimeUs;

        LoggerUtil.w("0306", TAG, "write audio from cache, startPresentationTime="
                + firstVideoFrameTimeUs + "us, endPresentationTime=" + lastVideoFrameTimeUs + "us");

        boolean isPrintErrorLog = false;
        List<Pair<ByteBuffer, MediaCodec.BufferInfo>> audioCacheDataList = cacheAudioInfo.second;
        for (int i = 0; i < audioCacheDataList.size(); i++) {
            Pair<ByteBuffer, MediaCodec.BufferInfo> audioCacheInfo = audioCacheDataList.get(i);

            long deltaTime = audioCacheInfo.second.presentationTimeUs - baseTimestamp;
            long presentationTime = deltaTime + firstVideoFrameTimeUs;
            if (presentationTime < 0) {
                //缓存音频里早于第一帧视频的帧，PTS置为0
                presentationTime = 0;
            }

            // 如果音频PTS时间已经超了lastVideoFrameTimeUs 2秒了，就不写入了。
            if ((presentationTime - lastVideoFrameTimeUs) >= 2000000) {
                LoggerUtil.w("0306", TAG, "enough audio cache, size="
                        + audioCacheDataList.size() + ", i=" + i);
                break;
            }

            // Reached only after the 2-second check; e.g. with the last video frame at 20,000,000
            // µs, an entry mapped to 21,990,000 is written and one mapped to 22,000,000 ends the
            // loop.
            audioCacheInfo.second.presentationTimeUs = presentationTime;
            try {
                muxer.writeSampleData(cacheAudioInfo.first, audioCacheInfo.first, audioCacheInfo.second);
            } catch (Exception e) {
                // A failed write skips that sample and the loop goes on; only the first failure is
                // logged, so a run of bad samples gives one log entry.
                if (!isPrintErrorLog) {
                    isPrintErrorLog = true;
                    LoggerUtil.e("0306", TAG, "error presentationTimeUs="
                            + audioCacheInfo.second.presentationTimeUs
                            + ", size=" + audioCacheDataList.size() + ", i=" + i
                            + ", " + LoggerUtil.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Adds a muxer track for cached session audio only when the source has no audio, the cache
     * manager exists and the caller asked for it. It returns the new track index, the cached
     * samples and the manager's third value, or null when no track was added. Must be called
     * before muxer.start().
     */
    private static Triple<Integer, List<Pair<ByteBuffer, MediaCodec.BufferInfo>>, Long> tryAddCacheAudioTrack(long startPresentationTime, boolean addAudioCache, long videoSessionId, MediaMuxer muxer, boolean hasAudioTrack) {
        int cacheAudioTrackIndex = -1;
        List<Pair<ByteBuffer, MediaCodec.BufferInfo>> cacheAudioDataList = null;
        Long firstInputFrameTimeUs = null;

        if (!hasAudioTrack && AudioCacheManager.isInstantiated() && addAudioCache) {
            Triple<MediaFormat, List<Pair<ByteBuffer, MediaCodec.BufferInfo>>, Long> data =
                    AudioCacheManager.getInstance().getData(videoSessionId, startPresentationTime);
            // A missing format or empty sample list adds no track, and the method then returns
            // null.
            if (data != null && data.first != null && data.second != null && !data.second.isEmpty()) {
                cacheAudioTrackIndex = muxer.addTrack(data.first);
                cacheAudioDataList = data.second;
                firstInputFrameTimeUs = data.third;
            }
        }
        if (cacheAudioTrackIndex == -1) {
            return null;
        } else {
            return new Triple<>(cacheAudioTrackIndex, cacheAudioDataList, firstInputFrameTimeUs);
        }
    }

    /**
     * Writes video of file 1 from the sync frame closest to inputPath1StartTimeUs to its end, then
     * video of file 2 from its start through the first sample past inputPath2EndTimeUs, shifted to
     * follow file 1. Audio follows the same pattern. All muxer tracks take their formats from file
     * 1 alone, so file 2's samples go into those tracks.
     */
    @Override
    public synchronized boolean appendVideoByTime(
            String inputPath1, long inputPath1StartTimeUs,
            String inputPath2, long inputPath2EndTimeUs, String output,
            long videoSessionTime, boolean isAddAudioCache, long videoSessionId) {
        MediaMuxer mMuxer = null;
        MediaExtractor mExtractor1 = null;
        MediaExtractor mExtractor2 = null;
        try {
            mMuxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            mExtractor1 = new MediaExtractor();
            mExtractor1.setDataSource(inputPath1);

            mExtractor2 = new MediaExtractor();
            mExtractor2.setDataSource(inputPath2);

            int videoTrackIndex = -1;
            int audioTrackIndex = -1;
            int videoSourceIndex = -1;
            int audioSourceIndex = -1;

            int audioMaxBuffer = 64 * 1024; //64K byte
            int videoMaxBuffer = 1518 * 1024; //1518K byte
            int maxBuffer = videoMaxBuffer;
            for (int i = 0; i < mExtractor1.getTrackCount(); i++) {
                MediaFormat trackFormat = mExtractor1.getTrackFormat(i);
                String mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
                trackFormat.getLong(MediaFormat.KEY_DURATION);
                if (mimeType.startsWith("video/")) {
                    videoSourceIndex = i;
                    videoTrackIndex = mMuxer.addTrack(trackFormat);
                    videoMaxBuffer = trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    LoggerUtil.d("0306", TAG, "appendVideoByTime-videoMaxBuffer=" + videoMaxBuffer);
                } else if (mimeType.startsWith("audio/")) {
                    audioSourceIndex = i;
                    audioTrackIndex = mMuxer.addTrack(trackFormat);
                    audioMaxBuffer = trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    LoggerUtil.d("0306", TAG, "appendVideoByTime-audioMaxBuffer=" + audioMaxBuffer);
                }
                maxBuffer = Math.max(audioMaxBuffer, videoMaxBuffer);
            }

            // Only records which tracks of file 2 hold video and audio; no muxer tracks are added
            // for it.
            int videoSourceIndex2 = -1;
            int audioSourceIndex2 = -1;
            for (int i = 0; i < mExtractor2.getTrackCount(); i++) {
                MediaFormat trackFormat = mExtractor2.getTrackFormat(i);

                String mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mimeType.startsWith("video/")) {
                    videoSourceIndex2 = i;
                } else if (mimeType.startsWith("audio/")) {
                    audioSourceIndex2 = i;
                }
            }

            long lastPresentationTime = -1;
            boolean hasAudio1 = (audioSourceIndex > -1);
            boolean hasAudio2 = (audioSourceIndex2 > -1);

            // The cache track is tried whenever either file lacks audio; videoSessionTime is
            // passed as the lookup time.
            Triple<Integer, List<Pair<ByteBuffer, MediaCodec.BufferInfo>>, Long> cacheAudioInfo =
                    tryAddCacheAudioTrack(videoSessionTime, isAddAudioCache, videoSessionId,
                            mMuxer, hasAudio1 && hasAudio2);

            mMuxer.start();

            // Copy video 1
            mExtractor1.selectTrack(videoSourceIndex);
            // Unlike cutMedia, this picks the nearest sync frame on either side, so the first
            // written frame may fall after the requested start.
            mExtractor1.seekTo(inputPath1StartTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            videoBufferInfo.presentationTimeUs = 0;

            ByteBuffer videoBuffer = ByteBuffer.allocate(maxBuffer);

            long firstVideoFrameTimeUs = -1;
            LoggerUtil.d("0306", TAG, "appendVideoByTime-maxBuffer=" + maxBuffer
                    + ", inputPath1=" + inputPath1 + ", inputPath1StartTimeUs=" + inputPath1StartTimeUs
                    + ", inputPath2=" + inputPath2 + ", inputPath2EndTimeUs=" + inputPath2EndTimeUs
                    + ", output=" + output);

            videoBuffer.clear();
            long videoTrackEndPresentationTimeUs = 0;
            long videoTrack1EndTime = 0;
            while (true) {
                int sampleSize = mExtractor1.readSampleData(videoBuffer, 0);
                if (sampleSize <= 0) {
                    break;
                } //if end

                videoBufferInfo.offset = 0;
                videoBufferInfo.size = sampleSize;
                videoBufferInfo.flags = mExtractor1.getSampleFlags();
                videoBufferInfo.presentationTimeUs = mExtractor1.getSampleTime();

                if (firstVideoFrameTimeUs == -1) {
                    firstVideoFrameTimeUs = videoBufferInfo.presentationTimeUs;
                }
                // Estimates where file 1's video ends as the last timestamp plus the last frame
                // gap; e.g. frames at 0, 33,333 and 66,666 give 66,666 + 33,333 = 99,999. With one
                // frame the end is its own timestamp.
                videoTrack1EndTime = videoBufferInfo.presentationTimeUs + (lastPresentationTime < 0 ? 0
                        : videoBufferInfo.presentationTimeUs - lastPresentationTime);
                mMuxer.writeSampleData(videoTrackIndex, videoBuffer, videoBufferInfo);
                lastPresentationTime = videoBufferInfo.presentationTimeUs;
                mExtractor1.advance();
            }
            mExtractor1.unselectTrack(videoSourceIndex);

            // This estimate is the offset added to every video timestamp from file 2.
            videoTrackEndPresentationTimeUs = videoTrack1EndTime;
            //----- audio for video1---later write video2
            long audioTrackEndPresentationTimeUs = 0;
            // File 1's audio is written whenever it has audio, even if file 2 has none; its
            // estimated end offsets file 2's audio.
            if (hasAudio1) {
                mExtractor1.selectTrack(audioSourceIndex);
                mExtractor1.seekTo(inputPath1StartTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                long lastAudioSampleTimeUs = -1;
                audioBufferInfo.presentationTimeUs = 0;
                videoBuffer.clear();
                while (true) {
                    int sampleSize = mExtractor1.readSampleData(videoBuffer, 0);
                    if (sampleSize <= 0) {
                        break;
                    }

                    audioBufferInfo.offset = 0;
                    audioBufferInfo.size = sampleSize;
                    audioBufferInfo.flags = mExtractor1.getSampleFlags();
                    audioBufferInfo.presentationTimeUs = mExtractor1.getSampleTime();

                    audioTrackEndPresentationTimeUs = audioBufferInfo.presentationTimeUs + (lastAudioSampleTimeUs < 0 ? 0
                            : audioBufferInfo.presentationTimeUs - lastAudioSampleTimeUs);
                    lastAudioSampleTimeUs = audioBufferInfo.presentationTimeUs;
                    mMuxer.writeSampleData(audioTrackIndex, videoBuffer, audioBufferInfo);
                    mExtractor1.advance();
                } //while audio buffer1 end
            } //if hasAudio1 end
            // File 2 is read from its first sample, with no seek.
            mExtractor2.selectTrack(videoSourceIndex2);
            MediaCodec.BufferInfo videoBufferInfo2 = new MediaCodec.BufferInfo();
            videoBufferInfo2.presentationTimeUs = 0;

            videoBuffer.clear();
            while (true) {
                int sampleSize = mExtractor2.readSampleData(videoBuffer, 0);
                if (sampleSize <= 0) {
                    break;
                } //if end

                videoBufferInfo2.offset = 0;
                videoBufferInfo2.size = sampleSize;
                videoBufferInfo2.flags = mExtractor2.getSampleFlags();
                videoBufferInfo2.presentationTimeUs = mExtractor2.getSampleTime();
                // Shifts file 2 onto the end of file 1; e.g. end estimate 59,966,000 and a sample
                // at 1,000,000 give 60,966,000. File 1's timestamps were not rebased, so the
                // output starts near the source start time rather than zero.
                videoBufferInfo2.presentationTimeUs =
                        videoBufferInfo2.presentationTimeUs + videoTrackEndPresentationTimeUs;
                // The end bound is checked against file 2's own unshifted timestamp.
                long presentationTimeUs2 = mExtractor2.getSampleTime();
                mMuxer.writeSampleData(videoTrackIndex, videoBuffer, videoBufferInfo2);
                // Holds the shifted time of the last written video sample, the upper limit for
                // cached audio.
                lastPresentationTime = videoBufferInfo2.presentationTimeUs;
                if (presentationTimeUs2 > inputPath2EndTimeUs) {
                    break;
                }
                mExtractor2.advance();
            }

            // Cached audio spans from file 1's first frame to file 2's last shifted frame.
            tryWriteCacheAudio(firstVideoFrameTimeUs, lastPresentationTime, mMuxer, cacheAudioInfo);

            mExtractor2.unselectTrack(videoSourceIndex2);

            //----- audio for video2---
            if (hasAudio1 && hasAudio2) {
                mExtractor2.selectTrack(audioSourceIndex2);
                MediaCodec.BufferInfo audioBufferInfo2 = new MediaCodec.BufferInfo();
                audioBufferInfo2.presentationTimeUs = 0;

                videoBuffer.clear();
                while (true) {
                    int sampleSize = mExtractor2.readSampleData(videoBuffer, 0);
                    if (sampleSize <= 0) {
                        break;
                    }

                    audioBufferInfo2.offset = 0;
                    audioBufferInfo2.size = sampleSize;
                    audioBufferInfo2.flags = mExtractor2.getSampleFlags();
                    audioBufferInfo2.presentationTimeUs = mExtractor2.getSampleTime();
                    audioBufferInfo2.presentationTimeUs =
                            audioBufferInfo2.presentationTimeUs + audioTrackEndPresentationTimeUs;
                    long presentationTimeUs2 = mExtractor2.getSampleTime();
                    mMuxer.writeSampleData(audioTrackIndex, videoBuffer, audioBufferInfo2);
                    if (presentationTimeUs2 > inputPath2EndTimeUs) {
                        break;
                    }
                    mExtractor2.advance();
                } //while audio buffer2 end 2
            } //if hasAudio2 end
            videoBuffer.clear();

            // On success resources are freed here; release() runs only from the exception path.
            mExtractor1.release();
            mExtractor2.release();
            mMuxer.stop();
            mMuxer.release();

            return true;
        } catch (Exception e) {
            LoggerUtil.d("0306", TAG, "GenEventVideoTask -- appendVideoByTime"
                    + " - exception = " + LoggerUtil.getStackTraceString(e));
            // A failure at any step releases whatever was created and reports false.
            release(mMuxer, mExtractor1, mExtractor2);
            return false;
        }
    }

    /**
     * Releases the extractors, then stops and releases the muxer; failures are only printed.
     */
    private static void release(MediaMuxer muxer, MediaExtractor... extractors) {
        try {
            for (MediaExtractor extractor : extractors) {
                if (extractor != null) {
                    extractor.release();
                }
            }
            if (muxer != null) {
                // Stop is wrapped on its own so release() still runs when stop throws, for example
                // on a muxer that never started.
                try {
                    muxer.stop();
                } catch (Exception stopException) {
                    stopException.printStackTrace();
                }
                muxer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the longest track duration in milliseconds, e.g. video 60,033,000 µs and audio
     * 60,010,000 µs give 60,033. Returns 0 when the file has no tracks or any step throws.
     */
    @Override
    public long getMediaDuration(String docVideoPath) {
        long durationUs = 0;

        MediaExtractor mediaExtractor = null;
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(docVideoPath);
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
                long curDuration = trackFormat.getLong(MediaFormat.KEY_DURATION);
                if (curDuration > durationUs) {
                    durationUs = curDuration;
                }
            }
            mediaExtractor.release();
            return durationUs / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
            return 0;
        }
    }

    /**
     * Get the key frame at the given time
     *
     * @param inputPath      Media file path(with camera source info)
     * @param time           Time offset of the frame, unit mil-second.
     * @param resolution     Picture resolution.
     * @param pictureQuality Picture quality.
     */
    @Override
    public String getKeyFrameAtTime(String inputPath, int time, byte resolution, byte pictureQuality) {
        // Duration in milliseconds, narrowed to int for the frame range.
        int duration = (int) getMediaDuration(inputPath);
        // An interval of 0 makes getKeyFrames grab a single frame at time.
        List<String> keyFrameList = getKeyFrames(inputPath, duration, 0, time, resolution, pictureQuality);
        if (keyFrameList != null && keyFrameList.size() > 0) {
            return keyFrameList.get(0);
        } else {
            return "";
        }
    }

    @Override
    public List<String> getKeyFrames(String inputPath, int duration, int keyFrameInterval, int startTimeOffset,
                                     byte resolution, byte quality) {

        // The full-range form: ends at the file duration, channel 0, and keeps the compressed
        // image bytes as they are.
        return this.getKeyFrames(inputPath, duration, keyFrameInterval, startTimeOffset, duration, resolution, quality,
                0, true);
    }

    /**
     * Grabs frames from startTimeOffset to min(duration, endTimeOffset) in steps of
     * keyFrameInterval, all in milliseconds, saving each through saveBitmapFile. Returns the paths
     * of files that exist afterwards, or null if any step throws.
     */
    @Override
    public List<String> getKeyFrames(String inputPath, int duration, int keyFrameInterval, int startTimeOffset,
                                     int endTimeOffset, byte resolution, byte quality, int channel, boolean keepOrigin) {
        Pair<Integer, Integer> resolutionWH = sResolutionMap.get(resolution);
        if (resolutionWH == null) {
            resolutionWH = new Pair<>(1920, 1080);
        }
        Log.d("TakeVideoPictureTask", "getKeyFrames000 - inputPath = " + inputPath + ", resolution = " + resolution +
                ", <" + resolutionWH.first + "," + resolutionWH.second + ">");

        MediaMetadataRetriever retriever = null;
        try {
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputPath);

                long currentFrameTime = startTimeOffset;
                long step = keyFrameInterval;

                long max = Math.min(duration, endTimeOffset);
                if (currentFrameTime > max) {
                    Log.d("TakeVideoPictureTask", "getKeyFrames001 currentFrameTime = " + currentFrameTime
                            + ", endTimeOffset = " + max);
                    // A start less than one second past the end is pulled back to the end; e.g.
                    // end 59,800 with start 60,000 is moved to 59,800, while start 61,000 leaves
                    // the loop unrun and returns an empty list.
                    if (currentFrameTime - max < 1000) {
                        currentFrameTime = max;
                    }
                }

                List<String> keyFrameFileNameList = new ArrayList<>();
                while (currentFrameTime <= max) {
                    Log.d("TakeVideoPictureTask", "getKeyFrames111 - time = " + currentFrameTime);
                    long timeStamp = currentFrameTime;

                    String picFileName = MediaFileNameUtils.calculationPictureName(inputPath, timeStamp, true);
                    // The file name encodes the camera source; one is subtracted before it is
                    // passed to the compressor.
                    int cameraSource = MediaFileNameUtils.getCameraSource(picFileName) - 1;
                    // For a nonzero channel, the two characters eight and seven from the end are
                    // replaced with the channel as two upper-case hex digits, e.g. channel 10
                    // gives 0A. The .base64 suffix is added only in this branch, so channel 0
                    // never gets it.
                    if (!TextUtils.isEmpty(picFileName) && channel != 0) {
                        picFileName = picFileName.substring(0, picFileName.length() - 8)
                                + NumberUtils.strWithPrefixZero(
                                Integer.toHexString(channel), 2).toUpperCase()
                                + picFileName.substring(picFileName.length() - 6);
                        if (!keepOrigin) {
                            picFileName = picFileName + ".base64";
                        }
                    }
                    Log.d("TakeVideoPictureTask", "getKeyFrames222 ");
                    // The retriever takes microseconds, hence the factor of 1000;
                    // OPTION_CLOSEST_SYNC returns the key frame nearest the time.
                    Bitmap bitmap = retriever.getScaledFrameAtTime(
                            timeStamp * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            resolutionWH.first, resolutionWH.second);
                    Log.d("TakeVideoPictureTask", "getKeyFrames333 ");

                    if (bitmap == null) {
                        Log.d("TakeVideoPictureTask", "getKeyFrames333 --no bitmap, get again! ");
                        // Retries one second away, moving forward near the start so the time stays
                        // positive: 500 becomes 1,500 and 30,000 becomes 29,000.
                        final long timeStampChange = timeStamp < 2000 ? timeStamp + 1000 : timeStamp - 1000;
                        bitmap = retriever.getScaledFrameAtTime(
                                timeStampChange * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                resolutionWH.first, resolutionWH.second);
                    }
                    if (bitmap != null) {
                        saveBitmapFile(bitmap, picFileName, cameraSource, resolution, quality, keepOrigin);
                        // The path is listed only if saving actually produced the file.
                        if (new File(picFileName).exists()) {
                            keyFrameFileNameList.add(picFileName);
                        }
                        Log.d("TakeVideoPictureTask", "getKeyFrames444 ");
                    }

                    // A non-positive interval yields one frame; otherwise e.g. start 0, interval
                    // 5,000 and end 12,000 visit 0, 5,000 and 10,000.
                    if (step <= 0) {
                        break;
                    } else {
                        currentFrameTime = currentFrameTime + step;
                    }
                }
                return keyFrameFileNameList;
            } finally {
                // The retriever is released on every path, including a return from the loop or an
                // exception.
                if (retriever != null) {
                    retriever.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compresses the bitmap through CompressImageUtils, then copies or Base64-encodes the result
     * to outputPath and deletes the temporary file. Blocks with no timeout until the compressor's
     * callback counts the latch down, so a callback that never fires leaves the caller waiting.
     */
    public synchronized void saveBitmapFile(Bitmap bitmap, final String outputPath, int cameraSource,
                                            byte resolution, byte quality, boolean keepOrigin) {
        if (bitmap == null) {
            Log.d(TAG, "saveBitmapFile failed, bitmap is null.");
            return;
        }
        Log.d(TAG, "---saveBitmapFile----1 " + outputPath);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        CompressImageUtils.compress(bitmap, cameraSource, resolution, quality, file -> {
            if (file != null && file.exists()) {
                savePicFile(file, outputPath, keepOrigin);
                file.delete();
                Log.d(TAG, "---saveBitmapFile----2 ");
            }
            // Counted down even when no file was produced, so the waiting thread is always
            // released once the callback runs.
            countDownLatch.countDown();
        });

        Log.d(TAG, "---saveBitmapFile----3 ");
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "---saveBitmapFile----4 ");
    }

    /**
     * Same as saveBitmapFile but starts from an image file and runs compression on an IO thread
     * through RxUtil. Waits at most 10 seconds and returns then whether or not the output was
     * written.
     */
    @Override
    public synchronized void savePicFile(File file, final String outputPath, int cameraSource, byte resolution,
                                         byte quality, boolean keepOrigin) {
        Log.d(TAG, "---savePicFile----1 " + outputPath);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        RxUtil.runOnIo(observer -> {
            CompressImageUtils.compress(file, cameraSource, resolution, quality, temp -> {
                if (temp != null && temp.exists()) {
                    savePicFile(temp, outputPath, keepOrigin);
                    temp.delete();
                    Log.d(TAG, "---savePicFile----2 ");
                }
                countDownLatch.countDown();
            });

        });

        Log.d(TAG, "---savePicFile----3 ");
        try {
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "---savePicFile----4 ");
    }

    /**
     * With keepOrigin the image bytes are copied as they are; otherwise the output holds the whole
     * image as one Base64 text line.
     */
    @Override
    public void savePicFile(File picFile, String outputPath, boolean keepOrigin) {
        if (keepOrigin) {
            FileUtils.copy(picFile.getAbsolutePath(), outputPath);
        } else {

            File filePic = new File(outputPath);
            FileOutputStream fosBase64 = null;
            try {
                fosBase64 = new FileOutputStream(filePic);
                imageToBase64(picFile.getAbsolutePath(), fosBase64);
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A read or write failure removes the partly written output; a failure to open it
                // leaves no file to remove.
                filePic.delete();
            } finally {
                if (fosBase64 != null) {
                    try {
                        fosBase64.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads the whole image in one read sized by available(), encodes it with NO_WRAP so the text
     * has no line breaks, then writes it and closes the given stream.
     */
    private static void imageToBase64(String imgPath, OutputStream fos) throws IOException {
        InputStream in = null;
        byte[] data = null;
        // read file data
        try {
            in = new FileInputStream(imgPath);
            data = new byte[in.available()];
            in.read(data);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // encode the image data to Base64
        String img = Base64.encodeToString(data, Base64.NO_WRAP);
        // 3.write to stream
        fos.write(img.getBytes());
        // Flushes and closes the caller's stream, so nothing more can be written to it after this
        // returns.
        fos.flush();
        fos.close();
    }

}
