/*
 * Holds the latest readings of one tire pressure sensor and turns its checker's alarms into BAA
 * reports. ATPScanner fills the fields from each advertisement and wires tirePressureChecker up
 * with this object as its listener. onValidityAlarm maps the checker's alarm kind to a report code
 * and either sends the report once or hands sending to a DynamicIntervalSendingTask keyed by
 * device address and checker type, which onValidityNormal removes. The report body is built from
 * temp, pressure and the collection time at the moment each report is sent.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.atp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseDeviceInfo;
import com.ralravex.dashcam.device.executetask.trackair.ble.ValidityChecker;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBAA;
import com.ralravex.dashcam.device.executetask.trackair.task.DynamicIntervalSendingTask;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Description:ATP
 */
public class ATPDeviceInfo extends BaseDeviceInfo<ATPDeviceInfo> implements ValidityChecker.ValidityAlarmListener {
    /**
     * Created, configured and released by ATPScanner; it is null while tire pressure alarms are
     * off.
     */
    ValidityChecker tirePressureChecker;
    private int model;
    private int version;
    private int temp;
    private boolean isLowBattery;
    /**
     * Set once a low-battery report has gone out; the scanner sends that report only while this is
     * false.
     */
    private boolean isLowBatteryAlarm = false;
    private int pressure;
    /**
     * Refreshed only by setPressure, so the timestamp reflects the last pressure reading.
     */
    private long collectionTimeMillis = System.currentTimeMillis();

    public void setModel(int model) {
        this.model = model;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public void setLowBattery(boolean lowBattery) {
        isLowBattery = lowBattery;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
        collectionTimeMillis = System.currentTimeMillis();
    }

    public String getTimestamp() {
        return DateTimeUtil.getYyyyMMddHHmmss(collectionTimeMillis);
    }

    public boolean isLowBatteryAlarm() {
        return isLowBatteryAlarm;
    }

    public void setLowBatteryAlarm(boolean lowBatteryAlarm) {
        isLowBatteryAlarm = lowBatteryAlarm;
    }

    public int getModel() {
        return model;
    }

    public int getVersion() {
        return version;
    }

    public int getTemp() {
        return temp;
    }

    public boolean isLowBattery() {
        return isLowBattery;
    }

    public int getPressure() {
        return pressure;
    }

    @Override
    public void onValidityAlarm(int checkerType, int alarmType, int sendInterval) {
        // Stays -1 for any checker type other than TIRE_PRESSURE, or for an unknown alarm kind; in
        // that case the method only logs.
        int atpAlarmType = -1;
        String typeName = "";
        switch (checkerType) {
            case ValidityChecker.ValidityCheckerType.TIRE_PRESSURE:
                typeName = "tire pressure alarm";
                switch (alarmType) {
                    case ValidityChecker.AlarmType.BELOW_LOW:
                        atpAlarmType = 14;
                        break;
                    case ValidityChecker.AlarmType.ABOVE_HIGH:
                        atpAlarmType = 15;
                        break;
                    case ValidityChecker.AlarmType.IN_LOW_HIGH:
                        atpAlarmType = 16;
                        break;
                }
                break;
        }
        if (atpAlarmType != -1) {
            String info = typeName + " type=" + atpAlarmType;
            LoggerUtil.w("0611", TAG, "trigger BAA by alarm=" + info);
            // A copy is needed because the lambda can only capture an effectively final variable,
            // and atpAlarmType is reassigned.
            int alarmTypeToSend = atpAlarmType;
            // getAlarmInfo runs inside the lambda, so each repeated send carries the readings that
            // are current at that time.
            Consumer consumer = (Consumer<Void>) unused -> ProtocolControl.INSTANCE.REPORT.sendBAAByBAS(
                    getBluetoothDevice().getAddress(), getStatus(), alarmTypeToSend, getAlarmInfo());
            // A positive interval hands the consumer to the task for this address and checker
            // type, for repeated sending.
            if (sendInterval > 0) {
                DynamicIntervalSendingTask.get(getBluetoothDevice().getAddress(), checkerType, consumer)
                        .execute(true, sendInterval);
            } else {
                consumer.accept(null);
                // A one-shot send is followed by removing any task still running for this key from
                // an earlier interval alarm.
                onValidityNormal(checkerType);
            }
        } else {
            LoggerUtil.w("0611", TAG, "something wrong, checker=" + checkerType + ", alarmType=" + alarmType);
        }
    }

    @Override
    public void onValidityNormal(int checkerType) {
        DynamicIntervalSendingTask.remove(getBluetoothDevice().getAddress(), checkerType);
    }

    /**
     * Returns a new object on each call.
     */
    public RespEventBAA.AlarmInfo getAlarmInfo() {
        RespEventBAA.AlarmInfo info = new RespEventBAA.AlarmInfo();
        info.temp = temp;
        info.timestamp = getTimestamp();
        info.tirePressure = pressure;
        return info;
    }

    @Override
    protected String getTag() {
        return "ATPDevice";
    }

    @NonNull
    @Override
    public String toString() {
        return "{model=" + model + ", version=" + version + ", temp=" + temp +
                ", isLowBattery=" + isLowBattery + ", pressure=" + pressure + '}';
    }

    @Override
    protected void cloneTo(ATPDeviceInfo newInstance) {
    }

    @IntDef({Model.B08, Model.B05, Model.B01})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Model {
        int B08 = 0xC0;
        int B05 = 0xB0;
        int B01 = 0xA0;
    }
}
