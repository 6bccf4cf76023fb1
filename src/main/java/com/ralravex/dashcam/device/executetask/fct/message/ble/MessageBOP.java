/*
 * Enables Bluetooth through the BleCalibration singleton without checking arguments or sending any
 * reply from this handler; deal() returns false.
 */
package com.ralravex.dashcam.device.executetask.fct.message.ble;

import com.ralravex.dashcam.device.executetask.fct.calibration.BleCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageBOP {
    public MessageBOP() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            BleCalibration.getInstance().bluetoothEnable();
            return false;
        }
    }
}
