/*
 * Asks BleCalibration for the Bluetooth MAC address when Bluetooth is enabled and otherwise
 * answers ERROR. No reply is written from this handler on success, and deal() returns false.
 */
package com.ralravex.dashcam.device.executetask.fct.message.ble;

import com.ralravex.dashcam.device.executetask.fct.calibration.BleCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageBRM {
    public MessageBRM() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            if (BleCalibration.getInstance().isBleEnable()) {
                BleCalibration.getInstance().getBluetoothMac();
            } else {
                sendError();
            }
            return false;
        }
    }
}
