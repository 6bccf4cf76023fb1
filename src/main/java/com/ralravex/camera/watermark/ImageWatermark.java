/*
 * Watermark built from a fixed bitmap given at construction. start converts it to NV12 data, and
 * stop has nothing to halt.
 */
package com.ralravex.camera.watermark;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

public class ImageWatermark extends Watermark {
    private static final String TAG = "ImageWatermark";
    /**
     * The false flag stops the base class from recycling the caller's bitmap.
     */
    private final Pair<Bitmap, Boolean> bitmap;

    public ImageWatermark(Bitmap bitmap) {
        this.bitmap = new Pair<>(bitmap, false);
    }

    @Override
    public void start() {
        buildNvData();
    }

    @Override
    public void stop() {

    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected Pair<Bitmap, Boolean> buildBitmap() {
        return bitmap;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

}
