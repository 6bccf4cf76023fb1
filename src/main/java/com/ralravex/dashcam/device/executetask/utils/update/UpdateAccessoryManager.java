/*
 * Runs one accessory firmware update. update() checks the backup battery; confirmUpdate then
 * validates the network and URL and starts an HTTP or FTP download. The download listener reports
 * progress, and on handleFile it runs UpdateAccessoryTask.update on an IO thread. Every report
 * goes through send(), which moves mUpdateStatus between none, downloading and updating based on
 * the code, deletes the downloaded file on final codes, and passes the code to
 * accessoryUpdateParams. A power listener cancels a download when power drops and the backup
 * battery is insufficient. cancelUpdate and handleFile share a class lock so that a cancel and the
 * start of an install cannot interleave.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.BaseBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;

public final class UpdateAccessoryManager {

    private final static String TAG = "UpdateAccessoryManager";

    /**
     * Starts at STATUS_NONE; it is read and written from listener callbacks and the IO task, so it
     * is volatile.
     */
    private volatile byte mUpdateStatus = 1;
    /**
     * Non-null only while an install task is scheduled; cancelUpdate uses it to decide whether the
     * task must be cancelled.
     */
    private volatile Disposable updateDisposable;

    private final IProtocolConfig.IAccessoryUpdateParams accessoryUpdateParams;
    private final UpdateAccessoryCode updateAccessoryCode;
    private final UpdateAccessoryTask updateAccessoryTask;
    /**
     * One download manager per instance, reused across updates.
     */
    private final FileDownloadManager DOWNLOAD_MANAGER = new FileDownloadManager();
    /**
     * Every code is computed from this value, so changing it mid-update changes which codes send()
     * recognises.
     */
    private byte mUpdateType = 0;
    /**
     * Stays 0 until setCurProtocolType is called; it is passed through on every send.
     */
    private int mCurProtocolType;

    private final static byte STATUS_NONE = 1;
    private final static byte STATUS_DOWNLOADING = 0;
    private final static byte STATUS_UPDATING = 2;

    public UpdateAccessoryManager(IProtocolConfig.IAccessoryUpdateParams accessoryUpdateParams,
                                  UpdateAccessoryCode updateAccessoryCode,
                                  UpdateAccessoryTask updateAccessoryTask)
    {
        this.accessoryUpdateParams = accessoryUpdateParams;
        this.updateAccessoryCode = updateAccessoryCode;
        this.updateAccessoryTask = updateAccessoryTask;
        // Gives the task a back reference to this manager.
        updateAccessoryTask.setUpdateAccessoryManager(UpdateAccessoryManager.this);

        ExternalPowerManager.getInstance().addListener(new BaseBatteryManager.BatteryListener() {
            @Override
            public void onDisconnected() {
                onPowerLow();
            }

            @Override
            public void onPowerLow() {
                // Low external power alone cancels nothing; a cancel happens only when the backup
                // battery is also insufficient, and only during a download.
                if (!BackupBatteryManager.getInstance().isBatterySufficient()) {
                    if (isDownloading()) {
                        LoggerUtil.f("0613", TAG, "Cancel update by power low");
                        // Passing true selects the "cancelled while updating" code rather than the
                        // low-power refusal.
                        cancelUpdateByBatteryLow(true);
                        // Removes the partly downloaded file for the current update type.
                        deleteFile();
                    }
                }
            }
        });
    }

    /**
     * Clears the reference and reports whether an install task had been scheduled; the caller then
     * stops the work through updateAccessoryTask.cancel().
     */
    private boolean disposeUpdate() {
        if (updateDisposable != null) {
            LoggerUtil.f("0613", TAG, "dispose update");
            updateDisposable = null;
            return true;
        }
        return false;
    }

    public UpdateAccessoryCode getUpdateAccessoryCode() {
        return updateAccessoryCode;
    }

    public void setCurProtocolType(int curProtocolType) {
        this.mCurProtocolType = curProtocolType;
    }

    public boolean isUpdating() {
        // A download in progress counts as updating.
        return isDownloading() || mUpdateStatus == STATUS_UPDATING;
    }

    public boolean isRealUpdating() {
        return mUpdateStatus == STATUS_UPDATING;
    }

    public boolean isDownloading() {
        return mUpdateStatus == STATUS_DOWNLOADING;
    }

    public byte getUpdateStatus() {
        return mUpdateStatus;
    }

    public void setUpdateType(byte updateType) {
        this.mUpdateType = updateType;
    }

    /**
     * Sets the status directly, bypassing the code-to-status mapping in send().
     */
    public void setUpdateStatus(byte updateStatus) {
        this.mUpdateStatus = updateStatus;
    }

    /**
     * 根据更新类型，将待下载的固件更新到目标设备
     */
    public void update(byte updateType)
    {
        LoggerUtil.f("0613", TAG, "The current update type=" + updateType + ", the last update type ="+mUpdateType);
        this.mUpdateType = updateType;
        // The battery is checked before any network work; when it is insufficient the
        // low-power/invalid-URL code is sent.
        if (BackupBatteryManager.getInstance().isBatterySufficient()) {
            confirmUpdate();
        } else {
            cancelUpdateByBatteryLow(false);
        }
    }

    private void cancelUpdateByBatteryLow(boolean batteryLow) {
        LoggerUtil.f("0613", TAG, "Cancel update by battery low");
        // The download is cancelled and the status reset before the code goes out.
        cancelUpdate();
        if (batteryLow) {
            send(updateAccessoryCode.cancelUpdateByBatteryLowWhenUpdating(mUpdateType));
        } else {
            send(updateAccessoryCode.lowPowerOrIncorrectURL(mUpdateType));
        }
    }

    public void cancelUpdateByBackendServer() {
        LoggerUtil.f("0613", TAG, "Cancel update by backend server.");
        cancelUpdate();
        send(updateAccessoryCode.backendServerCancel(mUpdateType));
    }

    /**
     * 删除下载的固件文件
     */
    private void deleteFile(String filePath) {
        LoggerUtil.f("0613", TAG, "[deleteFile] file: " + filePath);
        new File(filePath).delete();
    }

    private boolean deleteFile(){
        // The path is the download directory joined directly with the file name for mUpdateType;
        // returns false when no such file exists.
        return new File(FileDownloadManager.getFilePath() + getFileName(mUpdateType)).delete();
    }

    /**
     * 固件名称由升级参数提供
     */
    private String getFileName(int updateType){
        return accessoryUpdateParams.getFileName(updateType);
    }

    /**
     * 收到升级指令时，获取url并下载固件
     */
    private void confirmUpdate() {
        // With no network a download failure is reported with 0 tries, not the URL code.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO){
            LoggerUtil.f("0613", TAG, "no network");
            sendDownloadFail(0);
            return;
        }
        // 获取下载地址，并校验url
        String url = accessoryUpdateParams.getDownloadURL();
        // The URL must be non-empty and use an FTP or HTTP scheme; otherwise the
        // low-power/invalid-URL code is sent.
        if (!TextUtils.isEmpty(url) && (Utils.isFtpUrl(url) || Utils.isHttpUrl(url))) {
            String fileName = getFileName(mUpdateType);
            byte protocol = accessoryUpdateParams.getDownloadProtocol();
            if (protocol == 0) {
                // The confirm code is sent before the download starts, so the status is already
                // downloading when the listener fires.
                send(updateAccessoryCode.confirmUpdate(mUpdateType));
                DOWNLOAD_MANAGER.download(url, (byte) 0, fileName, accessoryUpdateParams.getDownloadTimeout(),
                        accessoryUpdateParams.getMaxDownloadRetry(), accessoryUpdateParams.getDownloadUserName(),
                        accessoryUpdateParams.getDownloadPassword(), DOWNLOAD_LISTENER);
            }
            else if (protocol == 2)
            {
                send(updateAccessoryCode.confirmUpdate(mUpdateType));
                DOWNLOAD_MANAGER.downloadByFtp(url, fileName, accessoryUpdateParams.getDownloadTimeout(),
                        accessoryUpdateParams.getMaxDownloadRetry(), DOWNLOAD_LISTENER,
                        accessoryUpdateParams.getDownloadUserName(), accessoryUpdateParams.getDownloadPassword());
            }
            else
            {
                // Any other protocol value is only logged: no code is sent and the status stays
                // unchanged.
                LoggerUtil.f("0613", TAG, "Download protocol error, protocol=" + protocol);
            }
        } else {
            // url 为空或非ftp/http地址
            send(updateAccessoryCode.lowPowerOrIncorrectURL(mUpdateType));
            LoggerUtil.f("0613", TAG, "URL is empty or longer than 100, url=" + url);
        }
    }

    private void sendDownloadFail(int triedTime)
    {
        // Setting STATUS_NONE here is repeated by send(), which for this code also deletes the
        // file.
        mUpdateStatus = STATUS_NONE;
        send(triedTime, updateAccessoryCode.downloadFail(mUpdateType));    // 上报 下载失败
    }

    private void sendDownloadSuccessfully(int triedTime)
    {
        send(triedTime, updateAccessoryCode.downloadSuccessfully(mUpdateType));
    }

    private void sendStartDownload(int triedTime)
    {
        mUpdateStatus = STATUS_DOWNLOADING;
        send(triedTime, updateAccessoryCode.startDownload(mUpdateType));
    }

    public void send(short code)
    {
        send(0, code);
    }

    private void send(int triedTime, short code)
    {
        send(triedTime, code, false);
    }

    // 根据上报的代码更新升级状态
    private void send(int triedTime, short code, boolean isResponse)
    {
        // Confirm and startDownload mean downloading. Refuse, backend cancel, downloadFail,
        // updateSuccessfully and updateFail mean none, and the file is deleted. The two battery
        // codes mean none and the file is kept. startUpdate and downloadSuccessfully mean
        // updating. Any other code leaves the status unchanged. For example, type 4 and code 242
        // set none and delete the file. The first matching branch wins.
        if (code == updateAccessoryCode.confirmUpdate(mUpdateType)
                || code == updateAccessoryCode.startDownload(mUpdateType))
        {
            mUpdateStatus = STATUS_DOWNLOADING;
        }
        else if (code == updateAccessoryCode.refuseUpdate(mUpdateType)
                || code == updateAccessoryCode.backendServerCancel(mUpdateType)
                || code == updateAccessoryCode.downloadFail(mUpdateType)
                || code == updateAccessoryCode.updateSuccessfully(mUpdateType)
                || code == updateAccessoryCode.updateFail(mUpdateType))
        {
            mUpdateStatus = STATUS_NONE;
            LoggerUtil.e("0613", TAG, "code=" + code + ", delete file=" + deleteFile());
        }
        else if (code == updateAccessoryCode.lowPowerOrIncorrectURL(mUpdateType)
                || code == updateAccessoryCode.cancelUpdateByBatteryLowWhenUpdating(mUpdateType))
        {
            mUpdateStatus = STATUS_NONE;
        }
        else if (code == updateAccessoryCode.startUpdate(mUpdateType)
                || code == updateAccessoryCode.downloadSuccessfully(mUpdateType))
        {
            mUpdateStatus = STATUS_UPDATING;
        }
        LoggerUtil.e("0613", TAG, "send --> code = " + code);
        sendDirectly(triedTime, code, isResponse);
    }

    private void sendDirectly(int triedTime, short code) {
        sendDirectly(triedTime, code, false);
    }

    private void sendDirectly(int triedTime, short code, boolean isResponse)
    {
        // Uses the update type and protocol type current at the moment of sending.
        accessoryUpdateParams.send(mUpdateType, mCurProtocolType, code, triedTime, isResponse);
    }

    public void cancelUpdate()
    {
        // This lock is shared with handleFile. A cancel either comes first, and handleFile then
        // sees STATUS_NONE and returns, or comes after the task is scheduled, and the task is then
        // cancelled.
        synchronized (UpdateAccessoryManager.class) {
            mUpdateStatus = STATUS_NONE;
            DOWNLOAD_MANAGER.cancelDownload();
            boolean disposed = disposeUpdate();
            if (disposed) {
                updateAccessoryTask.cancel();
            }
        }
    }

    private final FileDownloadManager.OnDownloadListener DOWNLOAD_LISTENER = new FileDownloadManager.OnDownloadListener() {
        @Override
        public void onStart() {
            sendStartDownload(0);
            LoggerUtil.f("0613", TAG, "Download is start.");
        }

        @Override
        public void onStartOnEveryTime() {

        }

        @Override
        public void onConnectFailure(int respCode, int currentTime) {
            LoggerUtil.f("0613", TAG, "connect is failed, the number of retries is " + currentTime);
            sendDownloadFail(currentTime);
        }

        @Override
        public void onFailed(int currentTime)
        {
            LoggerUtil.f("0613", TAG, "Download is failed, the number of retries is " + currentTime);
            // With no retries configured and a download already cancelled, the failure is not
            // reported.
            if (accessoryUpdateParams.getMaxDownloadRetry() == 0
                    && DOWNLOAD_MANAGER.isCancel())
            {
                return;
            }
            sendDownloadFail(currentTime);
        }


        @Override
        public void onOverSize(int currentTime) {
            LoggerUtil.f("0613", TAG, "over size");
            sendDownloadFail(currentTime);
        }

        @Override
        public void onTimeout(int currentTime) {
            LoggerUtil.f("0613", TAG, "Download is timeout, the number of retries is " + currentTime);
            sendDownloadFail(currentTime);
        }

        @Override
        public void onDownloadSuccess(int currentTime) {
            LoggerUtil.f("0613", TAG, "Download is successful, the number of retries is " + currentTime);
            sendDownloadSuccessfully(currentTime);
        }

        @Override
        public boolean isAbortDownload(String filePath, long fileLength) {
            // Downloads are never aborted on file length.
            return false;
        }

        @Override
        public void onAbortDownload(int currentTime) {
            LoggerUtil.f("0613", TAG, "abort download, try time=" + currentTime);
        }

        @Override
        public void handleFile(int currentTime, String absPath) {
            synchronized (UpdateAccessoryManager.class) {
                // STATUS_NONE at this point means the update was cancelled while downloading.
                if (mUpdateStatus == STATUS_NONE) { // 该条件成立说明已经取消了更新
                    LoggerUtil.f("0613", TAG, "already canceled.");
                    UpdateAccessoryManager.this.disposeUpdate();
                    return;
                }
                updateDisposable = RxUtil.runOnIo(it -> {
                    // A null result calls neither checkSuccess nor updateFailed, but the status is
                    // still reset.
                    Boolean result = updateAccessoryTask.update(mUpdateType, currentTime, absPath);
                    // Cleared before the status reset, so a later cancel finds no task left to
                    // cancel.
                    updateDisposable = null;
                    mUpdateStatus = STATUS_NONE;
                    if (result != null) {
                        if (result) {
                            updateAccessoryTask.checkSuccess(mUpdateType);
                        } else {
                            updateAccessoryTask.updateFailed(mUpdateType);
                        }
                    }
                });
            }
        }

        @Override
        public void onErrorCode(int triedTime, int code) {
            // Download error codes are narrowed to short and go through the same status mapping in
            // send().
            send(triedTime, (short) code);
        }
    };
}
