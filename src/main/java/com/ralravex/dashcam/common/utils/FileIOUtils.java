package com.ralravex.dashcam.common.utils;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * File reading and writing; hands on to utilcodex.
 */
public final class FileIOUtils {

    private FileIOUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static List<String> readFile2List(final String filePath) {
        return com.blankj.utilcode.util.FileIOUtils.readFile2List(filePath);
    }

    public static String readFile2String(final String filePath) {
        return com.blankj.utilcode.util.FileIOUtils.readFile2String(filePath);
    }

    public static String readFile2String(final File file) {
        return com.blankj.utilcode.util.FileIOUtils.readFile2String(file);
    }

    public static boolean writeFileFromBytesByChannel(final File file, final byte[] bytes, final boolean append) {
        return com.blankj.utilcode.util.FileIOUtils.writeFileFromBytesByChannel(file, bytes, append);
    }

    public static boolean writeFileFromIS(final File file, final InputStream is) {
        return com.blankj.utilcode.util.FileIOUtils.writeFileFromIS(file, is);
    }

    public static boolean writeFileFromString(final String filePath, final String content) {
        return com.blankj.utilcode.util.FileIOUtils.writeFileFromString(filePath, content);
    }

    public static boolean writeFileFromString(final File file, final String content) {
        return com.blankj.utilcode.util.FileIOUtils.writeFileFromString(file, content);
    }

    public static boolean writeFileFromString(final File file, final String content, final boolean append) {
        return com.blankj.utilcode.util.FileIOUtils.writeFileFromString(file, content, append);
    }
}
