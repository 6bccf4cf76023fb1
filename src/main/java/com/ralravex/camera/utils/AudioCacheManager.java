/*
 * Keeps a rolling in-memory cache of encoded AAC audio so that a caller can later pull out the
 * audio for a given stretch of elapsed realtime. start registers the instance with the AAC
 * encoder, and onData copies each encoded buffer and stamps it with SystemClock.elapsedRealtime.
 * Before each new frame is stored, onData trims the oldest entries once the cached span exceeds
 * the configured limit or a fixed 30-minute ceiling. Consumers register a start time with a
 * consumer count through addMinTime. Under the normal limit, trimming only drops frames older than
 * the earliest registered time, and each getData call for that time lowers its count until the
 * entry is dropped. The lists are shared across threads and guarded by a fair read-write lock;
 * stop stops the encoder for this listener and empties everything.
 */
package com.ralravex.camera.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.core.util.Supplier;

import com.ralravex.camera.encoder.BaseEncoder;
import com.ralravex.camera.encoder.audio.AACEncoder;
import com.ralravex.camera.encoder.video.MuxerMP4Encoder;
import com.ralravex.dashcam.common.utils.ConvertUtils;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.SlowLogControl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AudioCacheManager extends BaseEncoder.OnDataListener {
    private static final String TAG = "AudioCache";
    /**
     * Parallel to mAacElapsedRealtimeList: index i in both lists is the same frame, so every add
     * and remove must touch both lists together.
     */
    private final LinkedList<Pair<ByteBuffer, MediaCodec.BufferInfo>> mAacBufferList = new LinkedList<>();
    private final LinkedList<Long> mAacElapsedRealtimeList = new LinkedList<>();
    /**
     * Registered start times, with the count of getData calls still expected for each at the same
     * index in the consumer list; entries are added and removed from both lists at once.
     */
    private final LinkedList<Long> mMinElapsedRealtimeMillisList = new LinkedList<>();
    private final LinkedList<Integer> mMinElapsedRealtimeMillisConsumerList = new LinkedList<>();
    /**
     * Fair mode, so waiting threads get the lock in arrival order.
     */
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock(true);
    private final ReentrantReadWriteLock.ReadLock mReadLock = mReadWriteLock.readLock();
    private final ReentrantReadWriteLock.WriteLock mWriteLock = mReadWriteLock.writeLock();

    private static volatile AudioCacheManager instance = null;
    /**
     * Static and shared; this class only stores and returns it.
     */
    private static Supplier<Integer> mIsCacheSupplier = null;

    private volatile int mMaxCacheTimeMillis;
    /**
     * 30 minutes in milliseconds; a hard cap enforced even while registered start times are
     * holding data.
     */
    private static final int FIXED_MAX_CACHE_TIME = 30 * 60 * 1000;

    private AudioCacheManager() {
    }

    /**
     * Double-checked lazy creation; the volatile field lets threads that skip the synchronized
     * block see a fully built instance.
     */
    public static AudioCacheManager getInstance() {
        if (instance == null) {
            synchronized (AudioCacheManager.class) {
                if (instance == null) {
                    instance = new AudioCacheManager();
                }
            }
        }
        return instance;
    }

    public static void setIsCacheSupplier(Supplier<Integer> isCache) {
        mIsCacheSupplier = isCache;
    }

    public static Supplier<Integer> getCacheSupplier() {
        return mIsCacheSupplier;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * The limit is set before the encoder is started so that onData trims against it.
     */
    public void start(int maxCacheTimeMillis) {
        LoggerUtil.i("0615", TAG, "start, max=" + maxCacheTimeMillis);
        mMaxCacheTimeMillis = maxCacheTimeMillis;
        AACEncoder.getInstance().start(this);
    }

    /**
     * Static so it works without creating an instance; returns at once if none exists yet.
     */
    public static void stop() {
        if (instance == null) {
            return;
        }

        LoggerUtil.i("0615", TAG, "stop");

        AACEncoder.getInstance().stop(instance);

        // The encoder is told to stop for this listener first, then the cache is emptied under the
        // write lock.
        instance.mWriteLock.lock();

        instance.mAacElapsedRealtimeList.clear();
        for (Pair<ByteBuffer, MediaCodec.BufferInfo> aacBuffer : instance.mAacBufferList) {
            if (aacBuffer.first != null) {
                ((Buffer) aacBuffer.first).clear();
            }
        }
        instance.mAacBufferList.clear();

        instance.mMinElapsedRealtimeMillisList.clear();
        instance.mMinElapsedRealtimeMillisConsumerList.clear();

        instance.mWriteLock.unlock();
    }

    /**
     * time is an elapsedRealtime value in ms; consumer is how many getData calls will use it.
     * Equal times are kept as separate entries.
     */
    public void addMinTime(long time, int consumer) {
        LoggerUtil.i("0615", TAG, "addMinTime=" + time + "ms, current=" + SystemClock.elapsedRealtime() + "ms, consumer=" + consumer);
        mWriteLock.lock();
        mMinElapsedRealtimeMillisList.add(time);
        mMinElapsedRealtimeMillisConsumerList.add(consumer);
        mWriteLock.unlock();
    }

    /**
     * Removes only the first entry with an equal time and does nothing when none matches.
     */
    public void removeMinTime(long time) {
        LoggerUtil.i("0615", TAG, "removeMinTime=" + time);
        mWriteLock.lock();
        int index = getMinElapsedRealtimeIndex(time);
        if (index != -1) {
            mMinElapsedRealtimeMillisList.remove(index);
            mMinElapsedRealtimeMillisConsumerList.remove(index);
        }
        mWriteLock.unlock();
    }

    /**
     * Linear search giving the first index holding min, or -1.
     */
    private int getMinElapsedRealtimeIndex(long min) {
        for (int i = 0; i < mMinElapsedRealtimeMillisList.size(); i++) {
            if (mMinElapsedRealtimeMillisList.get(i) == min) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lowers the pending count for minElapsedRealtime, then copies the cached frames stamped from
     * minElapsedRealtime to the window end. The end moves out by the gap between the requested
     * start and the first frame at or after it. For example, with min 1000, duration 5000 and the
     * first frame at 1200, the gap is 200, so frames up to 6200 are taken.
     */
    public Triple<MediaFormat, List<Pair<ByteBuffer, MediaCodec.BufferInfo>>, Long> getData(long minElapsedRealtime, long duration) {
        mWriteLock.lock();

        long maxElapsedRealtime = minElapsedRealtime + duration;

        int index = getMinElapsedRealtimeIndex(minElapsedRealtime);
        if (index != -1) {
            // Once the count reaches zero or below, this start time no longer holds back trimming
            // in onData.
            int consumer = mMinElapsedRealtimeMillisConsumerList.get(index) - 1;
            mMinElapsedRealtimeMillisConsumerList.set(index, consumer);
            LoggerUtil.i("0615", TAG, "consumer=" + consumer);
            if (consumer <= 0) {
                mMinElapsedRealtimeMillisList.remove(index);
                mMinElapsedRealtimeMillisConsumerList.remove(index);
            }
        }

        MediaFormat mediaFormat = getOutputFormat();
        // Returns null without copying any frames; the lock is released on this early path too.
        if (mediaFormat == null) {
            mWriteLock.unlock();
            LoggerUtil.i("0615", TAG, "media format is null");
            return null;
        }

        List<Pair<ByteBuffer, MediaCodec.BufferInfo>> cacheBufferList = new ArrayList<>();
        long startTime = 0;
        long endTime = 0;
        long invalidTime = -1;
        // Both list sizes bound the loop. Stamps are appended in arrival order, so the first stamp
        // past the window ends the scan; endTime stays 0 when the window reaches the newest frame.
        for (int i = 0; i < mAacElapsedRealtimeList.size() && i < mAacBufferList.size(); i++) {
            long elapsedRealtime = mAacElapsedRealtimeList.get(i);
            if (elapsedRealtime >= minElapsedRealtime) {
                if (elapsedRealtime > maxElapsedRealtime) {
                    endTime = elapsedRealtime;
                    break;
                }

                Pair<ByteBuffer, MediaCodec.BufferInfo> pair = mAacBufferList.get(i);
                cacheBufferList.add(MuxerMP4Encoder.BufferUtils.copyBuffer(pair.first, pair.second, TAG));
                // Only the first matching frame sets invalidTime, so the window is extended only
                // once.
                if (invalidTime == -1) {
                    invalidTime = elapsedRealtime - minElapsedRealtime;
                    maxElapsedRealtime += invalidTime;
                }

                if (startTime == 0) {
                    startTime = elapsedRealtime;
                }
            }
        }

        mWriteLock.unlock();

        // This wall-clock and elapsed pair converts elapsed stamps into GMT times, used only for
        // the log line.
        long lastFrameTimeMillis = System.currentTimeMillis();
        long lastFrameElapsedRealtime = SystemClock.elapsedRealtime();
        LoggerUtil.i("0615", TAG, "getData" + ", minTime=" + minElapsedRealtime + ", targetDuration=" + duration +
                ", size=" + cacheBufferList.size() + ", duration=" + (endTime - startTime) + "ms" +
                ", invalid time=" + invalidTime + "ms, real duration=" + (maxElapsedRealtime - minElapsedRealtime) + "ms" +
                ", startFileTime=" + DateTimeUtil.getGMT(lastFrameTimeMillis - (lastFrameElapsedRealtime - startTime)) +
                ", startEndTime=" + DateTimeUtil.getGMT(lastFrameTimeMillis - (lastFrameElapsedRealtime - endTime)));

        // The third element of the result is null here.
        return new Triple<>(mediaFormat, cacheBufferList, null);
    }

    @Override
    public void onData(@NonNull ByteBuffer bb, @NonNull MediaCodec.BufferInfo info) {
        mReadLock.lock();

        // Buffers whose flags equal CODEC_CONFIG are logged and not cached.
        if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) { //audio config
            LoggerUtil.w("0615", TAG, "codec config=" + Utils.getInfo(info));
            mReadLock.unlock();
            return;
        }

        if (mAacElapsedRealtimeList.isEmpty() == false) {
            long first = mAacElapsedRealtimeList.getFirst();
            long cacheTime = mAacElapsedRealtimeList.getLast() - first;

            // The fixed ceiling overrides registered start times but drops only one frame per
            // call.
            if (cacheTime > FIXED_MAX_CACHE_TIME) {
                Log.w(TAG, "remove by fixed max time");
                removeFirst();
            } else if (cacheTime > mMaxCacheTimeMillis) {
                // With no registered start times, the cache trims until the span fits. For
                // example, with a limit of 60000 and a span of 60500, frames go from the front
                // until last minus first is at most 60000. Otherwise, at most one frame older than
                // the earliest registered time is dropped per call.
                if (mMinElapsedRealtimeMillisList.isEmpty()) {
                    removeFirst();

                    while (!mAacElapsedRealtimeList.isEmpty() &&
                            (mAacElapsedRealtimeList.getLast() - mAacElapsedRealtimeList.getFirst() > mMaxCacheTimeMillis)) {
                        removeFirst();
                    }
                } else {
                    if (first < mMinElapsedRealtimeMillisList.getFirst()) { //丢弃请求范围外的数据
                        removeFirst();
                    }
                }
            }
        }

        Pair<ByteBuffer, MediaCodec.BufferInfo> pair = MuxerMP4Encoder.BufferUtils.copyBuffer(bb, info, TAG);

        // The stamp is the time the frame reached this callback, not the codec's
        // presentationTimeUs.
        mAacElapsedRealtimeList.add(SystemClock.elapsedRealtime());
        mAacBufferList.add(pair);

        // Rate-limited through SlowLogControl keyed on this instance; sums the remaining bytes of
        // all cached buffers and logs the span and size in MB.
        if (SlowLogControl.isLog(hashCode(), 10000)) {
            long first = mAacElapsedRealtimeList.getFirst();
            long last = mAacElapsedRealtimeList.getLast();

            long size = 0;
            for (Pair<ByteBuffer, MediaCodec.BufferInfo> item : mAacBufferList) {
                size += item.first.remaining();
            }
            LoggerUtil.i("0615", TAG, "cache time=" + (last - first) + "ms, size=" + NumberUtils.doubleToStr_2(ConvertUtils.byte2MemorySize(size, 1048576)) + "MB");
        }

        mReadLock.unlock();
    }

    /**
     * Drops the oldest frame from both parallel lists and clears its buffer; callers make sure the
     * lists are not empty first.
     */
    private void removeFirst() {
        mAacElapsedRealtimeList.removeFirst();
        Pair<ByteBuffer, MediaCodec.BufferInfo> pair = mAacBufferList.removeFirst();
        if (pair != null && pair.first != null) {
            ((Buffer) pair.first).clear();
        }
    }

    @Override
    public void onRelease() {
        LoggerUtil.i("0615", TAG, "onRelease");
    }
}
