/*
 * Device record for a WKF300 beacon that keeps its latest Eddystone UID and signal strength. As a
 * low-voltage listener, it reports a low battery through a BAA report whose battery level is the
 * measured voltage.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.wkf300;

import com.ralravex.dashcam.device.executetask.trackair.ble.BaseDeviceInfo;
import com.ralravex.dashcam.device.executetask.trackair.ble.LowVoltageChecker;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBAA;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.keyfob.EddystoneUID;

public class WKF300DeviceInfo extends BaseDeviceInfo<WKF300DeviceInfo> implements LowVoltageChecker.OnLowVoltageListener {
    private EddystoneUID eddystoneUID;
    public int rssi;
    LowVoltageChecker lowVoltageChecker;

    public void setEddystoneUID(EddystoneUID eddystoneUID) {
        this.eddystoneUID = eddystoneUID;
    }

    public EddystoneUID getEddystoneUID() {
        return eddystoneUID;
    }

    /**
     * Only the Eddystone UID is copied; rssi and lowVoltageChecker keep the new instance's own
     * values.
     */
    @Override
    protected void cloneTo(WKF300DeviceInfo instance) {
        instance.eddystoneUID = eddystoneUID;
    }

    @Override
    protected String getTag() {
        return "WKF300Device";
    }

    @Override
    public void onVoltageLow(int vol) {
        // The voltage goes through getAlarmInfo into the battery level; a normal-voltage callback
        // sends nothing.
        ProtocolControl.INSTANCE.REPORT.sendBAAByBID(getBluetoothDevice().getAddress(),
                0xFF, getStatus(), 0, getAlarmInfo(vol));
    }

    @Override
    public void onVoltageNormal(int vol) {
    }

    /**
     * Returns null when no UID has been received yet.
     */
    public RespEventBAA.AlarmInfo getAlarmInfo(EddystoneUID eddystoneUID) {
        return eddystoneUID == null ? null : getAlarmInfo(eddystoneUID.batteryVoltage);
    }

    public RespEventBAA.AlarmInfo getAlarmInfo(int curVoltage) {
        RespEventBAA.AlarmInfo alarmInfo = new RespEventBAA.AlarmInfo();
        alarmInfo.batteryLevel = curVoltage;
        return alarmInfo;
    }
}
