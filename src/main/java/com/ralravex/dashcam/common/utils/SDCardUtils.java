package com.ralravex.dashcam.common.utils;

import android.os.Environment;

import java.io.File;

/**
 * The primary external storage; hands on to utilcodex.
 */
public final class SDCardUtils {

    private SDCardUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static boolean isSDCardEnableByEnvironment() {
        return com.blankj.utilcode.util.SDCardUtils.isSDCardEnableByEnvironment();
    }

    /**
     * The path, or "" when the storage is not mounted.
     */
    public static String getSDCardPathByEnvironment() {
        return com.blankj.utilcode.util.SDCardUtils.getSDCardPathByEnvironment();
    }

    /**
     * The directory, or null when the storage is not mounted.
     */
    public static File getSDCardFileByEnvironment() {
        return isSDCardEnableByEnvironment() ? Environment.getExternalStorageDirectory() : null;
    }
}
