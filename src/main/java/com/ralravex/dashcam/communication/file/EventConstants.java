/*
 * Lists event codes that appear inside video file names, each written as a marker bounded by
 * underscores, and tests a name by plain substring search.
 */
package com.ralravex.dashcam.communication.file;

import android.text.TextUtils;

public enum EventConstants implements MeetEvent {
    NONE("_00_"),
    IGNITION_ON("_01_"),
    IGNITION_OFF("_02_"),
    EXTERNAL_POWER_DISCONNECTED("_03_"),
    CRASH("_04_"),
    HARSH_ACCELERATION("_05_"),
    HARSH_BRAKING("_06_"),
    HARSH_TURNING("_07_"),
    OVER_SPEED("_08_"),
    ECALL_BUTTON_CLICK("_09_"),
    ECALL_BUTTON_LONG_PRESSING("_0A_"),
    KEY_FOB_CLICK("_0B_"),
    KEY_FOB_LONG_PRESSING("_0C_"),
    TOW_EVENT("_0D_"),
    GEO_PEO_FENCE("_0E_"),
    PARKING_SAFEGUARD("_0F_"),

    EYE_CLOSE("_D1_"),
    YAWNING("_D2_"),
    DISTRACTION("_D3_"),
    SMOKING("_D4_"),
    PHONE_USE("_D5_"),
    DRIVER_ABNORMAL("_D6_"),
    IR_BLOCKING("_D7_"),
    SEATBELT_UNFASTENED("_D8_"),

    FCW("_A1_"),
    PCW("_A2_"),
    HMW("_A3_");

    public String value;

    EventConstants(String value) {
        this.value = value;
    }

    @Override
    public boolean meetName(String str) {
        // The substring test is case-sensitive, so "x_0A_y" matches ECALL_BUTTON_LONG_PRESSING but
        // "x_0a_y" matches nothing.
        return str.contains(value);
    }

    /**
     * The whole marker, underscores included, must be equal; anything else, null included, gives
     * null.
     */
    public static EventConstants valueOfStr(String str) {
        for (EventConstants e : EventConstants.values()) {
            if (TextUtils.equals(e.value, str)) {
                return e;
            }
        }
        return null;
    }
}
