package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.executetask.utils.DmsStatus;

/**
 * AT+DSS: the driver assistance state, per module (1 DMS, 2 ADAS): enabled, activated and
 * calibration status; then the last activation error.
 */
public class MessageDSS {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            return ("DMS=" + state("1") + ", ADAS=" + state("2")
                    + ", error=" + DmsStatus.getDssLastActivationError()).getBytes();
        }

        private static String state(String type) {
            DmsStatus status = DmsStatus.INSTANCE;
            return (status.isEnabled(type) ? 1 : 0) + "," + (status.isActivated(type) ? 1 : 0)
                    + "," + status.getCalibration(type);
        }
    }
}
