// Stand-in for libyuv-android's AbgrBuffer (see AbstractBuffer): libyuv ABGR is R,G,B,A in memory,
// the byte order of an ARGB_8888 Bitmap.
package io.github.crow_misia.libyuv;

import android.graphics.Bitmap;

public final class AbgrBuffer extends AbstractBuffer {
    public static final Factory Factory = new Factory();

    private AbgrBuffer(int width, int height) {
        super(width, height, width * height * 4);
    }

    public static final class Factory {
        private Factory() {
        }

        public AbgrBuffer allocate(int width, int height) {
            return new AbgrBuffer(width, height);
        }
    }

    public Bitmap asBitmap() {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            int o = i * 4;
            colors[i] = (get(o + 3) << 24) | (get(o) << 16) | (get(o + 1) << 8) | get(o + 2);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}
