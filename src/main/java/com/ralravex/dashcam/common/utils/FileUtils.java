package com.ralravex.dashcam.common.utils;

import java.io.File;

/**
 * File helpers; hands on to utilcodex.
 */
public final class FileUtils {

    private FileUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static boolean isFileExists(final String filePath) {
        return com.blankj.utilcode.util.FileUtils.isFileExists(filePath);
    }

    public static boolean createOrExistsDir(final File file) {
        return com.blankj.utilcode.util.FileUtils.createOrExistsDir(file);
    }

    public static boolean createFileByDeleteOldFile(final File file) {
        return com.blankj.utilcode.util.FileUtils.createFileByDeleteOldFile(file);
    }

    public static boolean copy(final String srcPath, final String destPath) {
        return com.blankj.utilcode.util.FileUtils.copy(srcPath, destPath);
    }

    public static boolean copy(final File src, final File dest) {
        return com.blankj.utilcode.util.FileUtils.copy(src, dest);
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static boolean delete(final String filePath) {
        return com.blankj.utilcode.util.FileUtils.delete(filePath);
    }

    public static boolean deleteAllInDir(final File dir) {
        return com.blankj.utilcode.util.FileUtils.deleteAllInDir(dir);
    }

    /**
     * Size of a file, or the total of a folder's files.
     */
    public static long getLength(final String filePath) {
        return com.blankj.utilcode.util.FileUtils.getLength(filePath);
    }

    public static long getFsTotalSize(final String anyPathInFs) {
        return com.blankj.utilcode.util.FileUtils.getFsTotalSize(anyPathInFs);
    }

    public static long getFsAvailableSize(final String anyPathInFs) {
        return com.blankj.utilcode.util.FileUtils.getFsAvailableSize(anyPathInFs);
    }
}
