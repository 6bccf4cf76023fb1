/*
 * Tells which camera recorded a video by testing its file name for a fixed marker; valueOfStr maps
 * a marker string back to its constant and returns null when none is equal.
 */
package com.ralravex.dashcam.communication.file;

import android.text.TextUtils;

public enum CameraConstants implements MeetEvent {
    FRONT_FACING("_1.") {
        @Override
        public boolean meetName(String str) {
            return str.contains(value);
        }
    },
    DRIVER_FACING("_2.") {
        @Override
        public boolean meetName(String str) {
            return str.contains(value);
        }
    },
    FRONT_DRIVER_FACING("1^2") {
        @Override
        public boolean meetName(String str) {
            // Matches names from either camera instead of looking for its own value, which serves
            // only as a lookup key for valueOfStr.
            return FRONT_FACING.meetName(str) || DRIVER_FACING.meetName(str);
        }
    };

    public String value;

    CameraConstants(String value) {
        this.value = value;
    }

    public static CameraConstants valueOfStr(String str) {
        for (CameraConstants e : CameraConstants.values()) {
            if (TextUtils.equals(e.value, str)) {
                return e;
            }
        }
        return null;
    }

}
