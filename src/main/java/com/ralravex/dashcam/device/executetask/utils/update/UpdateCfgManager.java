/*
 * Runs a remote configuration update. update() checks the network, the ignition state and the
 * download URL, then downloads a configuration file over HTTP or FTP. The download listener hands
 * the file to update(Configurations), which decodes and validates every line as an AT command
 * before dispatching any of them. Each step reports a code through send, which also sets the
 * shared volatile mUpdateStatus read by isUpdating and isDownloading. setUpc must be called first,
 * because update and send read mUpc directly.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import android.os.Message;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.qms.task.DMRTask;
import com.ralravex.dashcam.device.executetask.qms.task.UPCTask;
import com.ralravex.dashcam.device.executetask.trackair.IMessageUPC;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.BaseBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class UpdateCfgManager {

    private static final String TAG = "UpdateCfgManager";
    private static final String KEY_LAST_CFG_VERSION = "KEY_UPC_LAST_CFG_VERSION";
    private static final String KEY_CURRENT_CFG_VERSION = "KEY_UPC_CURRENT_CFG_VERSION";
    private static final String KEY_CFG_UPDATE_TIME = "KEY_UPC_CFG_UPDATE_TIME";
    private static final String KEY_CFG_UPDATE_UTC_TIME = "KEY_UPC_CFG_UPDATE_UTC_TIME";
    /**
     * One shared downloader, so cancelUpdate cancels whatever download it is running.
     */
    private static final FileDownloadManager DOWNLOAD_MANAGER = new FileDownloadManager();
    private static final byte BUSY_DOWNLOAD = 0x00;
    private static final byte BUSY_IDLE = 0x01;
    private static final byte BUSY_UPDATING = 0x02;
    /**
     * Written only by send and cancelUpdate; it starts idle, so isUpdating is false until the
     * first progress code.
     */
    private static volatile byte mUpdateStatus = BUSY_IDLE;
    private static volatile IMessageUPC mUpc;
    public static void setUpc(IMessageUPC upc) {
        mUpc = upc;
    }

    private UpdateCfgManager() {}

    static {
        // Registered once, when the class is loaded; onDisconnected goes through the same check as
        // onPowerLow.
        ExternalPowerManager.getInstance().addListener(new BaseBatteryManager.BatteryListener() {
            @Override
            public void onDisconnected() {
                onPowerLow();
            }

            @Override
            public void onPowerLow() {
                // Cancels only when the backup battery is not sufficient and the status is
                // downloading; a file already being applied (updating status) is left alone.
                if (!BackupBatteryManager.getInstance().isBatterySufficient()) {
                    // In the case of downloading, cancel
                    if (isDownloading()) {
                        LoggerUtil.w("05", TAG, "Cancel update by power low");
                        // This sends 103, which resets the status to idle and cancels the
                        // download; the partial file is then removed.
                        cancelUpdateByBatteryLow();
                        deleteFile();
                    }
                }
            }
        });
    }

    public static boolean isUpdating() {
        // True while downloading, and while in the updating state that runs from the start code
        // until a final code.
        return isDownloading() || mUpdateStatus == BUSY_UPDATING;
    }

    public static boolean isDownloading() {
        return mUpdateStatus == BUSY_DOWNLOAD;
    }

    public static void update() {
        // The no-network refusal returns before 100 is sent. Every refusal below sends 102, which
        // sets the status back to idle.
        if (NetworkUtils.NetworkType.NETWORK_NO == NetworkUtils.getNetworkType()) {
            LoggerUtil.w("04", TAG, "no network");
            UPCTask.getInstance().lastUpdateSubCode = (byte) 32;
            send((short) 102);
            return;
        }

        send((short) 100);

        if (IgnitionManager.getInstance().isIgnitionOn()) {
            if (!mUpc.isUpdateForIgnitionOn()) {
                LoggerUtil.w("04", TAG, "Refuse update, because ignition on");
                UPCTask.getInstance().lastUpdateSubCode = (byte) 18;
                send((short) 102);
                return;
            }
        } else if (!mUpc.isUpdateForIgnitionOff()) {
            LoggerUtil.w("04", TAG, "Refuse update, because ignition off");
            send((short) 102);
            return;
        }

        String url = mUpc.getDownloadURL();
        if (TextUtils.isEmpty(url)) {
            LoggerUtil.e("04", TAG, "URL is empty or longer than 100. url=" + url);
            UPCTask.getInstance().lastUpdateSubCode = (byte) 33;
            send((short) 102);
            return;
        }

        // A trailing slash is treated as a directory: for example, ".../cfg/" becomes ".../cfg/"
        // followed by the IMEI and INI_SUFFIX.
        if (url.endsWith("/")) {
            url = url.concat(DeviceInformation.getInstance(Utils.getApp()).getImei()).concat(FileDownloadManager.INI_SUFFIX);
        }

        // Protocol 0 uses HTTP and 2 uses FTP; any other value returns after the 100 report
        // without starting a download.
        byte protocolType = mUpc.getDownloadProtocol();
        if (protocolType == 0) {
            downloadByHttp(url, mUpc.getDownloadTimeout(), mUpc.getUserName(), mUpc.getPassword());
        } else if (protocolType == 2) {
            downloadByFtp(url, mUpc.getDownloadTimeout());
        }
    }

    private static void downloadByFtp(String url, int timeout) {
        // Sending 101 first puts the status in updating before the connection is opened.
        send((short) 101);
        DOWNLOAD_MANAGER.downloadByFtp(url,
                FileDownloadManager.INI_FILE_NAME,
                timeout,
                mUpc.getMaxDownloadRetry(),
                DOWNLOAD_LISTENER,
                null,
                null
        );
    }

    private static void downloadByHttp(String url, byte timeout, String userName, String password) {
        // The HTTP path passes the user name and password, while the FTP path passes null for its
        // last two arguments.
        send((short) 101);
        DOWNLOAD_MANAGER.download(url,
                (byte) 1,
                FileDownloadManager.INI_FILE_NAME,
                timeout,
                mUpc.getMaxDownloadRetry(),
                userName,
                password,
                DOWNLOAD_LISTENER
        );
    }

    // ---------------- down callback ----------------
    private static final FileDownloadManager.OnDownloadListener DOWNLOAD_LISTENER = new FileDownloadManager.OnDownloadListener() {
        @Override
        public void onStart() {
            LoggerUtil.f("04", TAG, "Download is start.");
            // Code 200 switches the status to downloading, which is the only state the power-low
            // listener acts on.
            send((short) 200);
        }

        @Override
        public void onConnectFailure(int code, final int retry) {
            LoggerUtil.e("04", TAG, "onConnectFailure, respCode=" + code + ", tryTime=" + retry);
            // 404 and 410 get one code/sub-code pair and every other response code gets the other;
            // both then report 202, which sets the status to idle.
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                UPCTask.getInstance().lastUpdateCode = (byte) 7;
                UPCTask.getInstance().lastUpdateSubCode = (byte) 48;
            } else {
                UPCTask.getInstance().lastUpdateCode = (byte) 6;
                UPCTask.getInstance().lastUpdateSubCode = (byte) 33;
            }
            send((short) 202);
        }

        @Override
        public void onFailed(final int retry) {
            LoggerUtil.e("04", TAG, "Download is failed, the number of retries is " + retry);
            send((short) 202);
        }

        @Override
        public void onTimeout(final int retry) {
            LoggerUtil.w("04", TAG, "Download is timeout, the number of retries is " + retry);
            // A timeout sets only the sub-code, leaving lastUpdateCode as it was.
            UPCTask.getInstance().lastUpdateSubCode = (byte) -1;
            send((short) 202);
        }

        @Override
        public void onErrorCode(final int retry, int code) {
            LoggerUtil.e("04", TAG, "Download is error, the number of retries is " + retry + ", error code is " + code);
            // The listener's code is reported as-is, so the status follows send's switch for that
            // value, and is idle for any value not listed there.
            send((short) code);
        }

        @Override
        public void onDownloadSuccess(final int retry) {
            LoggerUtil.f("04", TAG, "Download is successful, the number of retries is " + retry);
            // 201 keeps the status at downloading, so a low-power cancel still applies until 300
            // moves it to updating.
            send((short) 201);
        }

        @Override
        public void handleFile(final int retry, String fullName) {
            handleIniFile(fullName);
        }
    };

    private static void handleIniFile(String fullName) {
        // The file is parsed by the UPC protocol configuration and applied directly; no status is
        // sent in between.
        Configurations cfg = ProtocolControl.get(IProtocolConfig.UPC.class).parseFile(fullName);
        update(cfg);
    }


    public static void update(Configurations cfg) {
        final List<String> cmdList = cfg.getCmdList();

        // All lines are decoded and checked before any command is dispatched, so a bad line
        // rejects the file without applying anything. A dispatch rejection stops at that command,
        // after the earlier ones in the list have already been dispatched.
        if (! CollectionUtils.isEmpty(cmdList)) {
            // The limit comes from cfg; for example, with a limit of 255, a 256-line file sends
            // sub-code 51 and 102 without being checked further.
            if (cmdList.size() > cfg.getMaxCmdListSize()) {
                LoggerUtil.e("04", TAG, "The number of command is greater than 255.");
                UPCTask.getInstance().lastUpdateSubCode = (byte) 51;
                send((short) 102);
                return;
            }

            // 300 moves the status to updating before validation, so from here a low-power event
            // no longer cancels.
            send((short) 300);

            short checkRetCode = cfg.checkFileValid();
            // A nonzero result is itself the reported code; 306 gets sub-code 49, and any other
            // nonzero result gets 52.
            if (checkRetCode != 0) {
                LoggerUtil.e("04", TAG, "check file failed, result=" + checkRetCode);

                if (checkRetCode == 306) {
                    UPCTask.getInstance().lastUpdateSubCode = (byte) 49;
                } else {
                    UPCTask.getInstance().lastUpdateSubCode = (byte) 52;
                }

                send(checkRetCode);
                return;
            }

            String cmdStr; // command string
            BaseTrackAirMessage parsed; // parsed command
            BaseAtMessage at; // command object
            // One Message with what = 4 is passed to every dispatch call in the loop below.
            final Message msg = Message.obtain();
            msg.what = 4;
            List<BaseAtMessage> atList = new ArrayList<>();
            List<Integer> lineList = new ArrayList<>(); // 1-based file line of each entry in atList
            int index = 0; // index of the current line in the configuration file
            while (index < cmdList.size()) {
                cmdStr = cmdList.get(index);
                // Blank lines are skipped but still counted, so reported line numbers match the
                // file.
                if (!TextUtils.isEmpty(cmdStr)) {
                    parsed = MessageParser.decode(ProtocolControl.INSTANCE.protocolType, cmdStr);
                    if (parsed == null || "UPC".equals(parsed.cmd) || "UPD".equals(parsed.cmd) || "DMS".equals(parsed.cmd) || "RTO".equals(parsed.cmd) || "CFU".equals(parsed.cmd)) {
                        if (!ProtocolControl.get(IProtocolConfig.UPC.class).isIgnoreInvalidCmd()) {
                            LoggerUtil.e("04", TAG, "Invalid command=" + cmdStr);
                            send((short) 302, -1, index + 1);
                            return;
                        }
                    } else {
                        String devicePwd = ProtocolControl.get(IProtocolConfig.UPC.class).getDevicePassword();
                        // When a device password is configured, it replaces params[0] of every
                        // command, whatever the file held there.
                        if (devicePwd != null) {
                            parsed.params[0] = devicePwd;
                        }

                        if (parsed instanceof BaseAtMessage) {
                            at = (BaseAtMessage) parsed;
                            // With isIgnoreInvalidParams, a line with bad parameters is dropped
                            // and the rest continue; otherwise sub-code 52 and 302 stop the
                            // update.
                            if (!at.checkParams(parsed.params)) {
                                LoggerUtil.e("04", TAG, "The update failed because of a command parameter error. command=" + cmdStr);
                                if (!ProtocolControl.get(IProtocolConfig.UPC.class).isIgnoreInvalidParams()) {
                                    UPCTask.getInstance().lastUpdateSubCode = (byte) 52;
                                    send((short) 302, -1, index + 1);
                                    return;
                                }
                            } else {
                                atList.add(at);
                                lineList.add(index + 1);
                            }
                        } else {
                            // A decoded message that is not an AT command always rejects the file;
                            // neither ignore flag applies here.
                            LoggerUtil.e("04", TAG, "Not AT command=" + cmdStr);
                            send((short) 302, -1, index + 1);
                            return;
                        }
                    }
                }
                index ++;
            }

            for (int i = 0; i < atList.size(); i++) {
                at = atList.get(i);
                // A null result counts as accepted; only an explicit false stops the update.
                // lineList maps back to the file line, because atList omits skipped lines.
                Boolean consume = ProtocolControl.INSTANCE.CONFIG.getMessageDispatcher().dispatcher(at, msg);
                if (consume != null && (! consume)) {
                    LoggerUtil.e("04", TAG,
                            "The update failed because of a command parameter error. command=" + at.cmd
                                    + ", " + Arrays.toString(((BaseTrackAirMessage) at).params));
                    send((short) 302, -1, lineList.get(i));
                    return;
                }
            }

            LoggerUtil.f("04", TAG, "The update is successful and the file is deleted=" + deleteFile());
            // The command total is the file's full line count, including blank and skipped lines.
            send((short) 301, cmdList.size(), -1);
            DefMMKV.instance().saveLong(KEY_CFG_UPDATE_TIME, System.currentTimeMillis());
            DefMMKV.instance().saveLong(KEY_CFG_UPDATE_UTC_TIME, MessageTMA.At.getUtcFromTMA());

            // A zero version keeps the stored version, unless it should be modified or none is stored yet
            boolean modify = cfg.modifyVersionWhenZero();
            int version = cfg.getVersion();
            short currVersion = getCurrentCfgVersion();
            // For example, version 0, modify false and a stored current of 5 leaves both stored
            // versions unchanged. With nothing stored, currVersion is -1, so the 0 is saved.
            if (version == 0 && !modify && currVersion >= 0) {
                DMRTask.getInstance().execute(true);
            } else {
                // The previous current version becomes the last one: current 3 with new 4 gives
                // last 3 and current 4. With nothing stored, last defaults to the new version.
                DefMMKV.instance().saveInt(KEY_LAST_CFG_VERSION, DefMMKV.instance().getInt(KEY_CURRENT_CFG_VERSION, version));
                DefMMKV.instance().saveInt(KEY_CURRENT_CFG_VERSION, version);

                DMRTask.getInstance().execute(true);
            }

        } else if (cfg.isFileTypeError()) {
            UPCTask.getInstance().lastUpdateSubCode = (byte) 50;
            send((short) 302);
        } else if (cfg.isFileSizeError()) {
            UPCTask.getInstance().lastUpdateSubCode = (byte) 51;
            send((short) 302);
        } else {
            UPCTask.getInstance().lastUpdateSubCode = (byte) 52;
            send((short) 302);
        }
    }

    // ---------------- fail operate ----------------
    public static void cancelUpdateByBatteryLow() {
        // 103 is sent before cancelling, so the report goes out and the status is idle before the
        // downloader stops.
        LoggerUtil.w("04", TAG, "Cancel update by battery low");
        send((short) 103);
        cancelUpdate();
    }

    public static void cancelUpdateByBackendServer() {
        // A backend cancel sends no code and no report; it only resets the status and stops the
        // download.
        LoggerUtil.w("04", TAG, "Cancel update");
        cancelUpdate();
    }

    private static void cancelUpdate() {
        // The status is reset before the download is cancelled, so isUpdating is already false
        // while cancelDownload runs.
        mUpdateStatus = BUSY_IDLE;
        DOWNLOAD_MANAGER.cancelDownload();
    }

    private static boolean deleteFile() {
        // Returns true only if the file existed and was removed.
        return new File(FileDownloadManager.getFilePath() + FileDownloadManager.INI_FILE_NAME).delete();
    }

    // ---------------- send ----------------
    public static void send(short code) {
        // Plain codes report zero for both the command total and the line number.
        send(code, 0, 0);
    }

    private static void send(short code, int cmdSum, int lineNum) {
        // 100, 101 and 300 mean updating; 200 and 201 mean downloading; every other code,
        // including those from checkFileValid and onErrorCode, means idle.
        switch (code) {
            case 100:
            case 101:
                mUpdateStatus = BUSY_UPDATING;
                break;
            case 304:
            case 305:
            case 306:
                mUpdateStatus = BUSY_IDLE;
                break;
            case 300:
                mUpdateStatus = BUSY_UPDATING;
                break;
            case 102:
            case 103:
                mUpdateStatus = BUSY_IDLE;
                break;
            case 202:
                mUpdateStatus = BUSY_IDLE;
                break;
            case 200:
            case 201:
                mUpdateStatus = BUSY_DOWNLOAD;
                break;
            case 301:
            case 302:
                mUpdateStatus = BUSY_IDLE;
                break;
            default:
                mUpdateStatus = BUSY_IDLE;
                break;
        }

        // report
        if (!mUpc.isEnableReport()) {
            LoggerUtil.f("04", TAG, "Disable report, upc code=" + code + ", The total number of commands=" + cmdSum + ", lineNum" + lineNum);
            return;
        }
        ProtocolControl.INSTANCE.REPORT.sendUPC(mUpc.getProtocolType(), code, cmdSum, lineNum);
    }

    public static short getLastCfgVersion() {
        // -1 means none is stored. The int is cast to short, so a stored 70000 reads back as 4464.
        return (short) DefMMKV.instance().getInt(KEY_LAST_CFG_VERSION, -1);
    }

    public static short getCurrentCfgVersion() {
        return (short) DefMMKV.instance().getInt(KEY_CURRENT_CFG_VERSION, -1);
    }

    public static Long getCfgUpdateTime() {
        long time = DefMMKV.instance().getLong(KEY_CFG_UPDATE_TIME, -1L);
        // The -1 default maps to null, so a stored -1 reads the same as no value.
        return time == -1L ? null : Long.valueOf(time);
    }

    public static Long getCfgUpdateUtcTime() {
        long time = DefMMKV.instance().getLong(KEY_CFG_UPDATE_UTC_TIME, -1L);
        return time == -1L ? null : Long.valueOf(time);
    }

    public static void saveCfgUpdateUtcTime(long time) {
        DefMMKV.instance().saveLong(KEY_CFG_UPDATE_UTC_TIME, time);
    }
}
