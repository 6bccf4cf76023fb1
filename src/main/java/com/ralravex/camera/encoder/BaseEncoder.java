/*
 * Wraps an Android MediaCodec encoder in asynchronous mode, feeding it queued input frames and
 * passing its encoded output to any number of registered listeners. start() registers a listener
 * and, for the first one, creates, configures and starts the codec, whose callbacks run on a
 * dedicated background HandlerThread. encode() queues pooled buffers that onInputBufferAvailable
 * later takes and copies into codec input buffers. Encoded buffers are copied and sent through a
 * producer-consumer stage to every listener, and the latest output format and codec-config buffer
 * are cached so listeners that join later still receive them. A read-write lock guards mCodec:
 * callbacks use it under the read lock, while creation and release replace it under the write
 * lock, and stop() for the last listener tears everything down.
 */
package com.ralravex.camera.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;

import com.ralravex.camera.encoder.video.MuxerMP4Encoder;
import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.camera.utils.DiscardFrameWhenOpened;
import com.ralravex.camera.utils.Utils;
import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ProducerConsumerModel;
import com.ralravex.dashcam.common.utils.SlowLogControl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseEncoder extends MediaCodec.Callback {
    /**
     * Lifecycle states, read without locks from callbacks and encode(). Only RUNNING lets input be
     * queued and output be delivered, and release() sets RELEASED before anything else.
     */
    private static final byte STATUS_NONE = 0;
    private static final byte STATUS_RUNNING = STATUS_NONE + 1;
    private static final byte STATUS_RELEASED = STATUS_RUNNING + 3;
    protected final Handler mHandler;

    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.WriteLock mWriteLock = mLock.writeLock();
    private final ReentrantReadWriteLock.ReadLock mReadLock = mLock.readLock();
    private final OnDataListenerConsumer mOnDataListenerConsumer = new OnDataListenerConsumer();
    /**
     * Frames waiting for a codec input buffer. The queue is bounded at 1000 entries, so offer()
     * fails beyond that, while encode() already thins it once it passes getDropFrameThreshold().
     */
    protected final ArrayBlockingQueue<ByteBufferPool.ByteBufferItem>
            mDataQueue = new ArrayBlockingQueue<>(1000);
    private volatile byte mStatus = STATUS_NONE;
    protected final DataListener mDataListener = new DataListener();
    protected volatile MediaCodec mCodec;
    /**
     * Recreated on each initCodec(). Its consumer hands every encoded buffer to all listeners, and
     * releaseOutput() closes it and sets it to null.
     */
    private ProducerConsumerModel<Pair<ByteBuffer, MediaCodec.BufferInfo>> mOutputProducerConsumerModel;
    /**
     * The latest output format and codec-config buffer, kept so onAddListener can replay them to
     * listeners that join after the codec produced them. release() clears both.
     */
    private final AtomicReference<MediaFormat> mMediaFormatReference = new AtomicReference<>();
    private final AtomicReference<Pair<ByteBuffer, MediaCodec.BufferInfo>> mCodecConfigReference =
            new AtomicReference<>();
    /**
     * The listener whose stop() triggered release(). Its onRelease() is called only after the
     * codec has been stopped and released.
     */
    private volatile OnDataListener mLastOnDataListener;
    /**
     * The last presentation times in microseconds, used to keep input and output timestamps from
     * going backwards. Each is used only inside its own codec callback.
     */
    private long lastInputTime = 0;
    private long lastOutputTime = 0;
    protected int mHashCode = 0;

    /**
     * Every codec callback for this encoder runs on this background thread, because initCodec
     * passes mHandler to setCallback.
     */
    public BaseEncoder(String name) {
        HandlerThread handlerThread = new HandlerThread(name,
                Process.THREAD_PRIORITY_BACKGROUND);

        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Computes hashCode() lazily and caches it; start() also stores it. This value is what gets
     * passed to ByteBufferItem.release. A hash of 0 is recomputed on every call.
     */
    public int getHashCode() {
        int hashCode = mHashCode;
        if (hashCode == 0) {
            hashCode = hashCode();
            mHashCode = hashCode;
        }
        return hashCode;
    }

    public MediaFormat getOutputFormat() {
        // The read lock keeps release() from stopping and nulling mCodec between the null check
        // and the getOutputFormat() call.
        mReadLock.lock();
        MediaFormat format = (mCodec == null) ? null : mCodec.getOutputFormat();
        mReadLock.unlock();
        return format;
    }

    protected abstract MediaFormat prepareMediaFormat(MediaCodec codec);

    protected abstract String getMimeType();

    protected abstract boolean haveKeyFrame();

    public abstract String getLogTag();

    /**
     * Builds a fresh codec under the write lock so callbacks cannot see a half-built one. On any
     * exception it closes the output stage, releases and nulls the codec, and returns false, so
     * start() leaves the status unchanged.
     */
    protected boolean initCodec() {
        mWriteLock.lock();
        try {
            mCodec = MediaCodec.createEncoderByType(getMimeType());
            mCodec.setCallback(this, mHandler);
            mCodec.configure(prepareMediaFormat(mCodec), null, null, 1);
            // Closes any stage left over from a previous run before the new one is created.
            releaseOutput();
            // The one shared consumer object is loaded with each item's buffer and info, then
            // applied to every registered listener.
            mOutputProducerConsumerModel = new ProducerConsumerModel<>(getLogTag() + ",output", item -> {
                mOnDataListenerConsumer.set(item.first, item.second);
                mDataListener.forEach(mOnDataListenerConsumer);
            });
            // The codec is started only after the output stage exists, since output callbacks
            // produce into mOutputProducerConsumerModel.
            mCodec.start();
            LoggerUtil.i("0C", getLogTag(), "Start Codec " + Utils.getCodecInfo(mCodec.getCodecInfo()));
        } catch (Exception e) {
            LoggerUtil.e("0C", getLogTag(),
                    "initCodec failed, " + LoggerUtil.getStackTraceString(e));
            releaseOutput();
            if (mCodec != null) {
                mCodec.release();
                mCodec = null;
            }
            return false;
        } finally {
            mWriteLock.unlock();
        }
        return true;
    }

    /**
     * The listener is added before the status check, so a second caller joins an encoder that is
     * already running and receives the cached format and config through onAddListener. If
     * initCodec fails, the status stays as it was.
     */
    public synchronized void start(OnDataListener listener) {
        mDataListener.addListener(listener);
        if (mStatus == STATUS_RUNNING) {
            LoggerUtil.i("0C", getLogTag(), "Already start");
            return;
        }
        if (!initCodec()) {
            return;
        }
        mStatus = STATUS_RUNNING;
        mHashCode = BaseEncoder.this.hashCode();
    }

    /**
     * Shutdown is reference-counted. When other listeners remain, or the encoder is not running,
     * the removed listener gets onRelease() at once and false is returned. Otherwise the listener
     * is remembered, release() calls it after the codec is freed, and true is returned.
     */
    public synchronized boolean stop(OnDataListener listener) {
        mDataListener.removeListener(listener);
        if (mDataListener.getListenerSize() > 0) {
            LoggerUtil.i("0C", getLogTag(), "still running, no need to stop");
            listener.onRelease();
            return false;
        }
        if (mStatus != STATUS_RUNNING) {
            LoggerUtil.i("0C", getLogTag(), "Not running, no need to stop");
            listener.onRelease();
            return false;
        }
        mLastOnDataListener = listener;
        LoggerUtil.i("0C", getLogTag(), "Release");
        release();
        return true;
    }

    public synchronized void close() {
        LoggerUtil.i("0C", getLogTag(), "close");
        // Passes each registered listener to stop(), so removing the last one triggers release().
        mDataListener.forEach(this::stop);
    }

    public boolean isRunning() {
        return mStatus == STATUS_RUNNING;
    }

    protected synchronized void release() {
        LoggerUtil.i("0C", getLogTag(), "Released");
        // Set before taking the write lock, so callbacks that arrive now return early at their
        // status check instead of touching the codec.
        mStatus = STATUS_RELEASED;
        // Waits for any callback that holds the read lock, so mCodec is not stopped while a
        // callback is using it.
        mWriteLock.lock();
        try {
            if (mCodec != null) {
                LoggerUtil.i("0C", getLogTag(), "stop codec");
                mCodec.stop();
                LoggerUtil.i("0C", getLogTag(), "release codec");
                mCodec.release();
                mCodec = null;
            }
        } finally {
            mWriteLock.unlock();
        }
        if (mLastOnDataListener != null) {
            mLastOnDataListener.onRelease();
            mLastOnDataListener = null;
        }
        // Clearing the caches keeps listeners of a later run from being replayed this run's format
        // and config.
        mMediaFormatReference.set(null);
        mCodecConfigReference.set(null);
        releaseOutput();
        LoggerUtil.i("0C", getLogTag(), "Data Queue size=" + mDataQueue.size());
        // These queued frames never reached the codec, so each is released back with this
        // encoder's hash code before the queue is emptied.
        for (ByteBufferPool.ByteBufferItem bufferItem : mDataQueue) {
            bufferItem.release(mHashCode);
        }
        mDataQueue.clear();
    }

    private synchronized void releaseOutput() {
        if (mOutputProducerConsumerModel != null) {
            LoggerUtil.i("0C", getLogTag(), "release Output");
            mOutputProducerConsumerModel.close();
        }
        mOutputProducerConsumerModel = null;
        // Drops the references to the last delivered buffer and info.
        mOnDataListenerConsumer.set(null, null);
    }

    public int getDataQueueSize() {
        return mDataQueue.size();
    }

    /**
     * The producer side of input. It only queues the item; the codec's input callback does the
     * copying later.
     */
    public void encode(ByteBufferPool.ByteBufferItem item) {
        if (mStatus != STATUS_RUNNING) {
            LoggerUtil.i("0C", getLogTag(), "Not running");
            item.release(mHashCode);
            return;
        }
        if (!mDataQueue.offer(item)) {
            LoggerUtil.i("0C", getLogTag(), "offer error");
        }
        // When the encoder falls behind, about half of the backlog is dropped. With the default
        // threshold of 30 and 31 queued frames, snapshot indices 0, 2, … 30 are removed, which
        // leaves 15.
        if (getDataQueueSize() > getDropFrameThreshold()) {
            LoggerUtil.i("0C", getLogTag(), "encoder is too slow, drop some frame, before size=" + getDataQueueSize());
            ArrayList<ByteBufferPool.ByteBufferItem> copyByteBufferItems =
                    new ArrayList<>(mDataQueue);
            int size = copyByteBufferItems.size();
            ByteBufferPool.ByteBufferItem bufferItem;
            // drop every second queued frame
            for (int i = 0; i < size; i += 2) {
                bufferItem = copyByteBufferItems.get(i);
                // remove() fails if the input callback took that item after the snapshot was made.
                // Only items actually removed here are released, so none is released twice.
                if (mDataQueue.remove(bufferItem)) {
                    bufferItem.release(mHashCode);
                }
            }
            copyByteBufferItems.clear();
            LoggerUtil.i("0C", getLogTag(), "after size=" + getDataQueueSize());
        }
    }

    /**
     * Subclasses may override this to set how large the backlog may grow before frames are
     * dropped.
     */
    protected int getDropFrameThreshold() {
        return 30;
    }

    /**
     * Runs on mHandler's thread and blocks in take() until encode() queues a frame, so the codec's
     * input index is held until data arrives. Items that are skipped or queued to the codec are
     * released back to their pool.
     */
    @Override
    public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
        try {
            ByteBufferPool.ByteBufferItem item = mDataQueue.take();
            mReadLock.lock();
            if ((item == null) || (item.data == null) || (item.data.length == 0)) {
                LoggerUtil.i("0C", getLogTag(), "inputBuf:data is empty");
                if (item != null) {
                    item.release(mHashCode);
                }
                return;
            }
            if (mStatus != STATUS_RUNNING) {
                item.release(mHashCode);
                return;
            }
            // Also rejects a callback from a codec instance other than the current mCodec, such as
            // one left from a previous run.
            if ((mStatus == STATUS_RELEASED) || (mCodec == null) || (codec != mCodec)) {
                item.release(mHashCode);
                return;
            }

            ByteBuffer inputBuffer = mCodec.getInputBuffer(index);
            if (inputBuffer == null) {
                LoggerUtil.i("0C", getLogTag(), "inputBuf:buffer is null");
                item.release(mHashCode);
                return;
            }

            // put copies item.length bytes starting at item.offset into the start of the input
            // buffer, which is why queueInputBuffer uses offset 0.
            inputBuffer.put(item.data, item.offset, item.length);

            long timestampNano = item.timestampNano;
            long time;
            if (timestampNano != 0) {
                time = timestampNano;
            } else {
                time = System.nanoTime();
                LoggerUtil.i("0C", getLogTag(), "no timestamp");
            }
            // Frame timestamps are in nanoseconds and the codec takes microseconds; for example,
            // 5,000,000,000 ns becomes 5,000,000 µs.
            time /= 1000;

            // keep presentation times monotonic
            if (lastInputTime > time) {
                LoggerUtil.i("0C", getLogTag(),
                        "input time error=" + (time) + ",last=" + lastInputTime);
                // Clamps to the previous value, so equal timestamps are allowed. For example, last
                // 100 and new 90 queues the frame at 100.
                time = lastInputTime;
            }

            mCodec.queueInputBuffer(index, 0, item.length, time,
                    0);
            // The bytes are already copied into the codec buffer, so the pooled item can go back
            // right away.
            item.release(mHashCode);

            lastInputTime = time;
        } catch (Exception e) {
            LoggerUtil.e("0C", getLogTag(), "inputBuf " + LoggerUtil.getStackTraceString(e));
        } finally {
            try {
                mReadLock.unlock();
            } catch (IllegalMonitorStateException e) {
                // lock was not acquired
            }
        }
    }

    /**
     * Copies each encoded buffer out of the codec, hands the copy to the output stage, then
     * returns the codec buffer. The status is checked before locking, and the codec identity is
     * checked under the read lock.
     */
    @Override
    public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
        if (mStatus != STATUS_RUNNING) {
            return;
        }
        try {
            mReadLock.lock();
            if ((mCodec == null) || (codec != mCodec)) {
                return;
            }
            ByteBuffer outputBuffer = mCodec.getOutputBuffer(index);
            if (outputBuffer == null) {
                LoggerUtil.i("0C", getLogTag(), "outputBuf:buffer is null");
            } else if (info.size == 0) {
                LoggerUtil.i("0C", getLogTag(), "outputBuf:size is 0");
                mCodec.releaseOutputBuffer(index, false);
            } else {
                String message;
                // Flags are matched as exact values, so a buffer that carries several flags, such
                // as key frame plus end of stream, falls into the default branch.
                switch (info.flags) {
                    case MediaCodec.BUFFER_FLAG_KEY_FRAME:
                        break;

                    case MediaCodec.BUFFER_FLAG_END_OF_STREAM:
                        message = "End of stream";
                        message = "flags=" + message;
                        LoggerUtil.i("0C", getLogTag(), message);
                        break;

                    case MediaCodec.BUFFER_FLAG_CODEC_CONFIG:
                        message = "Codec Config";
                        message = "flags=" + message;

                        // The codec-config bytes are copied into an owned array because the codec
                        // reuses its buffer after releaseOutputBuffer. mark and reset leave the
                        // position where the copy below expects it.
                        outputBuffer.mark();
                        ByteBuffer buffer;
                        byte[] bytes = new byte[info.size];
                        outputBuffer.get(bytes, 0, info.size);
                        outputBuffer.reset();
                        buffer = ByteBuffer.wrap(bytes);
                        MediaCodec.BufferInfo configInfo = Utils.copyBufferInfo(info);
                        // The copy starts at index 0 of its own array, so the offset is reset to
                        // match.
                        configInfo.offset = 0;

                        mCodecConfigReference.set(Pair.create(buffer, configInfo));
                        LoggerUtil.i("0C", getLogTag(), message);
                        break;

                    case MediaCodec.BUFFER_FLAG_PARTIAL_FRAME:
                        message = "Partial frame";
                        message = "flags=" + message;
                        LoggerUtil.i("0C", getLogTag(), message);
                        break;

                    default: {
                        if (SlowLogControl.isLog(mHashCode)) {
                            message = "flags=" + info.flags;
                            LoggerUtil.i("0C", getLogTag(), message);
                        }
                    }
                }

                if (info.size != outputBuffer.remaining()) {
                    LoggerUtil.i("0C", getLogTag(), "outputBuf:info size!=buffer remaining");
                }
                // Narrows the buffer to exactly the valid bytes before copying, whatever position
                // and limit the codec left.
                outputBuffer.position(info.offset);
                outputBuffer.limit(info.offset + info.size);

                if (lastOutputTime > info.presentationTimeUs) {
                    LoggerUtil.e("0C", getLogTag(),
                            "time error=" + info.presentationTimeUs + ",last=" + lastOutputTime);
                    // A timestamp that goes backwards is moved 200 µs past the previous one; for
                    // example, last 1000 and new 900 becomes 1200, so output times keep
                    // increasing.
                    info.presentationTimeUs = lastOutputTime + 200;
                }

                final Pair<ByteBuffer, MediaCodec.BufferInfo> pair =
                        MuxerMP4Encoder.BufferUtils.copyBuffer(outputBuffer, info, getLogTag());
                // The stage receives the copy rather than the codec buffer, which is why the codec
                // buffer can be released right after.
                mOutputProducerConsumerModel.produce(pair);
                mCodec.releaseOutputBuffer(index, false);

                lastOutputTime = info.presentationTimeUs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
    }

    @Override
    public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
        LoggerUtil.e("0C", getLogTag(), "error:" + LoggerUtil.getStackTraceString(e));
    }

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
        LoggerUtil.i("0C", getLogTag(), "formatChanged:" + format);
        // Shares the class-wide lock with onAddListener, so caching the format and notifying
        // listeners do not interleave with a newcomer's replay of the cached state. This lock is
        // shared by all encoder instances.
        synchronized (BaseEncoder.class) {
            mMediaFormatReference.set(format);
            mDataListener.forEach(listener -> listener.onOutputFormatChanged(format));
        }
    }

    /**
     * The base class for consumers of encoded output. processData filters buffers before onData:
     * nothing passes during a discard window, and until a key-frame buffer is seen only
     * codec-config buffers get through, so a listener starts on a decodable frame.
     */
    public abstract static class OnDataListener {
        private volatile boolean haveKeyFrame = false;
        private volatile MediaFormat outputFormat;
        private volatile DiscardFrameWhenOpened discardFrameWhenOpened;
        private volatile String tag;

        public void onStart() {
        }

        /**
         * 当需要，在启动时，丢弃一些数据
         *
         * @param discardFrameWhenOpened 丢弃数据的参数
         */
        public void setDiscardFrameWhenOpened(DiscardFrameWhenOpened discardFrameWhenOpened,
                                              String tag) {
            // A null argument leaves any current window in place. Otherwise a new instance is
            // built from the given duration, and the callback it receives sets the field back to
            // null, after which processData stops checking it.
            if (discardFrameWhenOpened != null) {
                this.tag = tag;
                this.discardFrameWhenOpened =
                        DiscardFrameWhenOpened.newInstance(discardFrameWhenOpened.getDiscardFrameWhenOpenedInMs(),
                                unused -> this.discardFrameWhenOpened = null);
            }
        }

        public MediaFormat getOutputFormat() {
            return outputFormat;
        }

        void processData(ByteBuffer outputBuffer, MediaCodec.BufferInfo info) {
            // Read once into a local so the null check and isDiscard use the same instance, even
            // if the field is cleared in the meantime.
            DiscardFrameWhenOpened discardFrameWhenOpened = this.discardFrameWhenOpened;
            if ((discardFrameWhenOpened != null) && (discardFrameWhenOpened.isDiscard(tag))) {
                return;
            }

            switch (info.flags) {
                case MediaCodec.BUFFER_FLAG_KEY_FRAME:
                    haveKeyFrame = true;
                    break;
                case MediaCodec.BUFFER_FLAG_CODEC_CONFIG:
                    break;
                default:
                    // End-of-stream and partial-frame buffers are dropped like ordinary frames
                    // until a key frame has been seen.
                    if (!haveKeyFrame) {
                        return;
                    }
            }

            onData(outputBuffer, info);
        }

        public void onOutputFormatChanged(MediaFormat format) {
            this.outputFormat = format;
        }

        public abstract void onData(ByteBuffer outputBuffer, MediaCodec.BufferInfo info);

        public abstract void onRelease();
    }

    /**
     * A reusable carrier: the output stage sets the buffer and info, then forEach calls accept
     * once per listener.
     */
    private static class OnDataListenerConsumer implements Consumer<OnDataListener> {
        private ByteBuffer outputBuffer;
        private MediaCodec.BufferInfo info;

        public void set(ByteBuffer outputBuffer, MediaCodec.BufferInfo info) {
            this.outputBuffer = outputBuffer;
            this.info = info;
        }

        @Override
        public void accept(OnDataListener listener) {
            // mark and reset restore the position after each listener, so a listener that reads
            // the buffer does not shorten what the next one sees.
            outputBuffer.mark();
            listener.processData(outputBuffer, info);
            outputBuffer.reset();
        }
    }

    /**
     * A listener registry whose add hooks call onStart and replay the cached state to newcomers.
     */
    public class DataListener extends BaseStateManager<OnDataListener> {

        @Override
        protected void onAddedListenerEventTime(OnDataListener onDataListener) {
            onDataListener.onStart();
        }

        @Override
        protected void onAddListener(OnDataListener onDataListener) {
            synchronized (BaseEncoder.class) {
                // When the encoder's haveKeyFrame() is false, the listener starts as if a key
                // frame had already been seen, so nothing is held back. Otherwise it waits for the
                // next key frame.
                onDataListener.haveKeyFrame = !BaseEncoder.this.haveKeyFrame();
                MediaFormat currFormat = mMediaFormatReference.get();
                if (currFormat != null) {
                    onDataListener.onOutputFormatChanged(currFormat);
                }
                Pair<ByteBuffer, MediaCodec.BufferInfo> codecConfig = mCodecConfigReference.get();
                if ((currFormat != null) || (codecConfig != null)) {
                    LoggerUtil.i("0C", getLogTag(),
                            "listener, curr format=" + currFormat + ",codec config=" + codecConfig);
                }

                // A cached codec config is sent straight to onData, bypassing processData's
                // filters, so the newcomer gets it even though the codec emitted it before the
                // listener joined.
                if ((codecConfig != null) && (codecConfig.first != null) && (codecConfig.second != null)) {
                    LoggerUtil.i("0C", getLogTag(), "CodecConfig from cache");
                    codecConfig.first.mark();
                    onDataListener.onData(codecConfig.first, codecConfig.second);
                    codecConfig.first.reset();
                }
            }
        }
    }
}
