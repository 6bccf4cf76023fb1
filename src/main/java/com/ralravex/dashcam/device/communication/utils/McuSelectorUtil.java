/*
 * Holds two process-wide static settings: whether an MCU is present, true until setMcuStatus
 * changes it, and an ICommunicator registered for the app side, which stays null until set.
 */
package com.ralravex.dashcam.device.communication.utils;

import com.ralravex.dashcam.device.communication.ICommunicator;

public class McuSelectorUtil {

    private static boolean sHadMcu = true;
    private static ICommunicator sAppCommunicator;

    public static boolean hadMcu() {
        return sHadMcu;
    }

    public static void setMcuStatus(boolean status) {
        sHadMcu = status;
    }

    public static void setAppCommunicator(ICommunicator appCommunicator) {
        sAppCommunicator = appCommunicator;
    }

    public static ICommunicator getAppCommunicator() {
        return sAppCommunicator;
    }
}
