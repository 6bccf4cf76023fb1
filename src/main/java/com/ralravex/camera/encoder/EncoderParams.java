/*
 * Describes an encoder configuration and serves as the map key in EncoderManager. For that reason
 * equals and hashCode cover the same fields: every final field, but not the mutable aac flag.
 */
package com.ralravex.camera.encoder;

import androidx.annotation.NonNull;

import java.util.Objects;

public class EncoderParams {
    public final int width;
    public final int height;
    public final int frameRate;
    public final int bitRate;
    public final int keyFrameInterval;
    public final boolean justNv12;
    public boolean aac;

    public EncoderParams(int width, int height, int frameRate, int bitRate, int keyFrameInterval,
                         boolean aac) {
        this(width, height, frameRate, bitRate, keyFrameInterval, aac, false);
    }

    public EncoderParams(int width, int height, int frameRate, int bitRate, int keyFrameInterval,
                         boolean aac, boolean justNv12) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.keyFrameInterval = keyFrameInterval;
        this.aac = aac;
        this.justNv12 = justNv12;
    }

    /**
     * A shorthand that sets bitRate to 0, keyFrameInterval to 1 and aac to false.
     */
    public EncoderParams(int width, int height, int frameRate, boolean justNv12) {
        this(width, height, frameRate, 0, 1, false, justNv12);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EncoderParams that = (EncoderParams) o;

        return (width == that.width)
                && (height == that.height) && (frameRate == that.frameRate) &&
                (bitRate == that.bitRate) && (keyFrameInterval == that.keyFrameInterval)
                && (justNv12 == that.justNv12);
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height, frameRate, bitRate, keyFrameInterval, justNv12);
    }

    @NonNull
    @Override
    public String toString() {
        // The br field shows bitRate divided by 8 and then by 1024 using integer division, so
        // 4,000,000 gives 488. aac appears here even though equals ignores it.
        return "w=" + width + ",h=" + height + ",fr=" + frameRate + ",br=" +
                (bitRate / 8 / 1024) + ",aac=" + (aac ? '1' : '0');
    }
}
