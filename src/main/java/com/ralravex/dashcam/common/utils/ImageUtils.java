/*
 * Scales and saves bitmaps. Each call passes straight to the utilcodex ImageUtils method of the
 * same name and arguments.
 */
package com.ralravex.dashcam.common.utils;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Bitmap helpers; hands on to utilcodex.
 */
public final class ImageUtils {

    /**
     * Throws, so the class is used only through its static methods. An instance made by reflection
     * fails as well.
     */
    private ImageUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static Bitmap scale(final Bitmap src, final int newWidth, final int newHeight, final boolean recycle) {
        return com.blankj.utilcode.util.ImageUtils.scale(src, newWidth, newHeight, recycle);
    }

    public static boolean save(final Bitmap src, final File file, final Bitmap.CompressFormat format, final boolean recycle) {
        return com.blankj.utilcode.util.ImageUtils.save(src, file, format, recycle);
    }
}
