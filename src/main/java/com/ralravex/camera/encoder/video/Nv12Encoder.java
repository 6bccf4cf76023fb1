/*
 * Passes camera NV12 frames to listeners without running a MediaCodec. encode copies each incoming
 * pool item and hands the copy to the base encoder. A loop that initCodec posts on the encoder
 * handler takes items from mDataQueue, gives each one to every registered listener through
 * onNv12Data, and then releases it. The codec-related overrides return null or false, or do
 * nothing. release clears the shared runnable field and interrupts the handler thread, which stops
 * the loop.
 */
package com.ralravex.camera.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.core.util.Consumer;

import com.ralravex.camera.encoder.BaseEncoder;
import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.camera.utils.Utils;

import java.nio.ByteBuffer;

public class Nv12Encoder extends BaseVideoEncoder {
    private static final String TAG = "Nv12Encoder";
    /**
     * Non-null while the frame loop should keep running. The loop checks it on each pass, and the
     * field is volatile so the loop thread sees release's write.
     */
    private volatile LoopRunnable runnable;

    public Nv12Encoder(String cameraId, EncoderParams params) {
        super(TAG + Utils.getCameraIdForLog(cameraId) + (params == null ? "" : params.toString()), cameraId, params, null);
    }

    @Override
    public String getLogTag() {
        return TAG + "-" + cameraId;
    }

    @Override
    public void encode(ByteBufferPool.ByteBufferItem item) {
        if (!isRunning()) return;

        // Copies into a fresh item from the same pool with the same timestamp, so the caller's
        // item can be released at once. newItem.data must hold at least data.length bytes, or
        // arraycopy throws.
        final ByteBufferPool.ByteBufferItem newItem = item.byteBufferPool.obtain(item.timestampNano);
        final byte[] data = item.data;
        System.arraycopy(data, 0, newItem.data, 0, data.length);
        item.release(mHashCode);
        newItem.offset = 0;
        newItem.length = data.length;
        super.encode(newItem);
    }

    @Override
    protected boolean initCodec() {
        // Starts the listener loop on the handler thread instead of configuring a codec; the loop
        // occupies that thread until release.
        runnable = new LoopRunnable();
        mHandler.post(runnable);
        return true;
    }

    @Override
    protected void release() {
        super.release();
        // The field is cleared before the interrupt, so the woken loop already sees null and
        // exits. removeCallbacks covers a loop that was posted but has not started yet.
        LoopRunnable loopRunnable = runnable;
        runnable = null;
        mHandler.getLooper().getThread().interrupt();
        mHandler.removeCallbacks(loopRunnable);
    }

    @Override
    protected final MediaFormat prepareMediaFormat(MediaCodec codec) {
        return null;
    }

    @Override
    public final MediaFormat getOutputFormat() {
        return super.getOutputFormat();
    }

    @Override
    protected final String getMimeType() {
        return null;
    }

    @Override
    protected int getDropFrameThreshold() {
        return 15;
    }

    @Override
    protected final boolean haveKeyFrame() {
        return false;
    }

    @Override
    public final void onInputBufferAvailable(MediaCodec codec, int index) {
    }

    @Override
    public final void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
    }

    @Override
    public final void onError(MediaCodec codec, MediaCodec.CodecException e) {
    }

    @Override
    public final void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    }

    /**
     * One instance is reused for every frame, so setData must come before forEach. Every
     * registered listener must be an Nv12DataListener, or the cast throws ClassCastException.
     */
    private static class OnDataListenerConsumer implements Consumer<BaseEncoder.OnDataListener> {
        private ByteBufferPool.ByteBufferItem data;

        public void setData(ByteBufferPool.ByteBufferItem data) {
            this.data = data;
        }

        @Override
        public void accept(BaseEncoder.OnDataListener onDataListener) {
            ((Nv12DataListener) onDataListener).onNv12Data(data);
        }
    }

    private class LoopRunnable implements Runnable {
        private final OnDataListenerConsumer mOnDataListenerConsumer = new OnDataListenerConsumer();

        @Override
        public void run() {
            while (runnable != null) {
                try {
                    // Blocks until a frame is queued. An interrupt from release lands in the
                    // catch, and then the loop condition is checked again.
                    ByteBufferPool.ByteBufferItem data = mDataQueue.take();
                    if (data == null) continue;

                    mOnDataListenerConsumer.setData(data);
                    mDataListener.forEach(mOnDataListenerConsumer);
                    data.release(mHashCode);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * onData is final and empty, so subclasses receive frames only through onNv12Data.
     */
    public static abstract class Nv12DataListener extends BaseEncoder.OnDataListener {
        private StreamRequest.StreamParams streamParams;

        @Override
        public final void onData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        }

        @Override
        public final MediaFormat getOutputFormat() {
            return super.getOutputFormat();
        }

        @Override
        public final void onOutputFormatChanged(MediaFormat mediaFormat) {
            super.onOutputFormatChanged(mediaFormat);
        }

        public abstract void onNv12Data(ByteBufferPool.ByteBufferItem data);

        public StreamRequest.StreamParams getStreamParams() {
            return streamParams;
        }

        public void setStreamParams(StreamRequest.StreamParams streamParams) {
            this.streamParams = streamParams;
        }
    }
}
