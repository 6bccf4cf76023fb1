/*
 * Holds the readings taken from one tracked BLE sensor and passes battery and temperature on to an
 * alarm message. It plugs into BaseDeviceInfo through getTag and cloneTo, typed on itself. cloneTo
 * copies the four readings but not the low-battery flag, so a target keeps its own flag.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.escort;

import com.ralravex.dashcam.device.executetask.trackair.ble.BaseDeviceInfo;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBAA;

/**
 * Fuel level, battery, temperature and firmware version taken from Escort TD advertising.
 */
public class TDBleDeviceInfo extends BaseDeviceInfo<TDBleDeviceInfo> {

    private int fuelLevel;

    /**
     * Held in mV, the unit toString prints after it.
     */
    private int batteryVoltage;

    private int temperature;

    private String firmwareVersion;

    /**
     * Set once the low-battery alarm has been sent, so it goes out only once per device.
     */
    private boolean reportLowBatteryAlarm;

    public int getFuelLevel() {
        return fuelLevel;
    }

    public void setFuelLevel(int fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public boolean isReportLowBatteryAlarm() {
        return reportLowBatteryAlarm;
    }

    public void setReportLowBatteryAlarm(boolean reportLowBatteryAlarm) {
        this.reportLowBatteryAlarm = reportLowBatteryAlarm;
    }

    /**
     * Builds a new AlarmInfo on each call, with batteryLevel taken from the voltage in mV and temp
     * from temperature. Its other fields stay as the AlarmInfo constructor leaves them.
     */
    public RespEventBAA.AlarmInfo getAlarmInfo() {
        RespEventBAA.AlarmInfo alarmInfo = new RespEventBAA.AlarmInfo();
        alarmInfo.batteryLevel = batteryVoltage;
        alarmInfo.temp = temperature;
        return alarmInfo;
    }

    @Override
    protected String getTag() {
        return "TDBleDevice";
    }

    /**
     * Copies field by field; firmwareVersion shares the same String reference, and
     * reportLowBatteryAlarm is not copied.
     */
    @Override
    protected void cloneTo(TDBleDeviceInfo instance) {
        instance.fuelLevel = this.fuelLevel;
        instance.batteryVoltage = this.batteryVoltage;
        instance.temperature = this.temperature;
        instance.firmwareVersion = this.firmwareVersion;
    }

    @Override
    public String toString() {
        return "DeviceInfo{fuelLevel=" + fuelLevel + ", batteryVoltage=" + batteryVoltage + "mV, temperature="
                + temperature + ", firmwareVersion='" + firmwareVersion + "'}";
    }
}
