/*
 * Resizes NV12 frames from a fixed source size to the encoder's size. The constructor allocates
 * libyuv source and destination buffers and a pool of output arrays. scale copies the input item
 * into the source buffer, scales it, copies the result into a pooled item and releases the input
 * item. release clears the pool and closes both buffers.
 */
package com.ralravex.camera.utils;

import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.request.ImageRequest;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import io.github.crow_misia.libyuv.Nv12Buffer;

import java.nio.ByteBuffer;

public class ScaleFrame {
    private static final String TAG = "ScaleFrame";
    private final int maxWidth;
    private final int maxHeight;
    private final int targetWidth;
    private final int targetHeight;
    private final ByteBufferPool byteBufferPool;
    private final Nv12Buffer srcNv12Buffer;
    private final Nv12Buffer dstNv12Buffer;

    public ScaleFrame(int maxWidth, int maxHeight, EncoderParams encoderParams) {
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
        targetWidth = encoderParams.width;
        targetHeight = encoderParams.height;

        LoggerUtil.d("0C", TAG, "maxWidth=" + maxWidth + ", maxHeight=" + maxHeight + ", targetWidth=" + targetWidth + ", targetHeight=" + targetHeight);

        srcNv12Buffer = Nv12Buffer.Factory.allocate(maxWidth, maxHeight);
        dstNv12Buffer = Nv12Buffer.Factory.allocate(encoderParams.width, encoderParams.height);
        // Pool items are width * height * 3 / 2 bytes, one NV12 frame: e.g. 1280 x 720 gives
        // 1,382,400.
        byteBufferPool = new ByteBufferPool(encoderParams.width * encoderParams.height * 3 / 2, true);
    }


    public ByteBufferPool.ByteBufferItem scale(ByteBufferPool.ByteBufferItem byteBufferItem, int format) {
        ByteBuffer byteBuffer = srcNv12Buffer.asBuffer();
        byteBuffer.position(0);
        byteBuffer.mark();
        try {
            // Input larger than the source buffer throws here; the error is logged and scaling
            // runs on the buffer's earlier contents.
            byteBuffer.put(byteBufferItem.data);
        } catch (Exception e) {
            LoggerUtil.d("0C", TAG, "maxWidth=" + maxWidth + ", maxHeight=" + maxHeight + ", targetWidth=" + targetWidth + ", targetHeight=" + targetHeight + ", scale: position=" + byteBuffer.position() + ", limit=" + byteBuffer.limit() + ", length=" + byteBufferItem.data.length);
        }


        ImageRequest.scale(srcNv12Buffer, maxWidth, maxHeight, targetWidth, targetHeight, dstNv12Buffer);
        byteBuffer.reset();
        ByteBufferPool.ByteBufferItem item = byteBufferPool.obtain(byteBufferItem.timestampNano);
        dstNv12Buffer.asByteArray(item.data);
        item.offset = 0;
        item.length = item.data.length;

        // 归还到对象池
        byteBufferItem.release(format);
        return item;
    }

    /**
     * Closing the native buffers makes the object unusable afterwards; close errors are ignored.
     */
    public void release(){
        if (byteBufferPool != null) {
            byteBufferPool.clear();
        }
        try{
            if(srcNv12Buffer!=null){
                srcNv12Buffer.close();
            }
            if(dstNv12Buffer!=null){
                dstNv12Buffer.close();
            }
        }catch(Exception e){
        }
    }
}
