package com.ralravex.dashcam.device.executetask.trackair;

/**
 * Settings of an update command. Implementers must supply every method that has no default here.
 */
public interface IMessageUPC {
    /**
     * Download URL of the update
     *
     * @return download URL
     */
    String getDownloadURL();

    /**
     * Download password
     *
     * @return password, null if none
     */
    default String getPassword() {
        return null;
    }

    byte getMode();

    /**
     * Download user name
     *
     * @return username, null if none
     */
    default String getUserName() {
        return null;
    }

    /**
     * Whether updating is enabled while ignition is on
     *
     * @return true-enable, false-disable
     */
    boolean isUpdateForIgnitionOn();

    /**
     * Whether updating is enabled while ignition is off
     *
     * @return true-enable, false-disable
     */
    boolean isUpdateForIgnitionOff();


    byte getDownloadTimeout();

    byte getDownloadProtocol();

    int getMaxDownloadRetry();

    boolean isEnableReport();

    short getUpdateInterval();

    int getProtocolType();

    /**
     * Whether a refuse report may be sent while ignition is on, by default the same as isEnableReport()
     *
     * @return true-allowed, false-not allowed
     */
    default boolean isAllowSendRefuseWhenIgnOn() {
        // Override this when refuse reports during ignition on must differ from the general report
        // switch.
        return isEnableReport();
    }

    /**
     * Whether the operation is allowed while an update is in progress
     *
     * @return true-allowed, false-not allowed
     */
    default boolean isAllowOperateIsInProgress() {
        // By default operation is allowed during an update. Implementers return false to block it.
        return true;
    }

}
