/*
 * Writes encoded H.264 video and, when the encoder parameters ask for AAC, AAC audio into MP4
 * files through a MediaMuxer. Each track's listener caches copies of samples until its track is
 * added and the muxer has started, then flushes the cache in order before writing live samples. In
 * repeat mode, a video key frame that arrives after the duration has elapsed starts a file
 * rotation, driven by restartStatus. When audio is present, the rotation waits until an audio
 * sample has also arrived. In single-file mode, the finish callback fires instead. The muxer is
 * released for good once every track's onRelease has been called.
 */
package com.ralravex.camera.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;
import androidx.core.util.Supplier;

import com.ralravex.camera.encoder.BaseEncoder;
import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.utils.AudioCacheManager;
import com.ralravex.camera.utils.ErrorStateManager;
import com.ralravex.camera.utils.Utils;
import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.SlowLogControl;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MuxerMP4Encoder {
    /**
     * Log tag; the camera id and encoder parameters are appended in the constructor.
     */
    private String TAG = "Muxer";
    private final String cameraId;

    /**
     * Written and read from both encoder listeners, so it is volatile; synchronized methods guard
     * its use.
     */
    private volatile MediaMuxer muxer;
    /**
     * Set by createMuxer and handed to fileCompletedListener on release; addTrack clears it when
     * the file is discarded.
     */
    private volatile File currentFile;
    /**
     * Track index of the current muxer, or INVALID_INDEX while the track is not yet added or after
     * addTrack failed; the onData branches hinge on it.
     */
    private volatile int h264Index = INVALID_INDEX;
    private volatile int aacIndex = INVALID_INDEX;
    /**
     * True only between muxer.start and releaseMuxer; writeSampleData drops samples while it is
     * false.
     */
    private final AtomicBoolean muxerStarted = new AtomicBoolean(false);
    /**
     * Counts successful track additions toward MAX_TRACK in tryStartMuxer; addTrack resets it to 0
     * on failure.
     */
    private final AtomicInteger startMuxer = new AtomicInteger(0);
    /**
     * Counts listener onRelease calls; when it reaches MAX_TRACK the muxer is released for the
     * last time.
     */
    private final AtomicInteger releaseMuxer = new AtomicInteger(0);
    /**
     * Number of tracks: 2 with AAC, 1 without. It is the target for both counters above.
     */
    private final byte MAX_TRACK;
    private final int durationMs;
    private final boolean repeat;
    private final SimpleDateFormat fileNameFormat;
    private final File parentFile;
    private final String fileName;
    /**
     * Copies of video samples waiting for a started muxer or for a file rotation; the first entry
     * also sets the next file's start time.
     */
    @NonNull
    private final ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>> h264BufferList = new ArrayList<>();
    /**
     * Copies of audio samples waiting for the audio track or for a file rotation to finish.
     */
    @NonNull
    private final ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>> aacBufferList = new ArrayList<>();
    private static final byte INVALID_INDEX = -1;
    /**
     * NORMAL writes samples; WAITING_AAC_READY means a rotating key frame is cached and an audio
     * sample is awaited; AAC_READY means the next qualifying video sample recreates the file.
     * startMuxer returns the state to NORMAL.
     */
    private static final int RESTART_STATUS_NORMAL = 0;
    private static final int RESTART_STATUS_WAITING_AAC_READY = 1;
    private static final int RESTART_STATUS_AAC_READY = 2;
    private final AtomicInteger restartStatus = new AtomicInteger(RESTART_STATUS_NORMAL);
    /**
     * Presentation time in microseconds of the first sample in the current file; -1 until the
     * first live video write.
     */
    private volatile long startTime = -1;
    /**
     * Time of the last video sample actually written to the muxer; it is used for the early
     * rotation test.
     */
    private long lastPresentationTimeUs = -1;
    /**
     * Makes filterBuffer drop every sample while forceRelease runs.
     */
    private volatile boolean forceRelease = false;
    /**
     * Once set by tryReleaseMuxer, createMuxer refuses to open new files.
     */
    private volatile boolean released = false;
    private final Consumer<File> fileCompletedListener;
    /**
     * Elapsed-realtime mark refreshed when a file is created and when one is completed.
     */
    private volatile long lastFileCompletedTime = SystemClock.elapsedRealtime();
    /**
     * Suppresses repeated logs while file creation keeps failing; lastAddTrackError does the same
     * for addTrack.
     */
    private boolean lastCreateFileError = false;
    private boolean lastAddTrackError = false;

    /**
     * 初始化
     *
     * @param durationMs                   时长
     * @param repeat                       是否重复创建文件
     * @param encoderParams                编码参数，aac决定是否混流aac音频
     * @param fileCompletedListener        文件完成回调监听，必须，内部是否也会循环启动无限次？
     * @param finish                       非重复模式下时长到达时回调，非重复模式必须设置
     */
    public MuxerMP4Encoder(@NonNull String cameraId, @NonNull File parentFile,
                           @Nullable SimpleDateFormat fileNameFormat,
                           @Nullable String fileName, int durationMs, boolean repeat,
                           EncoderParams encoderParams,
                           @NonNull Consumer<File> fileCompletedListener, Consumer<Void> finish) {
        // The duration must exceed one second. Repeat mode needs a date format for naming files;
        // single-file mode needs a fixed name and a finish callback, because nothing else ends
        // that recording.
        if(durationMs <= 1000) {
            throw new InvalidParameterException("duration=" + durationMs + " <= 1000");
        }

        if(TextUtils.isEmpty(fileName) && fileNameFormat == null) {
            throw new InvalidParameterException("fileName and fileNameFormat is null");
        }

        if(repeat && fileNameFormat == null) {
            throw new InvalidParameterException("fileNameFormat is null");
        }

        if(!repeat && TextUtils.isEmpty(fileName)) {
            throw new InvalidParameterException("fileName is null");
        }

        if(!repeat && finish == null) {
            throw new InvalidParameterException("非重复模式必须手动停止");
        }

        TAG += Utils.getCameraIdForLog(cameraId) + encoderParams;

        this.cameraId = cameraId;
        // For example, 60000 ms becomes 60000000 us; presentation times are compared against this.
        long durationUs = durationMs * 1000L;
        this.durationMs = durationMs;
        this.repeat = repeat;
        this.fileNameFormat = fileNameFormat;
        this.parentFile = parentFile;
        this.fileName = fileName;
        this.fileCompletedListener = fileCompletedListener;

        // The video listener drives creation, start and rotation of each file; the audio listener
        // only joins the muxer the video side created.
        this.h264Listener = new BaseEncoder.OnDataListener() {
            final String TAG = MuxerMP4Encoder.this.TAG + " h264 ";
            final int hashCode = hashCode();

            @Override
            public void onStart() {
                // Starts the audio cache with the supplied count when a supplier returns a
                // positive number; otherwise it stops the cache.
                Supplier<Integer> cacheSupplier = AudioCacheManager.getCacheSupplier();
                if(cacheSupplier != null) {
                    Integer num = cacheSupplier.get();
                    if(num != null && num > 0) {
                        AudioCacheManager.getInstance().start(num);
                        return;
                    }
                }
                AudioCacheManager.stop();
            }

            @WorkerThread
            @Override
            public void onData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
                // Returns early for empty, codec-config, end-of-stream or zero-time buffers, and
                // for every buffer during forceRelease.
                if(BufferUtils.filterBuffer(bufferInfo, TAG, forceRelease)) {
                    return;
                }

                // There is no video track yet, so the sample is cached first. The muxer is created
                // with the earliest cached time, so the file name reflects the oldest pending
                // frame.
                if(h264Index == INVALID_INDEX) {
                    // 等待addTrack
                    if(!lastCreateFileError) {
                        LoggerUtil.i("0C", TAG, "onData: addTrack");
                    }
                    BufferUtils.addToBufferList(h264BufferList, buffer, bufferInfo, TAG);
                    Boolean result = createMuxer(getStartTime(bufferInfo));
                    // Null means the encoder has been released for good, so the sample stays
                    // cached and no track is added.
                    if(result == null) {
                        return;
                    }
                    // On failure addTrack discards the file and resets both indices, so the next
                    // video sample retries from this branch.
                    h264Index = addTrack(this);
                    if(h264Index != INVALID_INDEX) {
                        tryStartMuxer();
                    }
                } else if(!muxerStarted.get()) {
                    // 两秒输出一次
                    if(SlowLogControl.isLog(hashCode, 2000)) {
                        LoggerUtil.w("0C", TAG, "onData: not ready");
                    }
                    BufferUtils.addToBufferList(h264BufferList, buffer, bufferInfo, TAG);
                } else {
                    // This is an exact equality test, so a key frame that carries any other flag
                    // bit is not treated as a key frame here.
                    boolean isKeyFrame = bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME;

                    // With a 60 s duration, a key frame rotates once the last written frame is at
                    // least 59.5 s past startTime. Any frame rotates once its own time is at least
                    // 60 s past startTime.
                    if (startTime > 0 && (isKeyFrame && lastPresentationTimeUs - startTime >= durationUs - 500000
                            || bufferInfo.presentationTimeUs - startTime >= durationUs)) {
                        LoggerUtil.e("0C", TAG, "isKeyFrame=" + isKeyFrame
                                + ",1=" + (lastPresentationTimeUs - startTime >= durationUs - 500000)
                                + ",2=" + (bufferInfo.presentationTimeUs - startTime >= durationUs));
                        // 直接判定录像结束
                        if (!repeat) {
                            // In single-file mode the sample that reaches the limit is not
                            // written; the caller is expected to stop the recording.
                            finish.accept(null);
                            return;
                        }

                        // aac已就绪
                        if (restartStatus.get() == RESTART_STATUS_AAC_READY) {
                            LoggerUtil.i("0C", TAG, "onData: aac ready, recreate file.");
                            // Takes the cached rotating key frame's time, since the video cache is
                            // non-empty here. restartMuxer opens the new file, and the cache is
                            // flushed into it on the next live video sample.
                            long nextStartTime = getStartTime(bufferInfo);
                            restartMuxer(nextStartTime);
                            startTime = nextStartTime;
                            // 当前帧也要存起来
                            BufferUtils.addToBufferList(h264BufferList, buffer, bufferInfo, TAG);
                            return;
                        } else {
                            // 当前模式等待混流完成
                            if (restartStatus.get() == RESTART_STATUS_NORMAL && isKeyFrame) {
                                // The key frame that crossed the limit is kept for the next file.
                                // Without audio there is nothing to wait for, so the state goes
                                // straight to AAC_READY.
                                BufferUtils.addToBufferList(h264BufferList, buffer, bufferInfo, TAG);
                                restartStatus.set(encoderParams.aac ? RESTART_STATUS_WAITING_AAC_READY : RESTART_STATUS_AAC_READY);
                                LoggerUtil.w("0C", TAG, "onData: key frame, start recreate file");
                                return;
                            } else if (restartStatus.get() == RESTART_STATUS_WAITING_AAC_READY) {
                                BufferUtils.addToBufferList(h264BufferList, buffer, bufferInfo, TAG);
                                LoggerUtil.i("0C", TAG, "onData: waiting aac ready");
                                return;
                            } else {
                                // A non-key frame past the limit in NORMAL state still goes into
                                // the current file, so each new file starts at a key frame.
                                LoggerUtil.w("0C", TAG, "onData: cur file frame");
                            }
                        }
                    }

                    // Here the state is AAC_READY but the rotation test did not pass, so the
                    // sample is cached and waits for a later sample to meet the test.
                    if(restartStatus.get() != RESTART_STATUS_NORMAL) {
                        // 当前仍在处理刷新文件的工作
                        BufferUtils.addToBufferList(h264BufferList, buffer, bufferInfo, TAG);
                        LoggerUtil.e("0C", TAG, "onData: status=" + restartStatus.get());
                    } else {
                        // The start time is taken lazily on the first live write, from the
                        // earliest cached sample if any exist.
                        if(startTime < 0) {
                            startTime = getStartTime(bufferInfo);
                        }
                        // 混流h264数据集
                        BufferUtils.addBufferListToMuxer(MuxerMP4Encoder.this,
                                h264BufferList, h264Index, TAG);
                        // Cached samples are written first so that timestamps stay in order.
                        writeSampleData(h264Index, buffer, bufferInfo);
                    }
                }
            }

            @WorkerThread
            @Override
            public void onRelease() {
                LoggerUtil.i("0C", TAG, "onRelease");

                // Each listener's onRelease counts once toward MAX_TRACK; the muxer is released
                // only when all have been counted.
                AudioCacheManager.stop();
                tryReleaseMuxer();
            }
        };

        // The audio listener is only built when AAC muxing is requested.
        if (encoderParams.aac) {
            this.MAX_TRACK = 2;
            this.aacListener = new BaseEncoder.OnDataListener() {
                final String TAG = MuxerMP4Encoder.this.TAG + " aac ";
                final int hashCode = hashCode();

                @WorkerThread
                @Override
                public void onData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
                    if(BufferUtils.filterBuffer(bufferInfo, TAG, forceRelease)) {
                        return;
                    }

                    // The audio track can only be added after the video side has created the
                    // muxer; until then samples are only cached.
                    if(aacIndex == INVALID_INDEX) {
                        // 等待addTrack
                        BufferUtils.addToBufferList(aacBufferList, buffer, bufferInfo, TAG);
                        // muxer不为null了才能addTrack
                        if(muxer != null) {
                            // The audio index is reset along with the video index when addTrack
                            // fails, so audio retries against the next muxer.
                            LoggerUtil.i("0C", TAG, "onData: addTrack");
                            aacIndex = addTrack(this);
                            if(aacIndex != INVALID_INDEX) {
                                tryStartMuxer();
                            }
                        }
                    } else if(!muxerStarted.get()) {
                        // 两秒输出一次
                        if(SlowLogControl.isLog(hashCode, 2000)) {
                            LoggerUtil.i("0C", TAG, "onData: not ready");
                        }
                        BufferUtils.addToBufferList(aacBufferList, buffer, bufferInfo, TAG);
                    } else {
                        // 收到aac数据，标记就绪
                        if(restartStatus.get() == RESTART_STATUS_WAITING_AAC_READY) {
                            // The first audio sample after a video key frame crossed the limit
                            // allows the rotation to proceed. The sample is cached so it lands in
                            // the new file.
                            LoggerUtil.w("0C", TAG, "onData: aac ready");
                            restartStatus.set(RESTART_STATUS_AAC_READY);
                            BufferUtils.addToBufferList(aacBufferList, buffer, bufferInfo, TAG);
                        } else if(restartStatus.get() == RESTART_STATUS_AAC_READY) {
                            // 等待视频h264那边复合条件后重新创建
                            BufferUtils.addToBufferList(aacBufferList, buffer, bufferInfo, TAG);

                            // Audio keeps caching until the video side creates the new file and
                            // startMuxer resets the state.
                            if(SlowLogControl.isLog(hashCode, 2000)) {
                                LoggerUtil.i("0C", TAG, "onData: waiting create new file");
                            }
                        } else {
                            // 混流aac数据集
                            BufferUtils.addBufferListToMuxer(MuxerMP4Encoder.this,
                                    aacBufferList, aacIndex, TAG);
                            // Flush pending audio before the live sample so the track stays in
                            // time order.
                            writeSampleData(aacIndex, buffer, bufferInfo);
                        }
                    }
                }

                @Override
                public void onRelease() {
                    LoggerUtil.i("0C", TAG, "onRelease");

                    // Counts toward MAX_TRACK; without audio the video onRelease alone completes
                    // the release.
                    tryReleaseMuxer();
                }
            };
        } else {
            this.MAX_TRACK = 1;
            this.aacListener = null;
        }

        // Registers with the per-camera error manager; tryReleaseMuxer unregisters it after the
        // final release.
        ErrorStateManager.getInstance(cameraId).addMp4Encoder(this);
    }

    public String getCameraId() {
        return cameraId;
    }

    /**
     * Synchronized with releaseMuxer and addTrack so a sample is never written to a muxer being
     * swapped. Samples that arrive when no muxer is started are dropped silently.
     */
    private synchronized void writeSampleData(int index, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if(muxer == null || !muxerStarted.get()) {
            return;
        }
        // Only video timestamps feed the early rotation check in the video onData.
        if(index == h264Index) {
            lastPresentationTimeUs = bufferInfo.presentationTimeUs;
        }
        muxer.writeSampleData(index, buffer, bufferInfo);
    }

    /**
     * 负责上一层同步
     */
    private synchronized int addTrack(BaseEncoder.OnDataListener listener) {
        // The listener's output format supplies the track's MediaFormat, so the encoder must have
        // reported its format before this is called.
        MediaFormat mediaFormat = listener.getOutputFormat();

        int index;

        try {
            index = muxer.addTrack(mediaFormat);

            lastAddTrackError = false;
        } catch (Exception e) {
            // On failure the half-built file is released without notifying the listener, because
            // currentFile is cleared first, and is then deleted. Both track indices and the start
            // counter are reset so the whole setup is retried.
            if(!lastAddTrackError) {
                LoggerUtil.e("0C", TAG, "addTrack ERROR, " + LoggerUtil.getStackTraceString(e));
            }
            File failedFile = currentFile;
            currentFile = null;
            releaseMuxer();

            if(failedFile != null) {
                boolean result = failedFile.delete();
                if(!lastAddTrackError) {
                    LoggerUtil.i("0C", TAG, "delete file=" + result);
                }
            }

            index = INVALID_INDEX;
            startMuxer.set(0);
            h264Index = INVALID_INDEX;
            aacIndex = INVALID_INDEX;

            lastAddTrackError = true;
        }

        return index;
    }

    /**
     * Picks the earliest pending time: the first cached video sample, then the first cached audio
     * sample, then the given sample. The lists are not sorted, so first means first added.
     */
    private long getStartTime(MediaCodec.BufferInfo bufferInfo) {
        final long startTimeUs;
        if (!h264BufferList.isEmpty()) {
            startTimeUs = h264BufferList.get(0).second.presentationTimeUs;
        } else if (!aacBufferList.isEmpty()) {
            startTimeUs = aacBufferList.get(0).second.presentationTimeUs;
        } else {
            startTimeUs = bufferInfo.presentationTimeUs;
        }
        return startTimeUs;
    }

    /**
     * Null when AAC is off; restartMuxer checks this before adding an audio track.
     */
    @Nullable
    private final BaseEncoder.OnDataListener aacListener;
    public BaseEncoder.OnDataListener getAacListener() {
        return aacListener;
    }


    @NonNull
    private final BaseEncoder.OnDataListener h264Listener;
    public BaseEncoder.OnDataListener getH264Listener() {
        return h264Listener;
    }

    /**
     * 创建新的文件
     *
     * @param startTime 首帧时间戳(us)，用于计算文件名中的时间
     */
    private synchronized Boolean createMuxer(long startTime) {
        // Returns null after final release, true when a muxer was opened, and false after an
        // IOException, with a 500 ms pause that slows retries from each video sample.
        if(released) {
            LoggerUtil.i("0C", TAG, "already released");
            return null;
        }

        if(repeat) {
            // Treats startTime as being on the System.nanoTime clock. The gap to now is subtracted
            // from wall-clock time, so a sample 2000000 us old gives a file time 2000 ms before
            // now.
            double result = System.nanoTime() / 1000.0 - startTime;
            if(!lastCreateFileError) {
                LoggerUtil.i("0C", TAG, "createMuxer: us=" + result);
            }
            long fileTime = (long) ((System.currentTimeMillis() * 1000.0 - result) / 1000.0);

            currentFile = new File(parentFile, fileNameFormat.format(new Date(fileTime)));
        } else {
            currentFile = new File(parentFile, fileName);
        }
        // Refreshed on every creation attempt, including failed ones.
        lastFileCompletedTime = SystemClock.elapsedRealtime();

        FileUtils.createOrExistsDir(currentFile.getParentFile());

        if(!lastCreateFileError) {
            LoggerUtil.i("0C", TAG, "createMuxer: " + currentFile.getAbsolutePath());
        }

        try {
            // Failure leaves the muxer field as it was; the caller still goes on to addTrack.
            muxer = new MediaMuxer(currentFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if(lastCreateFileError) {
                LoggerUtil.i("0C", TAG, "createMuxer: " + currentFile.getAbsolutePath());
            }
            lastCreateFileError = false;
            return true;
        } catch (IOException e) {
            if(!lastCreateFileError) {
                LoggerUtil.e("0C", TAG, "createMuxer: " + LoggerUtil.getStackTraceString(e));
            }
            lastCreateFileError = true;
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {

            }
            return false;
        }
    }

    /**
     * 需要和onData在同一线程
     */
    private void restartMuxer(long startTime) {
        // Releases the old file and builds the new one synchronously. Each step returns early on
        // failure, and the indices it leaves invalid send the next video sample back to the
        // first-time setup branch.
        LoggerUtil.i("0C", TAG, "restartMuxer");

        releaseMuxer();

        Boolean result = createMuxer(startTime);
        if(result == null) {
            return;
        }

        // Both tracks are re-added here directly, so the counter in tryStartMuxer is bypassed.
        h264Index = addTrack(h264Listener);

        if(h264Index == INVALID_INDEX) {
            return;
        }

        if(aacListener != null) {
            aacIndex = addTrack(aacListener);

            if(aacIndex == INVALID_INDEX) {
                return;
            }
        }

        // Starting also resets restartStatus to NORMAL, which lets both listeners flush their
        // caches into the new file.
        startMuxer();
    }

    /**
     * Synchronized so the two onRelease calls cannot both miss the MAX_TRACK count.
     */
    private synchronized void tryReleaseMuxer() {
        int value = releaseMuxer.incrementAndGet();

        // Only the last listener's call performs the release; a further call would overshoot and
        // not release again.
        if(value == MAX_TRACK) {
            LoggerUtil.w("0C", TAG, "tryReleaseMuxer");
            releaseMuxer();
            releaseMuxer.set(0);

            released = true;
            ErrorStateManager.getInstance(cameraId).removeMp4Encoder(this);
        }
    }

    /**
     * Closes the current file without marking the encoder released, so the next video sample may
     * open a new file.
     */
    public void forceRelease() {
        // While the flag is set, filterBuffer drops every incoming sample. Samples already past the
        // filter are dropped by writeSampleData once the muxer is released.
        forceRelease = true;
        LoggerUtil.w("0C", TAG, "forceRelease");
        releaseMuxer();
        forceRelease = false;
    }

    /**
     * Shared by rotation, failure cleanup, forced release and final release. It does nothing to
     * the muxer when none exists.
     */
    private synchronized void releaseMuxer() {
        if(!lastCreateFileError) {
            LoggerUtil.i("0C", TAG, "releaseMuxer=" + muxer);
        }
        if(muxer != null) {
            try {
                LoggerUtil.i("0C", TAG, "stop and release");
                // The flag is cleared atomically, so stop runs only on a muxer that was started.
                if(muxerStarted.getAndSet(false)) {
                    muxer.stop();
                }
                LoggerUtil.i("0C", TAG, "release");
                muxer.release();
                LoggerUtil.i("0C", TAG, "stop and release finish");
            } catch (Exception e) {
                LoggerUtil.e("0C", TAG, "releaseMuxer: " + LoggerUtil.getStackTraceString(e));
            } finally {
                // This runs even if stop or release throws. The muxer is cleared and the listener
                // is given the file unless it was discarded.
                muxer = null;

                // The completed file is reported even if stop or release failed.
                if(fileCompletedListener != null && currentFile != null) {
                    fileCompletedListener.accept(currentFile);
                    lastFileCompletedTime = SystemClock.elapsedRealtime();
                }
            }
        }

        // Repeat mode keeps the caches because they hold the frames that must open the next file.
        if(!repeat) {
            h264BufferList.clear();
            aacBufferList.clear();
        }
    }

    /**
     * Elapsed-realtime of the last file creation attempt or completion.
     */
    public long getLastFileCompletedTime() {
        return lastFileCompletedTime;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public int getDurationMs() {
        return durationMs;
    }

    /**
     * 所有轨道都已添加才能启动muxer
     */
    private void tryStartMuxer() {
        // Each successful first-time track addition increments the count; with AAC the muxer
        // starts only on the second addition.
        int value = startMuxer.incrementAndGet();
        if(value == MAX_TRACK) {
            LoggerUtil.w("0C", TAG, "tryStartMuxer");
            startMuxer();
            startMuxer.set(0);
        }
    }

    /**
     * Requires a muxer with every track added; MediaMuxer does not accept tracks after start.
     */
    private void startMuxer() {
        LoggerUtil.i("0C", TAG, "startMuxer");
        muxer.start();
        muxerStarted.set(true);
        restartStatus.set(RESTART_STATUS_NORMAL);
    }

    public static class BufferUtils {
        /**
         * True means the sample must be discarded.
         */
        private static boolean filterBuffer(MediaCodec.BufferInfo bufferInfo, String TAG,
                                            boolean forceRelease) {
            if(forceRelease) {
                return true;
            }

            // 过滤不符合要求的帧
            if (bufferInfo.size == 0) {
                LoggerUtil.e("0C", TAG, "onData: size 0");
                return true;
            }
            // Codec-config buffers are not written as samples, and their size is zeroed in the
            // passed info.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                bufferInfo.size = 0;
                LoggerUtil.e("0C", TAG, "onData: codec config");
                return true;
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                LoggerUtil.e("0C", TAG, "onData: end of stream");
                return true;
            }
            // A zero timestamp is rejected as unusable for start times and ordering.
            if (bufferInfo.presentationTimeUs == 0) {
                LoggerUtil.e("0C", TAG, "onData: presentationTimeUs is 0");
                return true;
            }

            return false;
        }

        /**
         * 当没有初始化完成就一直添加数据时，需要设置限制
         */
        public static void addToBufferList(@NonNull ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>> bufferList,
                                           ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, String TAG) {
            // The cache is capped by dropping every other entry, at indices 1, 3, 5 and so on, so
            // the leading entry is kept. 101 entries leave 51, then the new sample makes 52.
            // Dropped buffers are cleared.
            if (bufferList.size() > 100) {
                ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>> tempList
                        = new ArrayList<>(bufferList);
                int total = tempList.size();
                for (int i = 1; i < total; i += 2) {
                    Pair<ByteBuffer, MediaCodec.BufferInfo> item = tempList.get(i);
                    boolean delete = bufferList.remove(item);
                    if(delete && item.first != null) {
                        item.first.clear();
                    }
                }

                if(SlowLogControl.isLog(BufferUtils.class.hashCode())) {
                    LoggerUtil.w("0C", TAG, "Too much cached data, delete some, before="
                            + total + ", after=" + bufferList.size());
                }
            }
            bufferList.add(copyBuffer(buffer, bufferInfo, TAG));
        }

        /**
         * Copies info.size bytes from the buffer's current position, not from info.offset. If
         * fewer bytes remain, the get call throws BufferUnderflowException.
         */
        public static Pair<ByteBuffer, MediaCodec.BufferInfo> copyBuffer(ByteBuffer src,
                                                                         MediaCodec.BufferInfo info,
                                                                         String TAG) {
            byte[] array = new byte[info.size];
            // info的偏移量与byteBuff的remaining不同
            if(src.remaining() != info.size) {
                LoggerUtil.e("0C", TAG, "remaining=" + src.remaining()
                        + ", info size=" + info.size);
            }

            // Mark and reset restore the source position, so the caller can still write the same
            // buffer afterwards.
            src.mark();
            src.get(array, 0, info.size);
            src.reset();

            MediaCodec.BufferInfo copy = Utils.copyBufferInfo(info);
            // The copy's data starts at index 0 of its own array, so the offset must be 0 as well.
            copy.offset = 0;
            return new Pair<>(ByteBuffer.wrap(array), copy);
        }

        /**
         * Writes every cached sample in insertion order to the given track, then empties the list.
         * If the muxer is not started, writeSampleData drops them and they are still cleared.
         */
        private static void addBufferListToMuxer(MuxerMP4Encoder muxerMpEncoder,
                                                 @NonNull ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>> bufferList,
                                                 int trackIndex, String TAG) {
            if (!bufferList.isEmpty()) {
                LoggerUtil.w("0C", TAG, "onData: not ready size=" + bufferList.size()
                        + ", is key frame=" + (bufferList.get(0).second.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME));
                for (Pair<ByteBuffer, MediaCodec.BufferInfo> pair : bufferList) {
                    muxerMpEncoder.writeSampleData(trackIndex, pair.first, pair.second);
                }
                // Clearing after the loop prevents the same samples from being written twice on
                // the next call.
                bufferList.clear();
            }
        }
    }
}
