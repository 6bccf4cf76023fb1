/*
 * Requests the RSSI for the single argument through BleCalibration. It answers ERROR when the
 * argument is missing or empty or when Bluetooth is disabled.
 */
package com.ralravex.dashcam.device.executetask.fct.message.ble;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.fct.calibration.BleCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

public class MessageBRS {
    public MessageBRS() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            if (checkParams() && BleCalibration.getInstance().isBleEnable()) {
                // No reply is written here on success.
                BleCalibration.getInstance().getRSSI(params[0]);
            } else {
                sendError();
            }
            return false;
        }

        @Override
        public boolean checkParams() {
            // One non-empty argument is enough; its format is left unchecked.
            return params != null && params.length == 1 && !TextUtils.isEmpty(params[0]);
        }
    }
}
