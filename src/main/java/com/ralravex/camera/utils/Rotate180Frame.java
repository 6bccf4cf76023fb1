/*
 * Rotates an NV12 frame by 180 degrees with libyuv, writing the rotated source pixels into the
 * destination buffer passed to apply.
 */
package com.ralravex.camera.utils;

import io.github.crow_misia.libyuv.Nv12Buffer;
import io.github.crow_misia.libyuv.RotateMode;

public class Rotate180Frame extends BaseFrameFunction {
    public Rotate180Frame(int width, int height) {
        super(width, height);
    }

    @Override
    protected void apply(Nv12Buffer srcNv12Buffer, Nv12Buffer dstNv12Buffer) {
        srcNv12Buffer.rotate(dstNv12Buffer, RotateMode.ROTATE_180);
    }
}
