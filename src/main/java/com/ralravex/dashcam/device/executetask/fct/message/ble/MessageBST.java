/*
 * Stops the BleCalibration session unconditionally, ignoring arguments and sending no reply from
 * this handler; deal() returns false.
 */
package com.ralravex.dashcam.device.executetask.fct.message.ble;

import com.ralravex.dashcam.device.executetask.fct.calibration.BleCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageBST {
    public MessageBST() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            BleCalibration.getInstance().stop();
            return false;
        }
    }
}
