package com.ralravex.dashcam.device.executetask.mcu.upgrade;

/**
 * Callbacks for each stage of an update: start, failure, success, refusal, low battery or wrong
 * version.
 */
public interface UpgradeNotifier {

    /**
     * new version update
     */
    void notifyStartUpdate();

    /**
     * update failed
     */
    void notifyUpdateFail();

    /**
     * update successful
     */
    void notifyUpdateSuccessfully();

    /**
     * cancel update
     */
    void notifyRefuseUpdate();

    /**
     * low battery
     */
    void notifyCancelUpdateByBatteryLow();

    /**
     * version is incorrect
     */
    void notifyVersionIncorrect();
}
