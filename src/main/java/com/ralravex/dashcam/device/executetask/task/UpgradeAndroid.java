/*
 * Drives an Android system upgrade from a package file and keeps the MCU informed over the serial
 * link. run() works under the class lock and only while the TF card is mounted. It looks in the
 * bin directory for a zip matching the platform version, checks the version in its name, verifies
 * it through SystemUpdate, then hands it to UpdateManager. Starting an upgrade queues a start
 * notice to the MCU; the no-argument startUpgradeAndroid then stores the package path in DefMMKV
 * before calling SystemUpdate.updateForRecovery. That stored path makes the next run() finish the
 * upgrade first, through clearPackageAfterFinish.
 */
package com.ralravex.dashcam.device.executetask.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.update.FileDownloadManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpgradeUtils;
import com.ralravex.dashcam.device.systemapi.SystemUpdate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpgradeAndroid implements Runnable {

    private static final String TAG = "UpgradeAndroid";
    private final static int MSG_NOTIFY_MCU_START_UPDATE = 0;
    private final static int MSG_NOTIFY_MCU_UPDATE_FINISH = 1;
    private final static String KEY_ANDROID_UPDATE_PACKAGE_PATH = "KEY_ANDROID_UPDATE_PACKAGE_PATH";

    private Logger logger = LoggerFactory.getLogger("05", TAG);
    private static UpgradeAndroid sInstance = null;

    private Context mContext = null;

    private IProtocolSender mProtocolSender = null;
    private String mUpdateFileName = null;
    private boolean mIsWaitingACK = false;
    private boolean mIsUpgrading = false;

    /**
     * Both messages wait for the serial port: while CommunicationManager reports it uninitialised,
     * the same message is posted again 1000 ms later, so a notice queued early is sent once the
     * port is up. The no-argument Handler binds to the Looper of the thread that builds the
     * singleton, so that thread must have one.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_MCU_START_UPDATE:
                    if (CommunicationManager.getInstance(Utils.getApp()).isSerialPortInit()) {
                        notifyStartUpgrade();
                    } else {
                        sendEmptyMessageDelayed(MSG_NOTIFY_MCU_START_UPDATE, 1000);
                    }
                    break;
                case MSG_NOTIFY_MCU_UPDATE_FINISH:
                    if (CommunicationManager.getInstance(Utils.getApp()).isSerialPortInit()) {
                        notifyUpgradeFinish();
                    } else {
                        sendEmptyMessageDelayed(MSG_NOTIFY_MCU_UPDATE_FINISH, 1000);
                    }
                    break;
                default:break;
            }
        }
    };

    private UpgradeAndroid(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first caller's context is kept and later contexts are ignored; checkHasUpdateFile
     * uses it to find the bin directory through FileUtils.getBinPath.
     */
    public static UpgradeAndroid getInstance(Context context) {
        if (null == sInstance) {
            synchronized (UpgradeAndroid.class) {
                if (null == sInstance) {
                    sInstance = new UpgradeAndroid(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns only the ACK-wait flag, which notifyStartUpgrade sets and notifyUpgradeFailed
     * clears; checkUpdate uses it to refuse a package while one is pending.
     */
    public boolean isUpgrading() {
        return isWaitingACK();
    }

    public boolean isWaitingACK() {
        Log.d(TAG, "---isWaitingACK = " + mIsWaitingACK);
        return mIsWaitingACK;
    }

    /**
     * A non-empty path means setUpdateStatus recorded an upgrade that clearPackageAfterFinish has
     * not yet cleared; it is read from DefMMKV rather than from a field.
     */
    private boolean isUpdateStatus() {
        return !TextUtils.isEmpty(DefMMKV.instance().get(KEY_ANDROID_UPDATE_PACKAGE_PATH, ""));
    }

    public void setUpdateStatus(String updatePackagePath) {
        Log.d(TAG, "---setUpdateStatus--- " + updatePackagePath);
        DefMMKV.instance().save(KEY_ANDROID_UPDATE_PACKAGE_PATH, updatePackagePath);
    }

    /**
     * check if exist update package on TF card.
     */
    public boolean checkUpdate() {
        // Unlike run(), this looks for the fixed name update.zip in the download manager's
        // directory, and reports false while an ACK is pending or the TF card is unmounted.
        String updateFilePath = FileDownloadManager.getFilePath();
        File updateFile = new File(updateFilePath, "update.zip");
        return !isUpgrading() && TFCardStateManager.getInstance().isMounted() && updateFile.exists();
    }

    private boolean checkHasUpdateFile() {
        logger.Log_f("---checkHasUpdateFile---");
        File fileBinPath = new File(FileUtils.getBinPath(mContext));
        if (fileBinPath.exists()) {
            // The filter keeps names that begin with CV200_package_ plus the current platform
            // version and end in .zip. It then drops any file whose unique info UpgradeUtils has
            // recorded under tag 11, the same tag clearPackageAfterFinish saves with.
            File[] files = fileBinPath.listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // 可以根据不同平台读取不同的升级包
                            boolean accept = name.startsWith("CV200_package_" + ProtocolControl.INSTANCE.CONFIG.getPlatformVersion()) && name.endsWith(".zip");
                            if (!accept) {
                                return false;
                            }
                            // 是否是上次升级过的包
                            String fileName = new File(dir, name).getAbsolutePath();
                            return !UpgradeUtils.isIgnoreUpgradeFile(fileName, 11);
                        }
                    }
            );
            // When several files match, the first entry from listFiles wins, and listFiles gives
            // no defined order; the chosen absolute path is left in mUpdateFileName for
            // checkVersion and verityUpdateFile.
            if (files != null && files.length > 0) {
                mUpdateFileName = files[0].getAbsolutePath();
                return true;
            }
        }
        return false;
    }

    private boolean verityUpdateFile() {
        if (!TextUtils.isEmpty(mUpdateFileName)) {
            logger.Log_f("---verityUpdateFile---" + mUpdateFileName);
            AtomicBoolean atomicBoolean = new AtomicBoolean(false);
            // The result arrives only through the callback; if verifyUpdateFileForRecovery has not
            // called it by the time it returns, the AtomicBoolean keeps its initial false and the
            // package is rejected.
            SystemUpdate.verifyUpdateFileForRecovery(
                    mUpdateFileName
                    , atomicBoolean::set
            );
            return atomicBoolean.get();
        } else {
            return false;
        }
    }

    private boolean checkVersion() {
        logger.Log_f("---checkVersion--- " + mUpdateFileName);
        boolean result = false;
        if (!TextUtils.isEmpty(mUpdateFileName)) {
            try {
                String currentVer = ProtocolControl.INSTANCE.CONFIG.getPlatformVersion();
                if (TextUtils.isEmpty(currentVer)) {
                    return false;
                }
                if (currentVer.startsWith("V")) {
                    currentVer = currentVer.substring(1);
                }
                // Worked example: platform version V1.02 becomes 1.02. For
                // /dir/CV200_package_V1.02_A_V3.zip the split on _V gives /dir/CV200_package,
                // 1.02_A and 3.zip, so version is 1.02 and the check passes.
                String[] arrayVersion = mUpdateFileName.split("_V");
                String version = arrayVersion[1].split("_")[0];
                // the file name must contain a second "_V" part, otherwise this throws
                String versionName = arrayVersion[2].split(".zip")[0];
                // A current version with no dot gets .00 appended, so 1 is compared as 1.00; the
                // version taken from the file name is not padded.
                if (currentVer.lastIndexOf(".") < 0) {
                    currentVer += ".00";
                }
                if (currentVer.equals(version)) {
                    result = true;
                } else {
                    logger.Log_f(String.format("the currentVer %s is not equals the version %s split from filename", currentVer, version));
                }
            } catch (Exception e) {
                // Any exception, such as the index error from a name with too few _V parts, leaves
                // result false, so the package is skipped.
                logger.Log_f(TAG, "---checkVersion Exception---" + e.getMessage());
                e.printStackTrace();
            }
        }
        return result;
    }

    private void notifyStartUpgrade() {
        logger.Log_f("---notifyStartUpgrade---");
        // The flag is raised before start code 1 goes out, so isUpgrading reports true from the
        // moment the notice is sent.
        mIsWaitingACK = true;
        McuMessageFactory.getUPSMessage().send(1);
    }

    public void startUpgradeAndroid(String updateFileName) {
        mUpdateFileName = updateFileName;
        // Removing any queued start message first leaves only one pending notice, even when this
        // is called again while the serial port is still down.
        mHandler.removeMessages(MSG_NOTIFY_MCU_START_UPDATE);
        mHandler.sendEmptyMessage(MSG_NOTIFY_MCU_START_UPDATE);
    }

    public void startUpgradeAndroid() {
        logger.Log_f("---startUpgradeAndroid--- mUpdateFileName = " + mUpdateFileName);
        // Writing the path before calling updateForRecovery is what lets the next run() see the
        // post-upgrade state.
        setUpdateStatus(mUpdateFileName);
        SystemUpdate.updateForRecovery();
    }

    public void notifyUpgradeFailed() {
        // Only the ACK-wait flag is cleared; the stored path and mUpdateFileName are left as they
        // are.
        mIsWaitingACK = false;
    }

    public void notifyUpgradeFinish() {
        logger.Log_f("---notifyUpgradeFinish---");
        // Sends code 0, the counterpart of the start notice's 1; clearPackageAfterFinish reaches
        // it through the handler, so it waits for the serial port.
        McuMessageFactory.getUPSMessage().send(0);
    }

    public void clearPackageAfterFinish() {
        logger.Log_f("---clearPackageAfterFinish---");
        // If no path is stored, the empty string names no existing file, so nothing is saved and
        // no finish notice is sent; only the data update file is cleared.
        String upgradePackagePath = DefMMKV.instance().get(KEY_ANDROID_UPDATE_PACKAGE_PATH, "");
        if (new File(upgradePackagePath).exists()) {
            // 从tf卡升级的文件需要将文件md5存下来
            String md5 = UpgradeUtils.getFileUniqueInfo(upgradePackagePath);
            LoggerUtil.w("05", TAG, "is upgrade from tf card, unique info=" + md5);
            if (!TextUtils.isEmpty(md5)) {
                // 防止重复升级
                UpgradeUtils.saveFileMd5(md5, 11);
            }
        }
        // Clearing the path ends the post-upgrade state. The MCU finish notice goes out whenever
        // a path was recorded, whether or not the recorded file still exists.
        if (!TextUtils.isEmpty(upgradePackagePath)) {
            DefMMKV.instance().save(KEY_ANDROID_UPDATE_PACKAGE_PATH, "");
            mHandler.removeMessages(MSG_NOTIFY_MCU_UPDATE_FINISH);
            mHandler.sendEmptyMessage(MSG_NOTIFY_MCU_UPDATE_FINISH);
        }
        // Runs on every call, whether or not a path was recorded.
        SystemUpdate.clearDataUpdateFile();
    }

    @Override
    public void run() {
        // The class lock keeps concurrent runs from overlapping with each other and with singleton
        // creation; nothing is done while the TF card is unmounted.
        synchronized (UpgradeAndroid.class) {
            if (TFCardStateManager.getInstance().isMounted()) {
                // This is the first run after an upgrade. The recorded package is finished, marked
                // ignored and cleared first; then only a valid package not yet ignored is installed.
                if (isUpdateStatus()) {
                    logger.Log_f("started and upgraded!!");
                    clearPackageAfterFinish();
                    if (checkHasUpdateFile() && checkVersion() && verityUpdateFile()) {
                        logger.Log_f("--- notifyStartUpgrade");
                        UpdateManager.setCurProtocolType(1);
                        UpdateManager.updateSystem(1, mUpdateFileName, false);
                    }
                } else if (checkHasUpdateFile() && checkVersion() && verityUpdateFile()) {
                    UpdateManager.setCurProtocolType(1);
                    UpdateManager.updateSystem(1, mUpdateFileName, false);
                }
            } else {
                logger.Log_f("TF Card is not mounted!!!");
            }
        }
    }
}
