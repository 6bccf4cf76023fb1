/*
 * Base for NV12 frame transforms built on libyuv buffers. A subclass supplies apply(src, dst);
 * this class copies the input bytes into src, runs the transform and copies dst out. The result
 * goes either back into the caller's array or into one reusable output array. Both native buffers
 * and the output array are allocated once for a fixed width and height, and release closes the
 * native buffers.
 */
package com.ralravex.camera.utils;

import androidx.arch.core.util.Function;

import io.github.crow_misia.libyuv.Nv12Buffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class BaseFrameFunction implements Function<byte[], byte[]> {
    private final Nv12Buffer src;
    private final Nv12Buffer dst;
    private final byte[] output;

    public BaseFrameFunction(int width, int height) {
        src = Nv12Buffer.Factory.allocate(width, height);
        dst = Nv12Buffer.Factory.allocate(width, height);
        // NV12 size is a full Y plane plus a half-size interleaved UV plane: 1920x1080 gives
        // 2073600 + 1036800 = 3110400 bytes.
        output = new byte[width * height * 3 / 2];
    }

    protected abstract void apply(Nv12Buffer src, Nv12Buffer dst);

    @Override
    public final byte[] apply(byte[] input) {
        apply(input, false);
        return output;
    }

    /**
     * With isSaveToInput true, the result is written back over input instead of output.
     */
    public final void apply(byte[] input, boolean isSaveToInput) {
        ByteBuffer bbSrc = src.asBuffer();
        ByteBuffer bbDst = dst.asBuffer();
        ((Buffer) bbSrc).position(0);
        ((Buffer) bbSrc).mark();
        ((Buffer) bbDst).position(0);
        ((Buffer) bbDst).mark();
        bbSrc.put(input);

        apply(src, dst);

        if (isSaveToInput) {
            dst.asByteArray(input);
        } else {
            dst.asByteArray(output);
        }

        ((Buffer) bbSrc).reset();
        ((Buffer) bbDst).reset();
    }

    public byte[] getOutput() {
        return output;
    }

    public void release() {
        src.close();
        dst.close();
    }
}
