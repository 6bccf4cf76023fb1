/*
 * Singleton that installs application APK updates. checkUpdate looks for a candidate APK in the
 * bin directory. checkAndNotifyMCU records the path, marks the upgrade as running and sends UPS 1
 * to the MCU. performUpgrade hands the path to UpdateManager. installSilently installs the file,
 * clears the flag and sends UPS 0. The isUpgrading flag blocks new checks and notifications while
 * a run is active. getVersionName derives a short version string from the package version name.
 */
package com.ralravex.dashcam.device.executetask.mcu.upgrade;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.common.utils.ShellUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpgradeUtils;

import java.io.File;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeApk extends AbsUpgrade {
    private static final String TAG = "UpgradeApk";
    /**
     * Volatile so isUpgrading() reads without a lock, while writes go through the synchronized
     * setter.
     */
    private volatile boolean    isUpgrading;


    private UpgradeApk() {
        isUpgrading = false;
    }

    public static UpgradeApk getInstance() {
        return SingleInstanceHolder.instance;
    }

    public boolean isUpgrading() {
        return isUpgrading;
    }

    public synchronized void setUpgrading(boolean upgrading) {
        isUpgrading = upgrading;
    }

    /**
     * The flag is cleared and UPS 0 is sent whatever the install result. The caller receives only
     * the result's string form.
     */
    public String installSilently(String filePath) {
        ShellUtils.CommandResult result = AppUtils.install(filePath);
        upgradExit();
        return result.toString();
    }

    @Override
    public void notifyUpdateFail() {
        super.notifyUpdateFail();
        // Clearing the flag here too lets a later check start a new upgrade after a failure.
        setUpgrading(false);
    }

    private void upgradExit() {
        setUpgrading(false);
        McuMessageFactory.getUPSMessage().send(0);
    }

    @Override
    public String checkUpdate() {
        // Returns null while an upgrade is running, so no new candidate is offered.
        if (isUpgrading()) {
            return null;
        }

        return getUpdateApkPath("update.apk");
    }

    @Override
    public boolean checkAndNotifyMCU(String filePath) {
        return checkAndNotifyMCU(filePath, false);
    }
    public boolean checkAndNotifyMCU(String filePath, boolean sync) {
        if (isUpgrading()) {
            logger.Log_f("UpgradeApk ---> it's upgrading!!!");
            return false;
        }
        logger.Log_f("checkAndNotifyMCU, filePath = " + filePath);
        mFilePath = filePath;
        // A missing file returns false before the flag is set, but mFilePath already holds the new
        // path.
        if (!FileUtils.isFileExists(mFilePath)) {
            return false;
        }
        // Set before the MCU is told. It stays set until upgradExit() or notifyUpdateFail() clears
        // it, or until a sync request gets no positive MCU reply.
        setUpgrading(true);
        if (sync) {
            // The sync path waits for the MCU's answer to type 1. A negative answer clears the
            // flag again and is returned.
            boolean accepted = McuMessageFactory.getUPSMessage().sendForResultByType(1);
            if (!accepted) {
                setUpgrading(false);
            }
            return accepted;
        }
        // The async path reports true as soon as UPS 1 is sent. It checks no reply, and the flag
        // stays set.
        McuMessageFactory.getUPSMessage().send(1);
        return true;
    }

    @Override
    public void performUpgrade() {
        logger.Log_e("performUpgrade,   updatePath " + mFilePath);
        UpdateManager.performUpdateApk(1, mFilePath,
                UpdateManager.getUpdateType());
    }

    @Override
    public void stopUpgrade() {

    }
    
    /**
     * The instance is created on the first getInstance() call, when the holder class is
     * initialised.
     */
    private static class SingleInstanceHolder {
        private static final UpgradeApk instance = new UpgradeApk();
    }


    /**
     * Scans the bin directory and returns the first accepted entry in the order listFiles yields.
     * Returns null when the directory is missing or unreadable, or when nothing is accepted.
     */
    public static String getUpdateApkPath(String appUpdateFileName) {
        Application application = Utils.getApp();
        File dir = FileUtils.getFileByPath(
                FileUtils.getBinPath(application));
        File[] files;
        if (dir == null)
            return null;
        // The filter runs once per directory entry and decides acceptance on its own.
        files = dir.listFiles((dir1, name) -> {
            //优先判断是否有指定升级文件的设备
            if (Objects.equals(name, appUpdateFileName)) {
                // An entry whose name equals the requested file name is accepted without any
                // package or version check.
                return true;
            }
            // 再判断是否存在最新的apk可能
            if (name.endsWith(".apk")) {
                final String zipPath = new File(dir1, name).getAbsolutePath();
                // The same tmp.apk path is reused for every candidate. Each copy overwrites it,
                // and it is deleted once its info has been read.
                final File fileTmp = new File(application.getExternalCacheDir(), "tmp.apk");

                final String filePathTemp = fileTmp.getAbsolutePath();
                FileUtils.copy(zipPath, filePathTemp);
                AppUtils.AppInfo apkInfo = AppUtils.getApkInfo(filePathTemp);
                Log.d(TAG, "getUpdateApkPath: " + apkInfo);
                fileTmp.delete();
                // An APK is accepted only if its package matches this app and its version code is
                // not lower than the installed one. For example, installed 120 and file 120
                // passes, unless the file is on the ignore list.
                if (apkInfo != null
                        && application.getPackageName().equals(apkInfo.getPackageName())
                        && apkInfo.getVersionCode() >= AppUtils.getAppVersionCode()) {
                    return !UpgradeUtils.isIgnoreUpgradeFile(zipPath, 0);
                }
            }
            return false;
        });

        if (files != null && files.length > 0) {
            return files[0].getAbsolutePath();
        }

        return null;
    }

    /**
     * Returns "" if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = Utils.getApp()
                .getPackageManager();
        String version = "";

        try {
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(Utils.getApp().getPackageName(),
                            0);
            // A versionName such as "1.0_R01A02V03" yields its first match, "R01A02V03".
            Pattern pattern = Pattern.compile("R(\\d{2})A(\\d{2})V(\\d{2})");
            Matcher matcher = pattern.matcher(packageInfo.versionName);
            if (matcher.find()) {
                version = matcher.group();
            } else {
                // Without a match, the part before the first underscore is returned, so "2.5_beta"
                // gives "2.5" and a name with no underscore is returned whole.
                String[] str = packageInfo.versionName.split("_");
                return str[0];
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
