// Stand-in for libyuv-android's buffers (io.github.crow-misia.libyuv): the served AAR's JNI
// libraries are built for Android only and cannot load on the JVM host, so the conversions,
// scaling and rotation the project calls are done here in Java, with libyuv's byte layouts
// (NV12: Y plane then interleaved UV; ARGB: B,G,R,A bytes; ABGR: R,G,B,A bytes; RGB565:
// little-endian 16-bit words, red in the high bits) and BT.601 limited-range colour.
package io.github.crow_misia.libyuv;

import java.nio.ByteBuffer;

public abstract class AbstractBuffer {
    protected final ByteBuffer buffer;
    protected final int width;
    protected final int height;

    protected AbstractBuffer(int width, int height, int capacity) {
        this.width = width;
        this.height = height;
        this.buffer = ByteBuffer.allocateDirect(capacity);
    }

    public ByteBuffer asBuffer() {
        return buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] asByteArray() {
        byte[] bytes = new byte[buffer.capacity()];
        return asByteArray(bytes);
    }

    public byte[] asByteArray(byte[] dst) {
        ByteBuffer copy = buffer.duplicate();
        copy.clear();
        copy.get(dst, 0, Math.min(dst.length, copy.capacity()));
        return dst;
    }

    public void close() {
    }

    protected final int get(int index) {
        return buffer.get(index) & 0xFF;
    }

    protected final void put(int index, int value) {
        buffer.put(index, (byte) value);
    }

    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** BT.601 limited range, as libyuv's ARGBToNV12 / NV12ToARGB. */
    static int toY(int r, int g, int b) {
        return clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
    }

    static int toU(int r, int g, int b) {
        return clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
    }

    static int toV(int r, int g, int b) {
        return clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
    }

    /** Returns 0xAARRGGBB (alpha 255) for one YUV sample. */
    static int toRgb(int y, int u, int v) {
        int c = y - 16;
        int d = u - 128;
        int e = v - 128;
        int r = clamp((298 * c + 409 * e + 128) >> 8);
        int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
        int b = clamp((298 * c + 516 * d + 128) >> 8);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
