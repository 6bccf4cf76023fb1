/*
 * Holds the latest readings of one WMS301 sensor beacon (temperature, humidity, door state,
 * battery voltage and percent, name) and answers the alarms raised on them. WMS301Scanner fills in
 * the readings, attaches the checkers, and calls cloneTo to keep a previous snapshot. The checkers
 * call back into the listener methods here. Those methods map the checker and alarm kind to a
 * numeric event type and report it through ProtocolControl, with getAlarmInfo attached as a
 * snapshot of the current readings.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.wms301;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseDeviceInfo;
import com.ralravex.dashcam.device.executetask.trackair.ble.LowVoltageChecker;
import com.ralravex.dashcam.device.executetask.trackair.ble.ValidityChecker;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBAA;
import com.ralravex.dashcam.device.executetask.trackair.task.DynamicIntervalSendingTask;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public class WMS301DeviceInfo extends BaseDeviceInfo<WMS301DeviceInfo> implements ValidityChecker
        .ValidityAlarmListener, LowVoltageChecker.OnLowVoltageListener {

    private int batteryVoltage;

    private int batteryPercent;

    private int temp;

    private int humidityPercent;

    private boolean open;

    private String name;

    /**
     * WMS301Scanner creates these with id 0 for temperature and 1 for humidity, which are the ids
     * onValidityAlarm switches on; the scanner also assigns and releases them, and cloneTo does
     * not copy them.
     */
    ValidityChecker tempChecker;
    ValidityChecker humidityChecker;
    LowVoltageChecker lowVoltageChecker;

    /**
     * Temperature alarm kinds 0, 1 and 2 become event types 1, 2 and 3, and humidity kinds become
     * 7, 8 and 9, so checker 1 with alarmType 2 reports "humidity alarm type=9". Any other id or
     * kind only logs a warning and sends nothing.
     */
    @Override
    public void onValidityAlarm(int checker, int alarmType, int sendInterval) {
        int eriType = 2;
        String eriAlarm = "";
        switch (checker) {
            // 温度
            case 0:
                eriAlarm = "temp alarm";
                switch (alarmType) {
                    case 0: {
                        eriType = 1;
                        break;
                    }
                    case 1: {
                        eriType = 2;
                        break;
                    }
                    case 2: {
                        eriType = 3;
                        break;
                    }
                    default:
                        eriType = -1;
                        break;
                }
                break;
            // 湿度
            case 1:
                eriAlarm = "humidity alarm";
                switch (alarmType) {
                    case 0: {
                        eriType = 7;
                        break;
                    }
                    case 1: {
                        eriType = 8;
                        break;
                    }
                    case 2: {
                        eriType = 9;
                        break;
                    }
                    default:
                        eriType = -1;
                        break;
                }
                break;
            default:
                eriType = -1;
                break;
        }
        if (eriType == -1) {
            LoggerUtil.w("0611", TAG, "something wrong, checker=" + checker + ", alarmType=" + alarmType);
            return;
        }
        eriAlarm = eriAlarm+" type="+eriType;

        LoggerUtil.w("0611", TAG, "trigger BAA by alarm="+eriAlarm);
        final int type = eriType;
        // The lambda calls getStatus and getAlarmInfo each time it runs, so repeated sends carry
        // the readings current at send time, not those at alarm time.
        Consumer<Void> sendBAA = v ->
                ProtocolControl.INSTANCE.REPORT.sendBAAByBAS(
                        getBluetoothDevice().getAddress(),
                        getStatus(),
                        type,
                        getAlarmInfo());
        // A positive interval hands repeated sending to a task keyed by address and checker id.
        // Otherwise one report goes out and onValidityNormal drops any task still running from an
        // earlier alarm on the same key.
        if (sendInterval > 0) {
            DynamicIntervalSendingTask.get(getBluetoothDevice().getAddress(), checker, sendBAA)
                    .execute(true, sendInterval);
        } else {
            sendBAA.accept(null);
            onValidityNormal(checker);
        }
    }

    /**
     * Stops the periodic report for this address and checker id; onValidityAlarm also calls it
     * after a one-off send.
     */
    @Override
    public void onValidityNormal(int checker) {
        DynamicIntervalSendingTask.remove(getBluetoothDevice().getAddress(), checker);
    }

    @Override
    public void onVoltageLow(int batteryLevelMV) {
        LoggerUtil.w("0611", TAG, "send BAA by low voltage="+batteryLevelMV);
        // Event type 0 is sent once per call with the current readings; the voltage argument is
        // only logged.
        ProtocolControl.INSTANCE.REPORT.sendBAAByBAS(getBluetoothDevice().getAddress(), getStatus(),
                0,
                getAlarmInfo());
    }

    @Override
    public void onVoltageNormal(int batteryLevelMV) {
        LoggerUtil.w("0611", TAG, "voltage back to normal="+batteryLevelMV);
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public int getTemp() {
        return temp;
    }

    public int getHumidityPercent() {
        return humidityPercent;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    /**
     * The raw value is in hundredths and is rounded to a whole number: 2345 gives 23 and 2350
     * gives 24, while -2350 gives -23 because Math.round rounds halves upward.
     */
    public void setTemp(int temp) {
        this.temp = Math.round(0.01f * temp);
    }

    /**
     * Uses the same hundredths scaling as setTemp, so 5678 is stored as 57.
     */
    public void setHumidityPercent(int humidityPercent) {
        this.humidityPercent = Math.round(0.01f * humidityPercent);
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getName() {
        return name;
    }

    /**
     * Trims surrounding whitespace; a null name throws NullPointerException.
     */
    public void setName(String name) {
        this.name = name.trim();
    }

    @Override
    protected String getTag() {
        return "WMS301Device";
    }

    /**
     * Copies only the six reading fields, so the target keeps its own checker references.
     */
    @Override
    protected void cloneTo(WMS301DeviceInfo instance) {
        instance.batteryPercent = this.batteryPercent;
        instance.batteryVoltage = this.batteryVoltage;
        instance.humidityPercent = this.humidityPercent;
        instance.name = this.name;
        instance.open = this.open;
        instance.temp = this.temp;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "batteryVoltage=" + batteryVoltage +
                "mV, batteryPercent=" + batteryPercent +
                "%, temp=" + temp +
                ", humidityPercent=" + humidityPercent +
                "%, open=" + open +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Builds a new AlarmInfo on each call; the battery voltage goes into batteryLevel.
     */
    public RespEventBAA.AlarmInfo getAlarmInfo() {
        RespEventBAA.AlarmInfo alarmInfo = new RespEventBAA.AlarmInfo();
        alarmInfo.batteryPercent = batteryPercent;
        alarmInfo.batteryLevel = batteryVoltage;
        alarmInfo.humidity = humidityPercent;
        alarmInfo.temp = temp;
        return alarmInfo;
    }
}
