/*
 * Drives a device update from download to install and reports its stages to the server as UPD
 * codes. update() records the type and, when the backup battery is sufficient, confirmUpdate
 * starts a download. The download listener's callbacks report progress, and its handleFile passes
 * the finished file to updateApk, updateSystem or updateEnc according to mUpdateType. The static
 * mUpdateStatus, mUpdateType and mCurProtocolType are shared by every path, and the private send
 * overloads move mUpdateStatus according to the code before forwarding it through ProtocolControl.
 * Before an APK or system install, prior DefMMKV values are snapshotted and new ones written with
 * KEY_FIRMWARE_UPDATING set, so checkUpdateStatus can judge the result after a restart, report it
 * once and notify UpdateNotify listeners.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeApk;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeMCU;
import com.ralravex.dashcam.device.executetask.qms.QmsBufferManager;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPD;
import com.ralravex.dashcam.device.executetask.qms.task.DMRTask;
import com.ralravex.dashcam.device.executetask.task.UpgradeAndroid;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.UPDCode;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_05;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_F1;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.BaseBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CountNumberManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;
import com.ralravex.dashcam.device.systemapi.SystemUpdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class UpdateManager {
    private static final String TAG = "UpdateManager";
    private UpdateManager() {
    }

    /**
     * Persisted so the protocol type chosen by setCurProtocolType survives a restart; the static
     * initializer reads it back.
     */
    private static final String KEY_CUR_PROTOCOL_TYPE = "KEY_UPD_CUR_PROTOCOL_TYPE";
    private static final String KEY_FIRMWARE_UPDATE_TIME = "KEY_UPD_FIRMWARE_UPDATE_TIME";
    private static final String KEY_SYSTEM_UPDATE_TIME = "KEY_UPD_SYSTEM_UPDATE_TIME";
    private static final String KEY_LAST_FIRMWARE_VERSION = "KEY_UPD_LAST_FIRMWARE_VERSION";
    private static final String KEY_LAST_SYSTEM_VERSION = "KEY_UPD_LAST_SYSTEM_VERSION";
    private static final String KEY_LAST_SYSTEM_VERSION_FOR_REPORT = "KEY_UPD_LAST_SYSTEM_VERSION_FOR_REPORT";
    /**
     * Holds SystemClock.elapsedRealtime() taken just before an APK install; checkUpdateStatus
     * compares it with the clock after restart to tell a reboot apart from a failed install.
     */
    private static final String KEY_FIRMWARE_UPDATE_SYSTEM_CLOCK_TIME = "KEY_FIRMWARE_UPDATE_SYSTEM_CLOCK_TIME";
    private static final String KEY_LAST_FIRMWARE_VERSION_CODE = "KEY_UPD_LAST_FIRMWARE_VERSION_CODE";
    /**
     * Set to true right before an APK or system install and cleared by the next checkUpdateStatus,
     * so the post-restart result is reported only once.
     */
    private static final String KEY_FIRMWARE_UPDATING = "KEY_UPD_FIRMWARE_UPDATING";
    private static final String KEY_MCU_UPGRADE_TIMESTAMP = "KEY_MCU_UPGRADE_TIMESTAMP";
    /**
     * The two _TEMP keys keep the MCU timestamp and version as they were before the latest
     * accepted MCU upgrade, so restoreMcuUpgradeInfo can put them back.
     */
    private static final String KEY_MCU_UPGRADE_TIMESTAMP_TEMP = "KEY_MCU_UPGRADE_TIMESTAMP_TEMP";
    private static final String KEY_MCU_LAST_VERSION = "KEY_MCU_LAST_VERSION";
    private static final String KEY_MCU_LAST_VERSION_TEMP = "KEY_MCU_LAST_VERSION_TEMP";
    /**
     * Persisted update type, read after restart to choose how checkUpdateStatus judges success; -1
     * means none was saved.
     */
    private static final String KEY_UPDATE_TYPE = "KEY_UPD_UPDATE_TYPE";
    /**
     * The install file paths are saved so notifyUpdateSuccess can find the file and delete it
     * after a confirmed update.
     */
    private static final String KEY_UPDATE_APK_PATH = "KEY_UPDATE_APK_PATH";
    private static final String KEY_UPDATE_SYSTEM_PATH = "KEY_UPDATE_SYSTEM_PATH";

    /**
     * Source-only marker grouping the three byte states that mUpdateStatus can take.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UpdateStatus {
        byte DOWNLOADING = 0;
        byte CANCELED = 1;
        byte UPDATING = 2;
    }

    /**
     * Update status
     */
    private static volatile byte mUpdateStatus = UpdateStatus.CANCELED;

    /**
     * download apk file tool
     */
    private static final FileDownloadManager DOWNLOAD_MANAGER = new FileDownloadManager();

    /**
     * Listener registry shared with outside code; every stage of the update is broadcast through
     * it.
     */
    private static final UpdateNotify UPDATE_NOTIFY = UpdateNotify.getInstance();

    /**
     * Current upgrade type
     */
    private static volatile byte mUpdateType = 0;

    /**
     * Sent with every UPD report by sendDirectly; volatile because it is written by
     * setCurProtocolType and read from download and install callbacks.
     */
    private static volatile int mCurProtocolType;

    static {
        // Falls back to 2 when no protocol type has been saved yet.
        mCurProtocolType = DefMMKV.instance().getInt(KEY_CUR_PROTOCOL_TYPE, 2);
    }

    /**
     * Updates the in-memory value and persists it, so the static initializer restores it after a
     * restart.
     */
    public static void setCurProtocolType(int curProtocolType) {
        LoggerUtil.f("05", TAG, "protocol type=" + curProtocolType);
        mCurProtocolType = curProtocolType;
        DefMMKV.instance().saveInt(KEY_CUR_PROTOCOL_TYPE, mCurProtocolType);
    }

    public static int getCurProtocolType() {
        return mCurProtocolType;
    }

    /**
     * File download listener
     */
    private static final FileDownloadManager.OnDownloadListener DOWNLOAD_LISTENER = new FileDownloadManager.OnDownloadListener() {
        // Makes the MCU header check in isAbortDownload run at most once per download attempt; it
        // is reset whenever an attempt starts.
        private boolean isCheckedFile = false;

        @Override
        public void onStart() {
            // A new download must check the MCU header again, so the flag is cleared before
            // anything else.
            isCheckedFile = false;

            // Reports the start with try time 0; sendStartDownload sets the status to DOWNLOADING,
            // which isDownloading and the low-power listener rely on.
            sendStartDownload(0);
            LoggerUtil.f("05", TAG, "Download is start.");

            UPDATE_NOTIFY.forEach(l -> l.onStartDownload(mUpdateType));
        }

        @Override
        public void onStartOnEveryTime() {
            // Called on every attempt, including retries, so a retried MCU download has its header
            // checked again.
            isCheckedFile = false;
        }

        @Override
        public void onConnectFailure(int responseCode, final int time) {
            LoggerUtil.f("05", TAG, "connect is failed, the number of retries is " + time);

            // HTTP 404 and 410 are recorded with code 7 and subcode 48; any other response code is
            // recorded with code 6 and subcode 33, before the failure is reported.
            if (responseCode == 404 || responseCode == 410) {
                QmsUPD.At.lastUpdateCode = 7;
                QmsUPD.At.lastUpdateSubCode = 48;
            } else {
                QmsUPD.At.lastUpdateCode = 6;
                QmsUPD.At.lastUpdateSubCode = 33;
            }

            // sendDownloadFail sets the status to CANCELED, and the downloadFail code makes send
            // delete the partly downloaded file.
            sendDownloadFail(time);

            UPDATE_NOTIFY.forEach(l -> l.onConnectFailed(time, mUpdateType));
        }

        @Override
        public void onFailed(final int time) {
            LoggerUtil.f("05", TAG, "Download is failed, the number of retries is " + time);

            // When no retries are configured and the download manager was cancelled, the failure
            // is dropped without a report or listener call, so a cancellation does not also appear
            // as a download failure.
            if (ProtocolControl.get(IProtocolConfig.UPD.class).getMaxDownloadRetry() == 0) {
                if(DOWNLOAD_MANAGER.isCancel()) {
                    return;
                }
            }

            QmsUPD.At.lastUpdateSubCode = 33;

            sendDownloadFail(time);

            UPDATE_NOTIFY.forEach(l -> l.onDownloadFailed(time, mUpdateType));
        }

        @Override
        public void onOverSize(final int time) {
            // An oversized file is reported as a refused update, which sets CANCELED and deletes
            // the target file through send.
            LoggerUtil.f("05", TAG, "over size");

            sendRefuseUpdate(time);

            UPDATE_NOTIFY.forEach(l -> l.onOverSize(time, mUpdateType));
        }

        @Override
        public void onTimeout(final int time) {
            LoggerUtil.f("05", TAG, "Download is timeout, the number of retries is " + time);

            // A timeout clears the subcode to -1 and is then reported the same way as a download
            // failure.
            QmsUPD.At.lastUpdateSubCode = -1;

            sendDownloadFail(time);

            UPDATE_NOTIFY.forEach(l -> l.onDownloadFailed(time, mUpdateType));
        }

        @Override
        public void onDownloadSuccess(final int time) {
            // Listeners hear of the success before the server does; sendDownloadSuccessfully then
            // moves the status to UPDATING through send.
            UPDATE_NOTIFY.forEach(l -> l.onDownloadSuccess(time, mUpdateType));
            LoggerUtil.f("05", TAG, "Download is successful, the number of retries is " + time);
            sendDownloadSuccessfully(time);
        }

        @Override
        public boolean isAbortDownload(String filePath, long length) {
            // Only MCU downloads are checked, only once, and only after more than 128 bytes exist,
            // because the header check reads 128 bytes. For example, length 100 keeps downloading
            // unchecked, while the first call with length 4096 runs the check.
            if (isCheckedFile || mUpdateType != VersionInfoManager.MCU_UPDATE_TYPE || length <= 128) {
                return false;
            }

            // Check the header of the MCU file once.
            isCheckedFile = true;
            LoggerUtil.f("05", TAG, "check is abort download, length=" + length);
            // Returning true aborts the download; that happens when the first 128 bytes do not
            // match the full MCU version.
            return !UpgradeMCU.getInstance().isEncFileValid(filePath, 128, VersionInfoManager.Other.getFullMcuVersion());
        }

        @Override
        public void onAbortDownload(int time) {
            LoggerUtil.f("05", TAG, "abort download, try time=" + time);
            // An aborted MCU download is recorded with subcode 50 and reported as version
            // incorrect, which cancels the status and deletes the file.
            QmsUPD.At.lastUpdateSubCode = 50;
            sendVersionIncorrect(time);
            UPDATE_NOTIFY.forEach(l -> l.onAbortDownload(time, mUpdateType));
        }

        @Override
        public void handleFile(int time, String absPath) {
            // When the protocol forbids updating with ignition on and ignition is on, the
            // downloaded file is refused with subcode 18 and try time 1, whatever the real try
            // count was.
            if (!ProtocolControl.get(IProtocolConfig.UPD.class).allowUpdateWhenIgnOn() &&
                IgnitionManager.getInstance().isIgnitionOn()) {
                LoggerUtil.f("05", TAG, "refuse update because ign on");
                QmsUPD.At.lastUpdateSubCode = 18;
                sendRefuseUpdate(1);
                return;
            }

            // Both app types call updateApk with type 0, which updateApk then stores in
            // mUpdateType; any type not matched here leaves the file unhandled.
            if (mUpdateType == VersionInfoManager.APP_UPDATE_TYPE) {
                updateApk(time, absPath, (byte) 0);
            } else if (mUpdateType == VersionInfoManager.APP_PATCH_UPDATE_TYPE) {
                updateApk(time, absPath, (byte) 0);
            } else if (mUpdateType == VersionInfoManager.SYSTEM_UPDATE_TYPE) {
                updateSystem(time, absPath);
            } else if (mUpdateType == VersionInfoManager.MCU_UPDATE_TYPE) {
                updateEnc(time, absPath);
            }
        }

        @Override
        public void onErrorCode(final int time, final int code) {
            // Raw codes from the downloader still go through send, so a code matching one of its
            // known values also changes mUpdateStatus.
            send(time, (short) code);
        }
    };

    static {
        // Registers for external power events at class load; a disconnect is handled exactly like
        // low power.
        ExternalPowerManager.getInstance().addListener(new BaseBatteryManager.BatteryListener() {
            @Override
            public void onPowerLow() {
                // Acts only while downloading and only when the backup battery cannot cover the
                // update; an install that is already running is left alone.
                if (!BackupBatteryManager.getInstance().isBatterySufficient()) {
                    if (isDownloading()) {
                        LoggerUtil.f("05", TAG, "Cancel update by power low");

                        // cancel update
                        cancelUpdateByBatteryLow();
                        // The refuseUpdateByBatteryLow code does not make send delete the file, so
                        // the partial download is removed here.
                        deleteFile(); // delete file
                    }
                }
            }

            @Override
            public void onDisconnected() {
                onPowerLow();
            }
        });
    }

    /**
     * True while downloading or installing; CANCELED is the only idle state.
     */
    public static boolean isUpdating() {
        return isDownloading() || mUpdateStatus == UpdateStatus.UPDATING;
    }

    /**
     * Reads the persisted flag, so it stays true across a restart until checkUpdateStatus consumes
     * it.
     */
    public static boolean isCheckUpdating() {
        return DefMMKV.instance().get(KEY_FIRMWARE_UPDATING, false);
    }

    public static boolean isDownloading() {
        return mUpdateStatus == UpdateStatus.DOWNLOADING;
    }

    public static byte getUpdateStatus() {
        return mUpdateStatus;
    }

    /**
     * Whether the message is still handled while updating.
     */
    public static boolean isReceiverWhenUpdating(BaseTrackAirMessage message) {
        // The F1 and 05 record-config binary messages always pass; instanceof is false for null,
        // so this test is safe before the null check below.
        if ((message instanceof BaseBinMessage) &&
            (BaseRecordCfg.getRecordIdStr(RecordCfg_F1.class).equals(message.cmd) || BaseRecordCfg.getRecordIdStr(RecordCfg_05.class).equals(message.cmd))) {
            return true;
        }

        // Apart from those, only null is rejected and only UPD, EUD and PFA commands or +SACK and
        // +SACK:GT prefixes are let through during an update.
        if (message == null || !("UPD".equals(message.cmd) || "EUD".equals(message.cmd)
            || "PFA".equals(message.cmd) || "+SACK".equals(message.prefix) || "+SACK:GT".equals(message.prefix))) {
            return false;
        } else {
            return true;
        }
    }

    public static void setUpdateType(final byte updateType) {
        mUpdateType = updateType;
    }

    /**
     * The type is stored before the battery check so that even the low-battery refusal code is
     * built for the new type.
     */
    public static void update(byte updateType) {
        LoggerUtil.f("05", TAG, "The current update type=" + updateType + ", the last update type =" + mUpdateType);
        mUpdateType = updateType;
        if (BackupBatteryManager.getInstance().isBatterySufficient()) {
            confirmUpdate();
        } else {
            cancelUpdateByBatteryLow();
        }
    }

    /**
     * cancelUpdate sets CANCELED and stops the download before the refusal is sent, so no further
     * download callbacks see an active update.
     */
    private static void cancelUpdateByBatteryLow() {
        LoggerUtil.f("05", TAG, "Cancel update by battery low");
        cancelUpdate();
        send(UPDCode.refuseUpdateByBatteryLow(mUpdateType));
        UPDATE_NOTIFY.forEach(l -> l.onCancelByBatteryLow(mUpdateType));
    }

    /**
     * Same sequence as the battery case but with the backend-cancel code, which also makes send
     * delete the downloaded file.
     */
    public static void cancelUpdateByBackendServer() {
        LoggerUtil.f("05", TAG, "Cancel update by backend server.");
        cancelUpdate();
        send(UPDCode.backendServerCancel(mUpdateType));

        UPDATE_NOTIFY.forEach(l -> l.onCancelByBackendServer(mUpdateType));
    }

    /**
     * Meant to run after a restart; it does nothing while this process is still downloading or
     * installing.
     */
    public static void checkUpdateStatus() {
        if (isUpdating()) {
            return;
        }

        LoggerUtil.f("05", TAG, "Check update status");

        if (DefMMKV.instance().get(KEY_FIRMWARE_UPDATING, false)) {
            // The flag is cleared before judging, so a crash during reporting cannot make the same
            // result be reported twice.
            DefMMKV.instance().save(KEY_FIRMWARE_UPDATING, false);

            // The stored int is narrowed to a byte; the default -1 survives the cast and marks a
            // missing type.
            byte updateType = (byte) DefMMKV.instance().getInt(KEY_UPDATE_TYPE, -1);
            LoggerUtil.f("05", TAG, "Updating, type=" + updateType);

            if (updateType == -1) {
                LoggerUtil.f("05", TAG, "Update type failed");
            } else {
                // Only the system and app types are judged below; any other saved type clears the
                // flag without a report.
                mUpdateType = updateType;

                if (mUpdateType == VersionInfoManager.SYSTEM_UPDATE_TYPE) {
                    String currPlatformVersion = SystemUpdate.getBuildId();
                    String lastPlatformVersion = DefMMKV.instance().get(KEY_LAST_SYSTEM_VERSION);
                    LoggerUtil.f("05", TAG, "currPlatformVersion=" + currPlatformVersion + ", lastPlatformVersion=" + lastPlatformVersion);
                    // Success means a saved build id exists and differs from the running one. For
                    // example, saved A and current B is success; saved A and current A, or nothing
                    // saved, is failure.
                    boolean success = !TextUtils.isEmpty(lastPlatformVersion) && !Objects.equals(currPlatformVersion, lastPlatformVersion);
                    // Must be called before reporting the result.
                    UpgradeAndroid.getInstance(Utils.getApp()).clearPackageAfterFinish();
                    if (success) {
                        LoggerUtil.f("05", TAG, "Update successful");
                        sendUpdateSuccess();
                        notifyUpdateSuccess(KEY_UPDATE_SYSTEM_PATH, mUpdateType);
                    } else {
                        LoggerUtil.f("05", TAG, "Update failed");
                        sendUpdateFail();
                        UPDATE_NOTIFY.forEach(l -> l.onUpdateFailed(mUpdateType));
                    }
                } else if (mUpdateType == VersionInfoManager.APP_UPDATE_TYPE || mUpdateType == VersionInfoManager.APP_PATCH_UPDATE_TYPE) {
                    int currAppVersionCode = AppUtils.getAppVersionCode();
                    // With no saved code the current code is used, so the two compare equal and
                    // the clock test decides.
                    int lastAppVersionCode = DefMMKV.instance().getInt(KEY_LAST_FIRMWARE_VERSION_CODE, AppUtils.getAppVersionCode());
                    long lastUpdateSystemClock = DefMMKV.instance().getLong(KEY_FIRMWARE_UPDATE_SYSTEM_CLOCK_TIME, -1L);
                    LoggerUtil.f("05", TAG, "currAppVersionCode=" + currAppVersionCode + ", lastAppVersionCode=" + lastAppVersionCode
                        + ", currUpdateSystemClock=" + SystemClock.elapsedRealtime() + ", lastUpdateSystemClock=" + lastUpdateSystemClock);

                    // Success if the version code grew, or if it is unchanged and the saved clock
                    // is missing or behind the current elapsedRealtime. For example, saved 500000
                    // ms, and a reboot restarts the clock at 60000 ms: 500000 < 60000 fails;
                    // without a reboot, 600000 ms gives success.
                    boolean success = (currAppVersionCode > lastAppVersionCode)
                        || (currAppVersionCode == lastAppVersionCode && (lastUpdateSystemClock == -1 || lastUpdateSystemClock < SystemClock.elapsedRealtime()));

                    if (success) {
                        LoggerUtil.f("05", TAG, "Update successful");
                        // A successful app update resets all counters and drops UPD and EUD
                        // messages through clearRBuf in both buffer managers before reporting
                        // success.
                        CountNumberManager.resetAll();
                        List<String> list = Arrays.asList("UPD", "EUD");
                        TrackAirBufferManager.getInstance().clearRBuf(list);
                        QmsBufferManager.getInstance().clearRBuf(list);
                        sendUpdateSuccess();
                        notifyUpdateSuccess(KEY_UPDATE_APK_PATH, mUpdateType);
                        // The DMR task is run with true only after the success report and file
                        // cleanup.
                        DMRTask.getInstance().execute(true);
                    } else {
                        LoggerUtil.f("05", TAG, "Update failed");
                        sendUpdateFail();
                        UPDATE_NOTIFY.forEach(l -> l.onUpdateFailed(mUpdateType));
                    }
                }
            }
        }
    }

    /**
     * Looks up the file saved under the given key, asks every listener, and deletes the file
     * unless at least one listener returned false.
     */
    public static void notifyUpdateSuccess(String keyUpdatePath, int updateType) {
        String filePath = DefMMKV.instance().get(keyUpdatePath);
        // A one-element array lets the lambda record a veto, because captured locals must be
        // effectively final.
        final boolean[] canDelete = {true};
        UPDATE_NOTIFY.forEach(l -> {
            if (!l.onUpdateSuccessful(filePath, updateType)) {
                canDelete[0] = false;
            }
        });
        // With no listeners registered the flag stays true and the file is deleted.
        if (canDelete[0]) {
            deleteFile(filePath);
        } else {
            LoggerUtil.w("05", TAG, "do not delete file=" + filePath);
        }
    }

    /**
     * A null or empty path is only logged; the result of the delete is ignored.
     */
    private static void deleteFile(String file) {
        LoggerUtil.f("05", TAG, "[deleteFile] file: " + file);

        if (TextUtils.isEmpty(file)) {
            return;
        }

        new File(file).delete();
    }

    /**
     * Deletes the download target for the current mUpdateType (download directory plus
     * type-specific name) and returns whether that worked; send logs the result.
     */
    private static boolean deleteFile() {
        String path = FileDownloadManager.getFilePath() + getFileName(mUpdateType);
        File file = new File(path);
        return file.delete();
    }

    public static String getLastFirmwareVersion() {
        return DefMMKV.instance().get(KEY_LAST_FIRMWARE_VERSION);
    }

    public static String getLastSystemVersion() {
        return DefMMKV.instance().get(KEY_LAST_SYSTEM_VERSION_FOR_REPORT);
    }

    /**
     * The stored -1 sentinel is returned as null, so callers can tell "never updated" from a real
     * time.
     */
    public static Long getFirmwareUpdateTime() {
        long time = DefMMKV.instance().getLong(KEY_FIRMWARE_UPDATE_TIME, -1L);
        if (time == -1) {
            return null;
        } else {
            return time;
        }
    }

    /**
     * Same -1-to-null mapping as getFirmwareUpdateTime, for the system update time.
     */
    public static Long getSystemUpdateTime() {
        long time = DefMMKV.instance().getLong(KEY_SYSTEM_UPDATE_TIME, -1L);
        if (time == -1) {
            return null;
        } else {
            return time;
        }
    }

    /**
     * Confirm the update
     */
    private static void confirmUpdate() {
        // Check the network first, and then check the URL.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO) {
            // Without a network the update is refused with subcode 32 and try time 0, and no
            // download starts.
            QmsUPD.At.lastUpdateSubCode = 32;
            LoggerUtil.f("05", TAG, "no network");
            sendRefuseUpdate(0);
            return;
        }

        String url = ProtocolControl.get(IProtocolConfig.UPD.class).getDownloadURL();
        // An empty download URL is refused with subcode 33.
        if (TextUtils.isEmpty(url)) {
            QmsUPD.At.lastUpdateSubCode = 33;
            sendRefuseUpdate(0);
            LoggerUtil.f("05", TAG, "URL is empty or longer than 100, url=" + url);
            return;
        }

        // The file name depends on mUpdateType, so the type must be set before this point;
        // deleteFile() relies on the same name.
        String fileName = getFileName(mUpdateType);
        byte protocol = ProtocolControl.get(IProtocolConfig.UPD.class).getDownloadProtocol();
        // Protocol 0 uses download and 2 uses downloadByFtp; any other value is refused with
        // subcode 32. In both download branches listeners hear confirmUpdate first, then the
        // confirm code moves the status to DOWNLOADING.
        switch (protocol) {
            case 0:
                UPDATE_NOTIFY.forEach(l -> l.confirmUpdate(mUpdateType));
                send(UPDCode.confirmUpdate(mUpdateType));
                // The two download calls take their arguments in different orders: here the
                // listener comes last, while in downloadByFtp it comes before the user name and
                // password.
                DOWNLOAD_MANAGER.download(
                    url,
                    (byte) 0,
                    fileName,
                    ProtocolControl.get(IProtocolConfig.UPD.class).getDownloadTimeout(),
                    ProtocolControl.get(IProtocolConfig.UPD.class).getMaxDownloadRetry(),
                    ProtocolControl.get(IProtocolConfig.UPD.class).getDownloadUserName(),
                    ProtocolControl.get(IProtocolConfig.UPD.class).getDownloadPassword(),
                    DOWNLOAD_LISTENER
                );
                break;
            case 2:
                UPDATE_NOTIFY.forEach(l -> l.confirmUpdate(mUpdateType));
                send(UPDCode.confirmUpdate(mUpdateType));
                DOWNLOAD_MANAGER.downloadByFtp(url,
                    fileName,
                    ProtocolControl.get(IProtocolConfig.UPD.class).getDownloadTimeout(),
                    ProtocolControl.get(IProtocolConfig.UPD.class).getMaxDownloadRetry(),
                    DOWNLOAD_LISTENER,
                    ProtocolControl.get(IProtocolConfig.UPD.class).getDownloadUserName(),
                    ProtocolControl.get(IProtocolConfig.UPD.class).getDownloadPassword()
                );
                break;
            default:
                QmsUPD.At.lastUpdateSubCode = 32;
                sendRefuseUpdate(0);
                LoggerUtil.f("05", TAG, "Download protocol error, protocol=" + protocol);
                break;
        }
    }

    public static byte getUpdateType() {
        return mUpdateType;
    }

    /**
     * Accepts a system zip only when its META-INF/com/android/metadata entry has a post-build
     * version above the pre-build version and the running build matches the pre-build. It also
     * accepts when only pre-build is missing; a missing entry, a missing post-build or any
     * exception yields false.
     */
    public static boolean checkSystemPkgVersion(String absPath) {
        try (ZipFile zipFile = new ZipFile(absPath)) {
            ZipEntry entry = zipFile.getEntry("META-INF/com/android/metadata");
            if (entry != null) {
                String postBuild = null;
                String preBuild = null;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        LoggerUtil.e("05", TAG, line);
                        // Only the text between the first and second "=" is kept as the value;
                        // lines with no "=" are skipped.
                        String[] split = line.split("=");
                        if (split.length < 2) {
                            continue;
                        }

                        if ("post-build".equals(split[0])) {
                            postBuild = split[1];
                        } else if ("pre-build".equals(split[0])) {
                            preBuild = split[1];
                        }
                    }
                } catch (IOException e) {
                    LoggerUtil.e("05", TAG, "read metadata error=" + LoggerUtil.getStackTraceString(e));
                }

                // Both builds are reduced to their dotted version parts; a null result means no
                // V-prefixed component was found.
                String[] postVerNumbers = matcherSystemVersion(postBuild);
                String[] preVerNumbers = matcherSystemVersion(preBuild);
                if (postVerNumbers == null) {
                    LoggerUtil.f("05", TAG, "not found post build");
                    return false;
                } else if (preVerNumbers == null) {
                    return true;
                }

                // The first index where the post number is larger decides the outcome. For
                // example, pre 1.2.3 and post 1.2.4 reach index 2, where 4 > 3, and then the
                // running build must match 1.2.3; if no index is larger the package is rejected.
                for (int i = 0; i < postVerNumbers.length; i++) {
                    if (NumberUtils.parseInt(postVerNumbers[i]) > NumberUtils.parseInt(preVerNumbers[i])) {
                        // The package must be built on top of the current system version.
                        String currPlatformVersion = SystemUpdate.getBuildId();
                        String[] verNumbers = matcherSystemVersion(currPlatformVersion);
                        // The running build's version parts must equal the pre-build parts
                        // exactly; a running build without a V component yields null, and the
                        // comparison fails.
                        boolean compare = Arrays.equals(verNumbers, preVerNumbers);
                        if (!compare) {
                            LoggerUtil.f("05", TAG, "version compare failed. pre=" + preBuild + ", curr=" + currPlatformVersion);
                        }
                        return compare;
                    }
                }

                LoggerUtil.f("05", TAG, "version compare failed. pre=" + preBuild + ", post=" + postBuild);
                return false;
            } else {
                // When the metadata entry is missing, the names of all entries are logged before
                // falling through to false.
                StringBuilder sb = new StringBuilder();
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                sb.append("entry is null, entries=");
                while (entries.hasMoreElements()) {
                    sb.append(entries.nextElement().getName()).append(",");
                }
                LoggerUtil.f("05", TAG, sb.toString());
            }
        } catch (Throwable e) {
            LoggerUtil.f("05", TAG, "read zip error=" + LoggerUtil.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Splits the build string on "/" and takes the first component starting with V, without the V,
     * split on dots. For example, "x/y/V1.25.3/user" gives ["1", "25", "3"]; null input or no such
     * component gives null.
     */
    private static String[] matcherSystemVersion(String build) {
        if (build != null) {
            String[] comps = build.split("/");
            for (String comp : comps) {
                if (comp.startsWith("V")) {
                    return comp.substring(1).split("\\.");
                }
            }
        }
        return null;
    }

    public static boolean verifySystemPkg(final String absPath) {
        // The callback writes into the AtomicBoolean; the value is read as soon as
        // verifyUpdateFileForRecovery returns, so a callback that has not run by then leaves it
        // false.
        final AtomicBoolean result = new AtomicBoolean(false);
        SystemUpdate.verifyUpdateFileForRecovery(absPath, result::set);
        LoggerUtil.f("05", TAG, "verifySystemPkg=" + absPath + ", result=" + result.get());
        return result.get();
    }

    public static void updateSystem(final int tryTime, final String absPath) {
        updateSystem(tryTime, absPath, true);
    }

    /**
     * Order matters: battery, version check from the metadata, onStartUpdate, optional recovery
     * verification, then the start report sent with sendForResult true, and only then the install.
     */
    public static void updateSystem(final int tryTime, final String absPath, final boolean needToVerifySystemPkg) {
        LoggerUtil.f("05", TAG, "start update, ZIP path: " + absPath);
        mUpdateType = 11;

        if (BackupBatteryManager.getInstance().isBatterySufficient()) {
            // A rejected package is reported as failed, which cancels the status, and both the
            // download target and the given path are deleted.
            if (!checkSystemPkgVersion(absPath)) {
                sendUpdateFail();
                deleteFile(absPath);
                UPDATE_NOTIFY.forEach(l -> l.onIllegalFirmware(mUpdateType));
                return;
            }
            UPDATE_NOTIFY.forEach(l -> l.onStartUpdate(mUpdateType));

            // Callers may skip the recovery verification by passing false; the version check above
            // always runs.
            if (!needToVerifySystemPkg || verifySystemPkg(absPath)) {
                sendStartUpdate(tryTime, true);
                performUpdateSystem(tryTime, absPath);
            } else {
                sendUpdateFail();
                deleteFile(absPath);
                UPDATE_NOTIFY.forEach(l -> l.onIllegalFirmware(mUpdateType));
            }
        } else {
            LoggerUtil.f("05", TAG, "Cancel update by battery low");

            // A low battery does not delete the file here; the cancel-by-battery-low code leaves
            // it in place.
            sendCancelUpdateByBatteryLow(tryTime);

            UPDATE_NOTIFY.forEach(l -> l.refuseUpdateByBatteryLow(mUpdateType));
        }
    }

    /**
     * @param APKAbsPathAndName APK path and name e.g., /xxx/yyy.apk
     */
    public static void updateApk(final int tryTime, final String APKAbsPathAndName, final byte updateType) {
        LoggerUtil.f("05", TAG, "start update, APK path : " + APKAbsPathAndName);
        mUpdateType = updateType;

        // The checker's result also carries the file path used for deletion and install, and its
        // app info supplies the version code reported on a version mismatch.
        final ApkChecker apkChecker = new ApkChecker(APKAbsPathAndName);
        final ApkChecker.CheckResult CHECK_RESULT = apkChecker.check(updateType);
        final AppUtils.AppInfo APP_INFO = apkChecker.getAppInfo();
        final String FILE_PATH = CHECK_RESULT.getFilePath();

        // An illegal package is recorded with subcode 50; both rejections report version incorrect
        // and delete the file, but only the version case passes the two version codes, with -1
        // when no app info was read.
        if (CHECK_RESULT == ApkChecker.CheckResult.ILLEGAL_PACKAGE) {
            QmsUPD.At.lastUpdateSubCode = 50;
            sendVersionIncorrect(tryTime);
            deleteFile(FILE_PATH);
            UPDATE_NOTIFY.forEach(l -> l.onIllegalFirmware(mUpdateType));
            return;
        } else if (CHECK_RESULT == ApkChecker.CheckResult.ILLEGAL_VERSION) {
            sendVersionIncorrect(tryTime);
            deleteFile(FILE_PATH);
            UPDATE_NOTIFY.forEach(l -> l.onWrongFirmwareVerCode(
                AppUtils.getAppVersionCode(),
                APP_INFO == null ? -1 : APP_INFO.getVersionCode(),
                mUpdateType
            ));
            return;
        }

        if (BackupBatteryManager.getInstance().isBatterySufficient()) {
            // With the screen off the APK is installed at once; with the screen on the MCU is
            // asked first.
            if (!ScreenOnOffManager.getInstance().isScreenOn()) {
                LoggerUtil.f("05", TAG, "screen off");
                performUpdateApk(tryTime, FILE_PATH, updateType);
            } else {
                // Check and notify MCU before installing the APK.
                LoggerUtil.f("05", TAG, "Notify mcu");
                boolean result = UpgradeApk.getInstance().checkAndNotifyMCU(FILE_PATH);
                LoggerUtil.f("05", TAG, "Notify mcu=" + result);
                // When the MCU accepts, only the start report is sent and the install is not
                // started here; when it declines, the install goes ahead directly.
                if (result) {
                    sendStartUpdate(tryTime);
                } else {
                    performUpdateApk(tryTime, FILE_PATH, updateType);
                }
            }
        } else {
            LoggerUtil.f("05", TAG, "Cancel update by battery low");

            sendCancelUpdateByBatteryLow(tryTime);

            UPDATE_NOTIFY.forEach(l -> l.refuseUpdateByBatteryLow(mUpdateType));
        }
    }

    public static void performUpdateApk(final int tryTime, final String absPath, final byte updateType) {
        // Marked UPDATING before listeners are told, so isUpdating is already true inside their
        // callbacks.
        mUpdateStatus = UpdateStatus.UPDATING;
        LoggerUtil.f("05", TAG, "onStartUpdate 1");
        UPDATE_NOTIFY.forEach(l -> l.onStartUpdate(mUpdateType));
        LoggerUtil.f("05", TAG, "onStartUpdate 2");
        // The install runs inside a SaveStateManager UPGRADE_APK callback; the prior values read
        // first are used to roll back on failure.
        SaveStateManager.getInstance().notifyListener(o -> {
            LoggerUtil.f("05", TAG, "Start save status.");
            DefMMKV mmkv = DefMMKV.instance();
            final String lastFWVersion = mmkv.get(KEY_LAST_FIRMWARE_VERSION);
            final int lastFWVersionCode = mmkv.getInt(KEY_LAST_FIRMWARE_VERSION_CODE, -1);
            final long lastUpdateTime = mmkv.getLong(KEY_FIRMWARE_UPDATE_TIME, -1L);
            final boolean lastUpdatingFirmware = mmkv.get(KEY_FIRMWARE_UPDATING, false);
            final int lastUpdateType = mmkv.getInt(KEY_UPDATE_TYPE, -1);
            final String lastUpdateApkPath = mmkv.get(KEY_UPDATE_APK_PATH);
            // Saving the running version before the install gives checkUpdateStatus a baseline to
            // compare against after the restart.
            mmkv.save(KEY_LAST_FIRMWARE_VERSION, AppUtils.getAppVersionName());
            mmkv.saveInt(KEY_LAST_FIRMWARE_VERSION_CODE, AppUtils.getAppVersionCode());
            mmkv.saveLong(KEY_FIRMWARE_UPDATE_TIME, System.currentTimeMillis());
            mmkv.saveLong(KEY_FIRMWARE_UPDATE_SYSTEM_CLOCK_TIME, SystemClock.elapsedRealtime());
            mmkv.save(KEY_FIRMWARE_UPDATING, true);
            mmkv.saveInt(KEY_UPDATE_TYPE, updateType);
            mmkv.save(KEY_UPDATE_APK_PATH, absPath);
            // commitAll is called to commit the stored values before the pauses and the install;
            // its result is only logged.
            LoggerUtil.f("05", TAG, "Start install APK, path=" + absPath + ", commit=" + MMKVManager.commitAll());

            try {
                // The callback blocks its thread for at least two seconds in total, around
                // SaveStateManager.sync, before installing.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            SaveStateManager.getInstance().sync();

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String result = UpgradeApk.getInstance().installSilently(absPath);
            LoggerUtil.f("05", TAG, "Installation result=" + result);

            // The saved state is rolled back when the result lacks "Success" or when the platform
            // version number is below 1.25; only otherwise does the device reboot.
            if (!result.contains("Success") || VersionInfoManager.Other.getPlatformVersionNumber() < 1.25) {
                // Roll back the saved state.
                mmkv.save(KEY_LAST_FIRMWARE_VERSION, lastFWVersion);
                mmkv.saveInt(KEY_LAST_FIRMWARE_VERSION_CODE, lastFWVersionCode);
                mmkv.saveLong(KEY_FIRMWARE_UPDATE_TIME, lastUpdateTime);
                // No earlier system-clock value was snapshotted, so the key is removed and a later
                // check falls back to the -1 case.
                mmkv.remove(KEY_FIRMWARE_UPDATE_SYSTEM_CLOCK_TIME);
                mmkv.save(KEY_FIRMWARE_UPDATING, lastUpdatingFirmware);
                mmkv.saveInt(KEY_UPDATE_TYPE, lastUpdateType);
                mmkv.save(KEY_UPDATE_APK_PATH, lastUpdateApkPath);
                sendUpdateFail();
                // The rollback is synced after the failure report, so the restored values are
                // persisted too.
                SaveStateManager.getInstance().sync();
                UPDATE_NOTIFY.forEach(l -> l.onUpdateFailed(mUpdateType));
            } else {
                LoggerUtil.f("05", TAG, "Install success, platform ver=" + SystemUpdate.getBuildId());
                RebootManager.reboot();
            }
        }, SaveStateManager.NotifyType.UPGRADE_APK);
    }

    private static void performUpdateSystem(int time, final String zipAbsPath) {
        // Same snapshot, write, commit and sync sequence as the APK path, but with the system keys
        // and the UPGRADE_SYSTEM notify type.
        mUpdateStatus = UpdateStatus.UPDATING;
        SaveStateManager.getInstance().notifyListener((o) -> {
            DefMMKV mmkv = DefMMKV.instance();
            final String lastSystemVer = mmkv.get(KEY_LAST_SYSTEM_VERSION);
            final String lastSystemVerForReport = mmkv.get(KEY_LAST_SYSTEM_VERSION_FOR_REPORT);
            final long lastUpdateTime = mmkv.getLong(KEY_SYSTEM_UPDATE_TIME, -1L);
            final boolean lastUpdatingFirmware = mmkv.get(KEY_FIRMWARE_UPDATING, false);
            final int lastUpdateType = mmkv.getInt(KEY_UPDATE_TYPE, -1);
            final String lastUpdateSystemPath = mmkv.get(KEY_UPDATE_SYSTEM_PATH);

            // The running build id is saved so that a different build after restart counts as
            // success.
            mmkv.save(KEY_LAST_SYSTEM_VERSION, SystemUpdate.getBuildId());
            mmkv.save(KEY_LAST_SYSTEM_VERSION_FOR_REPORT, VersionInfoManager.Other.getPlatformVersion());
            mmkv.saveLong(KEY_SYSTEM_UPDATE_TIME, System.currentTimeMillis());
            mmkv.save(KEY_FIRMWARE_UPDATING, true);
            mmkv.saveInt(KEY_UPDATE_TYPE, VersionInfoManager.SYSTEM_UPDATE_TYPE);
            mmkv.save(KEY_UPDATE_SYSTEM_PATH, zipAbsPath);

            LoggerUtil.f("05", TAG, "Start install package, path=" + zipAbsPath + ", commit=" + MMKVManager.commitAll());

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            SaveStateManager.getInstance().sync();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // If the install restarts the device, the process ends and the timer below never
            // fires.
            UpgradeAndroid.getInstance(Utils.getApp()).startUpgradeAndroid(zipAbsPath);
            // Still running after 5 minutes: the installation failed, roll back.
            RxUtil.timer(5L, TimeUnit.MINUTES).subscribe(l -> {
                LoggerUtil.f("05", TAG, "Install failed");
                UpgradeAndroid.getInstance(Utils.getApp()).notifyUpgradeFailed();
                UpgradeAndroid.getInstance(Utils.getApp()).notifyUpgradeFinish();
                mmkv.save(KEY_LAST_SYSTEM_VERSION, lastSystemVer);
                mmkv.save(KEY_LAST_SYSTEM_VERSION_FOR_REPORT, lastSystemVerForReport);
                mmkv.saveLong(KEY_SYSTEM_UPDATE_TIME, lastUpdateTime);
                mmkv.save(KEY_FIRMWARE_UPDATING, lastUpdatingFirmware);
                mmkv.saveInt(KEY_UPDATE_TYPE, lastUpdateType);
                mmkv.save(KEY_UPDATE_SYSTEM_PATH, lastUpdateSystemPath);
                sendUpdateFail();
                SaveStateManager.getInstance().sync();
                UPDATE_NOTIFY.forEach(listener -> listener.onUpdateFailed(mUpdateType));
            });
        }, SaveStateManager.NotifyType.UPGRADE_SYSTEM);
    }

    /**
     * Update the device through the enc file
     *
     * @param encAbsPath encrypted file path
     */
    public static void updateEnc(final int tryTime, final String encAbsPath) {
        updateEnc(tryTime, encAbsPath, false);
    }

    /**
     * When the MCU accepts the file, the previous MCU timestamp and version are copied to the
     * _TEMP keys, then the current version and time are saved and the start is reported. When it
     * refuses, subcode 48 is set and a direct call reports a refusal, otherwise a failure.
     */
    public static void updateEnc(final int tryTime, final String encAbsPath, final boolean direct) {
        LoggerUtil.f("05", TAG, "Start to update MCU. try time=" + tryTime + ", path=" + encAbsPath);

        mUpdateType = 1;

        if (BackupBatteryManager.getInstance().isBatterySufficient()) {
            boolean result = UpgradeMCU.getInstance().checkAndNotifyMCU(encAbsPath);
            LoggerUtil.f("05", TAG, "Notify mcu=" + result);

            if (result) {
                // The copies must be made before the two saves below overwrite the originals,
                // otherwise restoreMcuUpgradeInfo would have nothing to restore.
                DefMMKV.instance().save(KEY_MCU_UPGRADE_TIMESTAMP_TEMP, DefMMKV.instance().get(KEY_MCU_UPGRADE_TIMESTAMP));
                DefMMKV.instance().save(KEY_MCU_LAST_VERSION_TEMP, DefMMKV.instance().get(KEY_MCU_LAST_VERSION,""));
                DefMMKV.instance().save(KEY_MCU_LAST_VERSION, VersionInfoManager.Other.getMcuVersion());
                DefMMKV.instance().save(KEY_MCU_UPGRADE_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
                sendStartUpdate(tryTime);
            } else {
                QmsUPD.At.lastUpdateSubCode = 48;
                if (direct) {
                    sendRefuseUpdate(tryTime);
                } else {
                    sendUpdateFail();
                }
                UPDATE_NOTIFY.forEach(l -> l.mcuRefuseUpdate(mUpdateType));
            }
        } else {
            LoggerUtil.f("05", TAG, "Cancel update by battery low");

            sendCancelUpdateByBatteryLow(tryTime);

            UPDATE_NOTIFY.forEach(l -> l.refuseUpdateByBatteryLow(mUpdateType));
        }
    }

    public static void restoreMcuUpgradeInfo() {
        // Copies both _TEMP values back, undoing the saves updateEnc makes when the MCU accepts a
        // file.
        DefMMKV.instance().save(KEY_MCU_UPGRADE_TIMESTAMP, DefMMKV.instance().get(KEY_MCU_UPGRADE_TIMESTAMP_TEMP));
        DefMMKV.instance().save(KEY_MCU_LAST_VERSION, DefMMKV.instance().get(KEY_MCU_LAST_VERSION_TEMP));
    }

    /**
     * Get last MCU version
     */
    public static String getMcuLastVersion() {
        return DefMMKV.instance().get(KEY_MCU_LAST_VERSION);
    }

    /**
     * Get last MCU update time stamp
     */
    public static String getMcuLastUpgradeTimeStamp() {
        // Reads the _TEMP copy, which updateEnc fills with the timestamp held before the latest
        // accepted MCU file.
        return String.valueOf(DefMMKV.instance().get(KEY_MCU_UPGRADE_TIMESTAMP_TEMP));
    }


    /**
     * Send update message "UPD": update successful
     */
    public static void sendUpdateSuccess() {
        // Each send helper sets the status itself; send then sets it again from the code, and
        // success and failure codes also delete the download target.
        mUpdateStatus = UpdateStatus.CANCELED;
        send(UPDCode.updateSuccessfully(mUpdateType));
    }

    /**
     * Send update message "UPD": refuse update
     */
    public static void sendRefuseUpdate(final int time) {
        mUpdateStatus = UpdateStatus.CANCELED;
        send(time, UPDCode.refuseUpdate(mUpdateType));
    }

    /**
     * Send update message "UPD": refuse update, without changing the status
     */
    public static void sendRefuseUpdateDirectly(final int tryTime) {
        // Bypasses send, so neither the status nor the downloaded file is touched.
        sendDirectly(tryTime, UPDCode.refuseUpdate(mUpdateType));
    }

    /**
     * Send update message "UPD": version incorrect
     */
    private static void sendVersionIncorrect(final int time) {
        mUpdateStatus = UpdateStatus.CANCELED;
        send(time, UPDCode.versionIncorrect(mUpdateType));
    }

    /**
     * Send update message "UPD": update failed
     */
    public static void sendUpdateFail() {
        mUpdateStatus = UpdateStatus.CANCELED;
        send(UPDCode.updateFail(mUpdateType));
    }

    /**
     * Send update message "UPD": start update
     */
    private static void sendStartUpdate(final int time) {
        sendStartUpdate(time, false);
    }

    /**
     * Send update message "UPD": start update
     */
    private static void sendStartUpdate(final int time, final boolean sendForResult) {
        mUpdateStatus = UpdateStatus.UPDATING;
        send(time, UPDCode.startUpdate(mUpdateType), sendForResult);
    }

    /**
     * Send update message "UPD": update cancelled by low battery
     */
    private static void sendCancelUpdateByBatteryLow(final int time) {
        mUpdateStatus = UpdateStatus.CANCELED;
        send(time, UPDCode.cancelUpdateByBatteryLow(mUpdateType));
    }

    /**
     * Send update message "UPD": download failed
     */
    private static void sendDownloadFail(final int time) {
        mUpdateStatus = UpdateStatus.CANCELED;
        send(time, UPDCode.downloadFail(mUpdateType));
    }

    /**
     * Send update message "UPD": download successful
     */
    private static void sendDownloadSuccessfully(final int time) {
        // The status is not set here; send moves it to UPDATING because this is the
        // download-successful code.
        send(time, UPDCode.downloadSuccessfully(mUpdateType));
    }

    /**
     * Send update message "UPD": start download
     */
    private static void sendStartDownload(final int time) {
        // Sets DOWNLOADING; the start-download code makes send set the same value again.
        mUpdateStatus = UpdateStatus.DOWNLOADING;
        send(time, UPDCode.startDownload(mUpdateType));
    }

    /**
     * Send code to server
     */
    public static void send(final short CODE) {
        send(0, CODE);
    }

    static private void send(final int time, final short CODE) {
        send(time, CODE, false);
    }

    /**
     * Each comparison builds the code for the current mUpdateType, so the type must be set before
     * sending. Confirm and start-download mean DOWNLOADING; refusal, backend cancel, download
     * failure, version incorrect, success and failure mean CANCELED and delete the target file;
     * battery codes mean CANCELED; start-update and download-success mean UPDATING; any other code
     * keeps the status.
     */
    static private void send(final int time, final short CODE, boolean sendForResult) {
        if (CODE == UPDCode.confirmUpdate(mUpdateType) || CODE == UPDCode.startDownload(mUpdateType)) {
            mUpdateStatus = UpdateStatus.DOWNLOADING;
        } else if (CODE == UPDCode.refuseUpdate(mUpdateType) || CODE == UPDCode.backendServerCancel(mUpdateType)
            || CODE == UPDCode.downloadFail(mUpdateType) || CODE == UPDCode.versionIncorrect(mUpdateType)
            || CODE == UPDCode.updateSuccessfully(mUpdateType) || CODE == UPDCode.updateFail(mUpdateType)) {
            mUpdateStatus = UpdateStatus.CANCELED;
            LoggerUtil.e("05", TAG, "code=" + CODE + ", delete file=" + deleteFile());
        } else if (CODE == UPDCode.refuseUpdateByBatteryLow(mUpdateType) || CODE == UPDCode.cancelUpdateByBatteryLow(mUpdateType)) {
            mUpdateStatus = UpdateStatus.CANCELED;
        } else if (CODE == UPDCode.startUpdate(mUpdateType) || CODE == UPDCode.downloadSuccessfully(mUpdateType)) {
            mUpdateStatus = UpdateStatus.UPDATING;
        }
        LoggerUtil.e("05", TAG, "send --> code = " + CODE);

        sendDirectly(time, CODE, sendForResult);
    }

    static private void sendDirectly(final int time, final short CODE) {
        sendDirectly(time, CODE, false);
    }

    static private void sendDirectly(final int time, final short CODE, final boolean sendForResult) {
        // Every report carries the current update type and protocol type along with the code, try
        // time and result flag.
        ProtocolControl.INSTANCE.REPORT.sendUPD(mUpdateType, mCurProtocolType, CODE, time, sendForResult);
    }

    /**
     * Cancel update
     */
    public static void cancelUpdate() {
        // The status is set before the download is cancelled, so a callback fired during
        // cancellation already sees CANCELED.
        mUpdateStatus = UpdateStatus.CANCELED;
        DOWNLOAD_MANAGER.cancelDownload();
    }

    /**
     * MCU selects the encrypted file name and system selects the system file name; any other type,
     * including both app types, uses the APK name.
     */
    private static String getFileName(int applyType) {
        return applyType == VersionInfoManager.MCU_UPDATE_TYPE
            ? FileDownloadManager.ENC_FILE_NAME
            : applyType == VersionInfoManager.SYSTEM_UPDATE_TYPE ? FileDownloadManager.SYSTEM_FILE_NAME : FileDownloadManager.APK_FILE_NAME;
    }

    /**
     * Singleton registry of update listeners; adding a listener triggers no extra action.
     */
    public static class UpdateNotify extends BaseStateManager<UpdateNotify.UpdateStatusListener> {
        private UpdateNotify() {
        }

        private static final UpdateNotify INSTANCE = new UpdateNotify();

        public static UpdateNotify getInstance() {
            return INSTANCE;
        }

        /**
         * Called when a listener is added.
         *
         * @param listener the added listener
         */
        @Override
        protected void onAddListener(UpdateStatusListener listener) {

        }

        /**
         * Listener of the update status.
         */
        public interface UpdateStatusListener {

            void refuseUpdateByBatteryLow(int type);

            void onDownloadFailed(final int time, final int type);

            void onStartUpdate(final int type);

            void onUpdateFailed(final int type);

            void onIllegalFirmware(final int type);

            void onWrongFirmwareVerCode(int appVersionCode, int createByVersionCode, final int type);

            void onStartDownload(final int type);

            void confirmUpdate(final int type);

            void onDownloadSuccess(final int time, final int type);

            /**
             * Notify the update successful.
             *
             * @param path path of the update file
             *
             * @return The file is deleted only when all listeners return true.
             */
            boolean onUpdateSuccessful(final String path, final int type);

            void mcuRefuseUpdate(final int type);

            /**
             * The callbacks with default bodies are no-ops, so a listener needs to override only
             * the events it cares about.
             */
            default void onOverSize(final int time, final int type) {
            };

            default void onConnectFailed(final int time, final int type) {
            };

            default void onCancelByBatteryLow(final int type) {
            };

            default void onCancelByBackendServer(final int type) {
            };

            default void onAbortDownload(final int time, final int type) {
            };
        }
    }
}
