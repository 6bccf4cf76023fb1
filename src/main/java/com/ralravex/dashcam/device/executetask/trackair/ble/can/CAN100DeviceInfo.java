/*
 * Device record for CAN100 BLE devices that adds only a log tag; cloneTo copies no extra fields.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can;

import com.ralravex.dashcam.device.executetask.trackair.ble.BaseDeviceInfo;

public class CAN100DeviceInfo extends BaseDeviceInfo<CAN100DeviceInfo> {
    @Override
    protected String getTag() {
        return "CAN100Device";
    }

    @Override
    protected void cloneTo(CAN100DeviceInfo deviceInfo) {

    }
}
