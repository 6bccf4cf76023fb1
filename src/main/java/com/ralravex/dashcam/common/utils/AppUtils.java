package com.ralravex.dashcam.common.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * App and APK information and silent install; the information hands on to utilcodex.
 */
public final class AppUtils {

    private AppUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static String getAppPackageName() {
        return com.blankj.utilcode.util.AppUtils.getAppPackageName();
    }

    public static String getAppVersionName() {
        return com.blankj.utilcode.util.AppUtils.getAppVersionName();
    }

    public static int getAppVersionCode() {
        return com.blankj.utilcode.util.AppUtils.getAppVersionCode();
    }

    /**
     * The installed package's information, or null when it is not installed.
     */
    public static AppInfo getAppInfo(final String packageName) {
        return AppInfo.of(com.blankj.utilcode.util.AppUtils.getAppInfo(packageName));
    }

    /**
     * The information of an APK file, or null when it can't be parsed.
     */
    public static AppInfo getApkInfo(final String apkFilePath) {
        return AppInfo.of(com.blankj.utilcode.util.AppUtils.getApkInfo(apkFilePath));
    }

    public static AppInfo getApkInfo(final File apkFile) {
        return AppInfo.of(com.blankj.utilcode.util.AppUtils.getApkInfo(apkFile));
    }

    /**
     * Installs (or replaces) the APK without asking, through the package manager's shell command;
     * the app runs with the system uid.
     */
    public static ShellUtils.CommandResult install(final String apkFilePath) {
        return ShellUtils.execCmd("pm install -r \"" + apkFilePath + "\"", false);
    }

    public static ShellUtils.CommandResult install(final File apkFile) {
        return install(apkFile.getAbsolutePath());
    }

    public static boolean isSharedUserIdWithSystem(final String packageName) {
        return "android.uid.system".equals(getSharedUserId(packageName));
    }

    public static boolean isSharedUserIdWithPhone(final String packageName) {
        return "android.uid.phone".equals(getSharedUserId(packageName));
    }

    private static String getSharedUserId(final String packageName) {
        try {
            PackageInfo info = Utils.getApp().getPackageManager().getPackageInfo(packageName, 0);
            return info.sharedUserId;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static class AppInfo extends com.blankj.utilcode.util.AppUtils.AppInfo {
        private AppInfo(com.blankj.utilcode.util.AppUtils.AppInfo info) {
            super(info.getPackageName(), info.getName(), info.getIcon(), info.getPackagePath(),
                    info.getVersionName(), info.getVersionCode(), info.getMinSdkVersion(),
                    info.getTargetSdkVersion(), info.isSystem());
        }

        private static AppInfo of(com.blankj.utilcode.util.AppUtils.AppInfo info) {
            return info == null ? null : new AppInfo(info);
        }
    }
}
