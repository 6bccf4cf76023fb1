/*
 * Makes sure the companion daemon app is installed at least at the version bundled in this app's
 * assets, then starts its service. init runs on an io thread: if the installed version is not
 * below currentVersionCode from DaemonService.properties, it only starts the service. Otherwise it
 * copies the bundled APK to the external cache dir and installs it when the daemon is missing or
 * older than that APK. The outcomes below end in startDaemonService, which lists this app's main
 * and :remote process names in the intent.
 */
package com.ralravex.dashcam.device.executetask.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;

import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.common.utils.FileIOUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class DaemonAppManager {
    private static final String TAG = "DaemonApp";
    public static final DaemonAppManager INSTANCE = new DaemonAppManager();
    private static final String DAEMON_APP = "com.ralravex.dashcam.device.daemon";
    private static final String DAEMON_SERVICE = "com.ralravex.dashcam.device.daemon.DaemonService";

    private DaemonAppManager() {
    }

    public void init() {
        RxUtil.runOnIo(ignored -> {
            AppUtils.AppInfo appInfo = AppUtils.getAppInfo(DAEMON_APP);
            AssetManager assets = Utils.getApp().getAssets();
            // 如果已安装的守护App版本不低于配置文件中的版本，则只启动服务，不更新App。
            if (appInfo != null) {
                try (InputStream inputStream = assets.open("DaemonService.properties")) {
                    Properties properties = new Properties();
                    properties.load(inputStream);
                    String currentVersionCode = properties.getProperty("currentVersionCode", "0");
                    int versionCode = NumberUtils.parseInt(currentVersionCode);
                    // Example: properties say 5 and the installed app reports 7, so 5 <= 7 and no
                    // APK is copied.
                    if (versionCode <= appInfo.getVersionCode()) {
                        startDaemonService();
                        return;
                    }
                } catch (Exception e) {
                    LoggerUtil.e("10", TAG, "load daemon service properties error=" + LoggerUtil.getStackTraceString(e));
                }
            }
            File destFile = new File(Utils.getApp().getExternalCacheDir(), "DaemonService-release.apk");
            try {
                // If the copy fails, whatever daemon is already installed is started without any
                // install attempt.
                if (!FileIOUtils.writeFileFromIS(destFile, assets.open("DaemonService-release.apk"))) {
                    startDaemonService();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                startDaemonService();
                return;
            }
            // With no daemon installed, the copied file is installed when present; otherwise the
            // service start is attempted anyway.
            if (appInfo == null) {
                if (destFile.exists()) {
                    install(destFile);
                } else {
                    startDaemonService();
                    LoggerUtil.w("10", TAG, "file not exists");
                }
            } else {
                AppUtils.AppInfo apkInfo = AppUtils.getApkInfo(destFile);
                int versionCode = appInfo.getVersionCode();
                // Installs only when the bundled APK's versionCode is strictly newer than the
                // installed one; an equal version just starts the service.
                if (versionCode < apkInfo.getVersionCode()) {
                    install(destFile);
                } else {
                    startDaemonService();
                }
            }
        });
    }

    /**
     * The service is started after install whatever result AppUtils.install returns.
     */
    private void install(File file) {
        LoggerUtil.w("10", TAG, "start install");
        LoggerUtil.w("10", TAG, "install " + AppUtils.install(file));
        startDaemonService();
    }

    private void startDaemonService() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(DAEMON_APP,
                    DAEMON_SERVICE));
            ArrayList<String> processNames = new ArrayList<>();
            processNames.add(Utils.getApp().getPackageName());
            processNames.add(Utils.getApp().getPackageName() + ":remote");
            intent.putExtra("processNames", processNames);
            Utils.getApp().startService(intent);
            LoggerUtil.i("10", TAG, "start service");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Targets the same daemon service component but sends only the operator_type extra, with no
     * process list.
     */
    public static void printCpuAndAllMem() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(DAEMON_APP,
                    DAEMON_SERVICE));
            intent.putExtra("ralravex.intent.extra.operator_type", 1000);
            Utils.getApp().startService(intent);
            LoggerUtil.i("10", TAG, "start service");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
