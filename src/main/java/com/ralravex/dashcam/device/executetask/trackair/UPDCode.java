/*
 * Builds three-part result codes by joining a leading digit, the firmware type and a trailing
 * digit as text and parsing the result as a short.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.common.utils.NumberUtils;

public class UPDCode {

    public static short confirmUpdate(byte firmwareType) {
        // Digits are concatenated, not added. For example, firmwareType 2 gives "120", which is
        // 120, and firmwareType 12 gives "1120", which is 1120.
        return NumberUtils.parseShort("1" + firmwareType + "0");
    }

    public static short refuseUpdate(byte firmwareType) {
        return NumberUtils.parseShort("1" + firmwareType + "1");
    }

    public static short backendServerCancel(byte firmwareType) {
        return NumberUtils.parseShort("1" + firmwareType + "2");
    }

    public static short refuseUpdateByBatteryLow(byte firmwareType) {
        return NumberUtils.parseShort("1" + firmwareType + "3");
    }

    public static short startDownload(byte firmwareType) {
        // Same layout with leading digit 2. For example, firmwareType 3 gives "230", which is 230.
        return NumberUtils.parseShort("2" + firmwareType + "0");
    }

    public static short downloadSuccessfully(byte firmwareType) {
        return NumberUtils.parseShort("2" + firmwareType + "1");
    }

    public static short downloadFail(byte firmwareType) {
        return NumberUtils.parseShort("2" + firmwareType + "2");
    }

    public static short versionIncorrect(byte firmwareType) {
        return NumberUtils.parseShort("2" + firmwareType + "3");
    }

    public static short startUpdate(byte firmwareType) {
        // Same layout with leading digit 3. For example, firmwareType 1 gives "310", which is 310.
        return NumberUtils.parseShort("3" + firmwareType + "0");
    }

    public static short updateSuccessfully(byte firmwareType) {
        return NumberUtils.parseShort("3" + firmwareType + "1");
    }

    public static short updateFail(byte firmwareType) {
        return NumberUtils.parseShort("3" + firmwareType + "2");
    }

    public static short cancelUpdateByBatteryLow(byte firmwareType) {
        return NumberUtils.parseShort("3" + firmwareType + "3");
    }

}
