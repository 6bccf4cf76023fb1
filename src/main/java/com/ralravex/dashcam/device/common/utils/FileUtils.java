package com.ralravex.dashcam.device.common.utils;

import android.content.Context;
import android.os.Environment;

import com.ralravex.dashcam.common.ExternalStorageManager;
import com.ralravex.dashcam.device.systemapi.Storage;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.List;

/**
 * The storage layout. The media folders lie under "ralravex" on the TF card while it is mounted,
 * else under "ralravex" on the internal storage; the internal ones always on the internal storage.
 * Every path ends with '/'. The file helpers hand on to utilcodex.
 */
public final class FileUtils {
    private static final String DIR_TMP = "tmp";
    private static final String DIR_THUMBNAIL = "thumbnail";
    /**
     * Where the card's file system check puts recovered fragments, at the card's root.
     */
    private static final String DIR_LOST = "LOST.DIR";

    private FileUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * The mounted TF card's root, or the internal storage's when no card is mounted.
     */
    private static String getStorageRoot() {
        final String card = Storage.getMountedRemovableSDPath();
        return card != null ? card : getInternalStorageRoot();
    }

    private static String getInternalStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private static String dir(final String root, final String name) {
        return root + File.separator + ExternalStorageManager.DIR_ROOT + File.separator + name + File.separator;
    }

    /**
     * E.g. "/storage/ABCD-1234/ralravex/"; context may be null.
     */
    public static String getRootPath(Context context) {
        return getStorageRoot() + File.separator + ExternalStorageManager.DIR_ROOT + File.separator;
    }

    public static String getBinPath(Context context) {
        return dir(getStorageRoot(), ExternalStorageManager.DIR_BIN);
    }

    public static String getConfigPath(Context context) {
        return dir(getStorageRoot(), ExternalStorageManager.DIR_CONFIG);
    }

    public static String getEventPath(Context context) {
        return dir(getStorageRoot(), ExternalStorageManager.DIR_EVENT);
    }

    public static String getTrackPath(Context context) {
        return dir(getStorageRoot(), ExternalStorageManager.DIR_TRACK);
    }

    public static String getLogPath(Context context) {
        return dir(getStorageRoot(), ExternalStorageManager.DIR_LOG);
    }

    public static String getVideoPath(Context context) {
        return dir(getStorageRoot(), ExternalStorageManager.DIR_VIDEO);
    }

    public static String getPicPath(Context context) {
        return dir(getStorageRoot(), ExternalStorageManager.DIR_PIC);
    }

    public static String getProtectedPath(Context context) {
        return dir(getStorageRoot(), ExternalStorageManager.DIR_PROTECTED);
    }

    public static String getCrashPath(Context context) {
        return dir(getStorageRoot(), ExternalStorageManager.DIR_CRASH);
    }

    public static String getTmpPath(Context context) {
        return dir(getStorageRoot(), DIR_TMP);
    }

    public static String getThumbnailPath(Context context) {
        return dir(getStorageRoot(), DIR_THUMBNAIL);
    }

    /**
     * LOST.DIR at the root of the card (not under "ralravex").
     */
    public static String getLostDirPath(Context context) {
        return getStorageRoot() + File.separator + DIR_LOST + File.separator;
    }

    public static String getInternalBinPath() {
        return dir(getInternalStorageRoot(), ExternalStorageManager.DIR_BIN);
    }

    public static String getInternalCrashPath() {
        return dir(getInternalStorageRoot(), ExternalStorageManager.DIR_CRASH);
    }

    public static String getInternalLogPath() {
        return dir(getInternalStorageRoot(), ExternalStorageManager.DIR_LOG);
    }

    public static String getInternalPicPath() {
        return dir(getInternalStorageRoot(), ExternalStorageManager.DIR_PIC);
    }

    public static String getInternalProtectedPath() {
        return dir(getInternalStorageRoot(), ExternalStorageManager.DIR_PROTECTED);
    }

    public static String getInternalTmpPath() {
        return dir(getInternalStorageRoot(), DIR_TMP);
    }

    public static String getInternalVideoPath() {
        return dir(getInternalStorageRoot(), ExternalStorageManager.DIR_VIDEO);
    }

    public static File getFileByPath(final String filePath) {
        return com.blankj.utilcode.util.FileUtils.getFileByPath(filePath);
    }

    public static boolean isFileExists(final String filePath) {
        return com.blankj.utilcode.util.FileUtils.isFileExists(filePath);
    }

    public static boolean createOrExistsDir(final String dirPath) {
        return com.blankj.utilcode.util.FileUtils.createOrExistsDir(dirPath);
    }

    public static boolean createOrExistsDir(final File file) {
        return com.blankj.utilcode.util.FileUtils.createOrExistsDir(file);
    }

    public static boolean copy(final String srcPath, final String destPath) {
        return com.blankj.utilcode.util.FileUtils.copy(srcPath, destPath);
    }

    public static boolean move(final String srcPath, final String destPath) {
        return com.blankj.utilcode.util.FileUtils.move(srcPath, destPath);
    }

    /**
     * Renames (moves) file to destPath on the same file system; false when it is missing or the
     * rename fails.
     */
    public static boolean renameByPath(final File file, final String destPath) {
        return file != null && file.exists() && destPath != null && file.renameTo(new File(destPath));
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static boolean delete(final String filePath) {
        return com.blankj.utilcode.util.FileUtils.delete(filePath);
    }

    public static boolean delete(final File file) {
        return com.blankj.utilcode.util.FileUtils.delete(file);
    }

    public static boolean deleteAllInDir(final File dir) {
        return com.blankj.utilcode.util.FileUtils.deleteAllInDir(dir);
    }

    public static List<File> listFilesInDir(final String dirPath) {
        return com.blankj.utilcode.util.FileUtils.listFilesInDir(dirPath);
    }

    public static List<File> listFilesInDirWithFilter(final String dirPath, final FileFilter filter) {
        return com.blankj.utilcode.util.FileUtils.listFilesInDirWithFilter(dirPath, filter);
    }

    public static List<File> listFilesInDirWithFilter(final File dir, final FileFilter filter) {
        return com.blankj.utilcode.util.FileUtils.listFilesInDirWithFilter(dir, filter);
    }

    /**
     * The files accepted by filter, in subfolders too when isRecursive, sorted by comparator.
     */
    public static List<File> listFilesInDirWithFilter(final File dir, final FileFilter filter,
                                                      final boolean isRecursive, final Comparator<File> comparator) {
        return com.blankj.utilcode.util.FileUtils.listFilesInDirWithFilter(dir, filter, isRecursive, comparator);
    }

    /**
     * Size of a file, or the total of a folder's files.
     */
    public static long getLength(final String filePath) {
        return com.blankj.utilcode.util.FileUtils.getLength(filePath);
    }

    public static long getLength(final File file) {
        return com.blankj.utilcode.util.FileUtils.getLength(file);
    }

    /**
     * Size of a file (a local path or an http(s) URL), -1 when unknown.
     */
    public static long getFileLength(final String filePath) {
        return com.blankj.utilcode.util.FileUtils.getFileLength(filePath);
    }

    public static String getFileName(final String filePath) {
        return com.blankj.utilcode.util.FileUtils.getFileName(filePath);
    }
}
