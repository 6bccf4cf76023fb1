/*
 * Base for watermarks that turn a bitmap from buildBitmap into NV12 bytes plus a per-pixel alpha
 * grid, published together as one immutable WatermarkData. Subclasses call buildNvData when their
 * image changes, and frame code reads getWatermarkData to blend it. ARGB_8888 bitmaps go through
 * RGB565 and ARGB to NV12 via libyuv. The Boolean in the bitmap pair says whether the source
 * bitmap may be recycled after conversion.
 */
package com.ralravex.camera.watermark;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.util.Pair;

import io.github.crow_misia.libyuv.ArgbBuffer;
import io.github.crow_misia.libyuv.Nv12Buffer;
import io.github.crow_misia.libyuv.Rgb565Buffer;

public abstract class Watermark {
    /**
     * The snapshot is replaced whole rather than mutated and is held in a volatile field, so
     * readers see either the old snapshot or the new one.
     */
    private volatile WatermarkData watermarkData;

    public WatermarkData getWatermarkData() {
        return watermarkData;
    }

    public abstract void start();

    public abstract void stop();

    public void release() {
        stop();
        // After release, getWatermarkData returns null and blending skips this watermark until
        // data is rebuilt.
        watermarkData = null;
    }

    private static Bitmap getBitmapRGB565(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        for (int i = 0; i < pix.length; i++) {
            // Clearing the alpha byte leaves only RGB, because alpha is kept separately in the
            // alpha grid.
            pix[i] &= 0x00ffffff;
        }
        return Bitmap.createBitmap(pix, w, h, Bitmap.Config.RGB_565);
    }

    protected synchronized void buildNvData() {
        Pair<Bitmap, Boolean> bitmapPair = buildBitmap();
        if (bitmapPair == null || bitmapPair.second == null) return;
        Bitmap bitmap = bitmapPair.first;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // For configs other than ARGB_8888 the grid stays all zero, which blends the watermark
        // fully opaque.
        int[][] alphaArray = new int[height][width];
        boolean needRecycleSrcBitmap = false;
        //根据水印图像生成透明度数组
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    //提取像素点的透明度(alpha)值 透明度，取值范围是0到255，0表示完全透明，255表示完全不透明
                    int alpha = Color.alpha(bitmap.getPixel(j, i));
                    // Alpha is stored inverted so 0 means opaque: source alpha 255 becomes 0 and a
                    // fully transparent pixel becomes 255, matching the blend weights in YUVUtils.
                    alphaArray[i][j] = 255 - alpha;
                }
            }
            //转换为RGB565
            Bitmap deepCopy = getBitmapRGB565(bitmap);
            // From here on only the RGB565 copy is read, so the source can be recycled now if its
            // pair allows it.
            recycleSourceBitmap(bitmapPair, bitmap, false);
            bitmap = deepCopy;
            needRecycleSrcBitmap = true;
        }
        byte[] watermarkNv12Data = null;
        // Bitmaps in any other config yield WatermarkData with null NV12 bytes, which the blending
        // code skips.
        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            Nv12Buffer nv12Buffer;
            Rgb565Buffer rgb565Buffer = Rgb565Buffer.Factory.allocate(width, height);
            bitmap.copyPixelsToBuffer(rgb565Buffer.asBuffer());
            //从RGB565转化为ARGB
            ArgbBuffer argbBuffer = ArgbBuffer.Factory.allocate(width, height);
            rgb565Buffer.convertTo(argbBuffer);
            //从ARGB转化为NV12
            nv12Buffer = getNv12Buffer(argbBuffer, width, height);
            //生成byte数据
            watermarkNv12Data = nv12Buffer.asByteArray();
            nv12Buffer.close();
            argbBuffer.close();
            rgb565Buffer.close();
        }
        watermarkData = new WatermarkData(watermarkNv12Data, alphaArray, width, height);
        // Recycles the working bitmap when it is the local RGB565 copy or when the source pair
        // allows it.
        recycleSourceBitmap(bitmapPair, bitmap, needRecycleSrcBitmap);
    }

    /**
     * Recycles when the source pair asks for it, or when needRecycleCurrent marks current as a
     * locally made copy.
     */
    private void recycleSourceBitmap(Pair<Bitmap, Boolean> source, Bitmap current, boolean needRecycleCurrent) {
        // Since && binds tighter than ||, this reads as "pair flag is true" or needRecycleCurrent.
        if (source != null && source.second != null && source.second || needRecycleCurrent) {
            current.recycle();
        }
    }

    private Nv12Buffer getNv12Buffer(ArgbBuffer argbBuffer, int width, int height) {
        Nv12Buffer nv12Buffer;
        // 一个像素对应一个Y
        //  V plane for every four pixels, U plane for every four pixels
        nv12Buffer = Nv12Buffer.Factory.allocate(width, height);

        argbBuffer.convertTo(nv12Buffer);
        return nv12Buffer;
    }

    protected abstract Pair<Bitmap, Boolean> buildBitmap();

    protected abstract String getTag();

    public static class WatermarkData {
        /**
         * Layout is bpWidth*bpHeight luma bytes followed by interleaved chroma rows of bpWidth
         * bytes each. The field is null when the bitmap config was not convertible.
         */
        public final byte[] lastNv12Data;
        /**
         * Indexed [row][column] with inverted alpha, where 0 is opaque and 255 is transparent.
         */
        public final int[][] pixelAlphaArr;
        public final int lastWidth;
        public final int lastHeight;

        public WatermarkData(byte[] watermarkNv12Data, int[][] pixelAlphaArr, int width, int height) {
            this.lastNv12Data = watermarkNv12Data;
            this.pixelAlphaArr = pixelAlphaArr;
            this.lastWidth = width;
            this.lastHeight = height;
        }

    }

}
