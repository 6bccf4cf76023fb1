/*
 * Checks a downloaded update file before it is installed. For a full-APK update it reads the
 * package info from the file itself. For a patch update it first builds a complete APK by applying
 * the patch to the installed APK, then reads the info from that result. The package name must
 * match the running app and the version code must not be lower than the installed one. The enum
 * result carries the path of the file that was actually checked, which may be the patched APK
 * rather than the downloaded file.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import android.app.Application;

import com.google.archivepatcher.tools.ArchivePatcherTool;
import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.common.utils.FileIOUtils;
import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import java.io.File;

public class ApkChecker
{
    private final static String TAG = "ApkChecker";

    /**
     * Set only inside check(); stays null when the file is not a readable APK or the patch step
     * fails.
     */
    private AppUtils.AppInfo appInfo;
    /**
     * Starts as the downloaded file; replaced by the merged APK path after a successful patch, so
     * later steps and the returned result use the new file.
     */
    private String absPath;

    public ApkChecker(String absPath)
    {
        this.absPath = absPath;
    }

    public AppUtils.AppInfo getAppInfo()
    {
        return appInfo;
    }

    public CheckResult check(byte updateType)
    {
        // Only a full-package update reads metadata straight from the file; other update types
        // leave appInfo as it already was.
        if (updateType == VersionInfoManager.APP_UPDATE_TYPE) {
            appInfo = AppUtils.getApkInfo(absPath);
        }
        // 非完整APK时，按差分包与当前安装包合成新APK
        if (appInfo == null && updateType == VersionInfoManager.APP_PATCH_UPDATE_TYPE) {
            LoggerUtil.w("05", TAG, "start apply patch");
            Application app = Utils.getApp();
            // The currently installed APK is the base the patch is applied to.
            String oldFilePath = app.getPackageResourcePath();
            // The output name is fixed, so each patch run overwrites the previous merged APK in
            // the external cache directory.
            String newFilePath = new File(app.getExternalCacheDir(), "newUpdateFile.apk").getAbsolutePath();
            try {
                // A false return and a thrown error are handled the same way on disk: the partial
                // output file is removed.
                if (ArchivePatcherTool.apply(oldFilePath, absPath, newFilePath)) {
                    // The patch file is deleted before absPath is redirected, so afterwards only
                    // the merged APK remains on disk.
                    LoggerUtil.w("05", TAG, "apply patch success, delete old file=" + new File(absPath).delete());
                    absPath = newFilePath;
                    appInfo = AppUtils.getApkInfo(newFilePath);
                } else {
                    new File(newFilePath).delete();
                    LoggerUtil.w("05", TAG, "apply patch failed, file length=" + new File(absPath).length());
                }
            } catch (Throwable t) {
                new File(newFilePath).delete();
                LoggerUtil.e("05", TAG, "Illegal patch, file length=" + new File(absPath).length() + ", " + LoggerUtil.getStackTraceString(t));
            }
        }

        // A null appInfo covers an unreadable APK, a failed patch, or an update type that is
        // neither of the two handled above; a package-name mismatch rejects an APK that belongs to
        // another app.
        if (appInfo == null || !Utils.getApp().getPackageName().equals(appInfo.getPackageName()))
        {
            long fileLength = FileUtils.getLength(absPath);
            // Files under 1000 bytes are logged in full as text; larger ones are logged only by
            // length, which keeps the log short.
            if (fileLength < 1000) {
                LoggerUtil.e("05", TAG, "Illegal firmware, file content=" + FileIOUtils.readFile2String(absPath));
            } else {
                LoggerUtil.e("05", TAG, "Illegal firmware, file length=" + new File(absPath).length());
            }
            return CheckResult.ILLEGAL_PACKAGE.setFilePath(absPath);
        }
        else if (appInfo.getVersionCode() < AppUtils.getAppVersionCode())
        {
            LoggerUtil.f("05", TAG, "Wrong version code, current=" + AppUtils.getAppVersionCode() + ", download=" + appInfo.getVersionCode());
            return CheckResult.ILLEGAL_VERSION.setFilePath(absPath);
        }
        else
        {
            return CheckResult.SUCCESS.setFilePath(absPath);
        }
    }

    /**
     * Each constant is one shared instance, so the filePath stored on it is shared by every caller
     * and is replaced by the next check().
     */
    public enum CheckResult
    {
        /**
         * 文件包名不符合
         */
        ILLEGAL_PACKAGE,
        /**
         * 文件版本号小于当前app，不允许降级
         */
        ILLEGAL_VERSION,
        /**
         * 文件校验通过
         */
        SUCCESS;

        private String filePath = null;

        /**
         * Returns the same constant, so check() can record the path and return in one expression.
         */
        private CheckResult setFilePath(String filePath)
        {
            this.filePath = filePath;
            return this;
        }

        public String getFilePath()
        {
            return filePath;
        }
    }
}
