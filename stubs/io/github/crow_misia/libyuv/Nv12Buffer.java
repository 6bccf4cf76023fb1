// Stand-in for libyuv-android's Nv12Buffer (see AbstractBuffer).
package io.github.crow_misia.libyuv;

public final class Nv12Buffer extends AbstractBuffer {
    public static final Factory Factory = new Factory();

    private Nv12Buffer(int width, int height) {
        super(width, height, width * height + ((width + 1) / 2) * ((height + 1) / 2) * 2);
    }

    public static final class Factory {
        private Factory() {
        }

        public Nv12Buffer allocate(int width, int height) {
            return new Nv12Buffer(width, height);
        }
    }

    private int uvIndex(int x, int y) {
        return width * height + (y / 2) * ((width + 1) / 2) * 2 + (x / 2) * 2;
    }

    /** Scales into dst, whose size is the target size. */
    public void scale(Nv12Buffer dst, FilterMode filterMode) {
        // LINEAR and BOX take the same bilinear path as BILINEAR here, whereas libyuv filters only
        // horizontally for LINEAR and averages boxes of source pixels for BOX when shrinking, so
        // results can differ from the library for those modes.
        boolean point = filterMode == FilterMode.NONE;
        for (int y = 0; y < dst.height; y++) {
            for (int x = 0; x < dst.width; x++) {
                dst.put(y * dst.width + x, sample(x, y, dst.width, dst.height, 0, point));
            }
        }
        for (int y = 0; y < dst.height; y += 2) {
            for (int x = 0; x < dst.width; x += 2) {
                int i = dst.uvIndex(x, y);
                dst.put(i, sample(x, y, dst.width, dst.height, 1, point));
                dst.put(i + 1, sample(x, y, dst.width, dst.height, 2, point));
            }
        }
    }

    /** plane 0 = Y, 1 = U, 2 = V; (x, y) are luma coordinates in a dstW x dstH frame. */
    private int sample(int x, int y, int dstW, int dstH, int plane, boolean point) {
        double sx = (x + 0.5) * width / dstW - 0.5;
        double sy = (y + 0.5) * height / dstH - 0.5;
        if (point) {
            return at(clampX((int) ((long) x * width / dstW)), clampY((int) ((long) y * height / dstH)), plane);
        }
        int x0 = clampX((int) Math.floor(sx));
        int y0 = clampY((int) Math.floor(sy));
        int x1 = clampX(x0 + (plane == 0 ? 1 : 2));
        int y1 = clampY(y0 + (plane == 0 ? 1 : 2));
        double fx = Math.max(0, Math.min(1, sx - Math.floor(sx)));
        double fy = Math.max(0, Math.min(1, sy - Math.floor(sy)));
        double top = at(x0, y0, plane) * (1 - fx) + at(x1, y0, plane) * fx;
        double bottom = at(x0, y1, plane) * (1 - fx) + at(x1, y1, plane) * fx;
        return (int) Math.round(top * (1 - fy) + bottom * fy);
    }

    private int clampX(int x) {
        return Math.max(0, Math.min(width - 1, x));
    }

    private int clampY(int y) {
        return Math.max(0, Math.min(height - 1, y));
    }

    private int at(int x, int y, int plane) {
        if (plane == 0) {
            return get(y * width + x);
        }
        return get(uvIndex(x, y) + plane - 1);
    }

    /** Rotates into dst; for 90 and 270 degrees dst must have the swapped size. */
    public void rotate(Nv12Buffer dst, RotateMode rotateMode) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] p = rotatePoint(x, y, rotateMode);
                dst.put(p[1] * dst.width + p[0], get(y * width + x));
            }
        }
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                // The chroma sample covers x..x+1, y..y+1: its rotated block starts at the
                // rotated corner with the smallest coordinates.
                int[] a = rotatePoint(x, y, rotateMode);
                int[] b = rotatePoint(Math.min(x + 1, width - 1), Math.min(y + 1, height - 1), rotateMode);
                int i = uvIndex(x, y);
                int j = dst.uvIndex(Math.min(a[0], b[0]), Math.min(a[1], b[1]));
                dst.put(j, get(i));
                dst.put(j + 1, get(i + 1));
            }
        }
    }

    private int[] rotatePoint(int x, int y, RotateMode rotateMode) {
        switch (rotateMode) {
            case ROTATE_90:
                return new int[]{height - 1 - y, x};
            case ROTATE_180:
                return new int[]{width - 1 - x, height - 1 - y};
            case ROTATE_270:
                return new int[]{y, width - 1 - x};
            default:
                return new int[]{x, y};
        }
    }

    /** Mirrors left to right into dst, which has the same size. */
    public void mirrorTo(Nv12Buffer dst) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst.put(y * width + x, get(y * width + width - 1 - x));
            }
        }
        int chromaWidth = (width + 1) / 2;
        for (int y = 0; y < height; y += 2) {
            for (int c = 0; c < chromaWidth; c++) {
                int i = uvIndex(c * 2, y);
                int j = dst.uvIndex((chromaWidth - 1 - c) * 2, y);
                dst.put(j, get(i));
                dst.put(j + 1, get(i + 1));
            }
        }
    }

    public void convertTo(AbgrBuffer dst) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = uvIndex(x, y);
                int rgb = toRgb(get(y * width + x), get(i), get(i + 1));
                int o = (y * width + x) * 4;
                dst.put(o, rgb >> 16);
                dst.put(o + 1, rgb >> 8);
                dst.put(o + 2, rgb);
                dst.put(o + 3, 0xFF);
            }
        }
    }
}
