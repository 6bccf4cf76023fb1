/*
 * Base for upgrade handlers. Subclasses supply the check, MCU-notify, perform and stop steps and
 * fill mFilePath. This class supplies the shared logger and reports refused, successful and failed
 * upgrades to UpdateManager.
 */
package com.ralravex.dashcam.device.executetask.mcu.upgrade;

import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.utils.base.IBaseManagerLog;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

public abstract class AbsUpgrade implements UpgradeNotifier, IBaseManagerLog {
    /**
     * Null until a subclass assigns it, as UpgradeApk does in checkAndNotifyMCU.
     */
    protected       String mFilePath;
    /**
     * Built during construction by calling the overridable getLogId() and getTag(), so an override
     * must not rely on subclass fields assigned later.
     */
    protected       Logger logger  = LoggerFactory.getLogger(getLogId(), getTag());

    public abstract String checkUpdate();

    public abstract boolean checkAndNotifyMCU(String filePath);

    public abstract void performUpgrade();

    public abstract void stopUpgrade();

    @Override
    public String getLogId() {
        return "05";
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Defaults to true; a subclass overrides this to keep the file.
     */
    public boolean isDeleteFileOnUpgraded() {
        return true;
    }

    /**
     * This empty default, like the battery-low and version hooks below, does nothing unless a
     * subclass overrides it.
     */
    @Override
    public void notifyStartUpdate() {
    }

    @Override
    public void notifyRefuseUpdate() {
        logger.Log_f("----> notifyRefuseUpdate");
        UpdateManager.sendRefuseUpdate(1);
    }

    @Override
    public void notifyUpdateSuccessfully() {
        logger.Log_f("----> notifyUpdateSuccessfully");
        UpdateManager.sendUpdateSuccess();
    }

    @Override
    public void notifyUpdateFail() {
        logger.Log_f("----> notifyUpdateFail");
        UpdateManager.sendUpdateFail();

    }

    @Override
    public void notifyCancelUpdateByBatteryLow() {

    }

    @Override
    public void notifyVersionIncorrect() {
    }
}
