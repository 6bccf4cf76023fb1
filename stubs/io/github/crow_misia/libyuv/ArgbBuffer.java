// Stand-in for libyuv-android's ArgbBuffer (see AbstractBuffer): libyuv ARGB is B,G,R,A in memory.
package io.github.crow_misia.libyuv;

public final class ArgbBuffer extends AbstractBuffer {
    public static final Factory Factory = new Factory();

    private ArgbBuffer(int width, int height) {
        super(width, height, width * height * 4);
    }

    public static final class Factory {
        private Factory() {
        }

        public ArgbBuffer allocate(int width, int height) {
            return new ArgbBuffer(width, height);
        }
    }

    public void convertTo(Nv12Buffer dst) {
        int uvBase = width * height;
        int uvStride = ((width + 1) / 2) * 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int o = (y * width + x) * 4;
                dst.put(y * width + x, toY(get(o + 2), get(o + 1), get(o)));
            }
        }
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                // Chroma is the average of the 2x2 block.
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = 0; dy < 2 && y + dy < height; dy++) {
                    for (int dx = 0; dx < 2 && x + dx < width; dx++) {
                        int o = ((y + dy) * width + x + dx) * 4;
                        b += get(o);
                        g += get(o + 1);
                        r += get(o + 2);
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                int i = uvBase + (y / 2) * uvStride + x;
                dst.put(i, toU(r, g, b));
                dst.put(i + 1, toV(r, g, b));
            }
        }
    }
}
