// Stand-in for libyuv-android's Rgb565Buffer (see AbstractBuffer): little-endian 16-bit words,
// red in the high 5 bits, as Bitmap.copyPixelsToBuffer writes an RGB_565 bitmap.
package io.github.crow_misia.libyuv;

public final class Rgb565Buffer extends AbstractBuffer {
    public static final Factory Factory = new Factory();

    private Rgb565Buffer(int width, int height) {
        super(width, height, width * height * 2);
    }

    public static final class Factory {
        private Factory() {
        }

        public Rgb565Buffer allocate(int width, int height) {
            return new Rgb565Buffer(width, height);
        }
    }

    public void convertTo(ArgbBuffer dst) {
        for (int i = 0; i < width * height; i++) {
            int w = get(i * 2) | (get(i * 2 + 1) << 8);
            int r = (w >> 11) & 0x1F;
            int g = (w >> 5) & 0x3F;
            int b = w & 0x1F;
            int o = i * 4;
            dst.put(o, (b << 3) | (b >> 2));
            dst.put(o + 1, (g << 2) | (g >> 4));
            dst.put(o + 2, (r << 3) | (r >> 2));
            dst.put(o + 3, 0xFF);
        }
    }
}
