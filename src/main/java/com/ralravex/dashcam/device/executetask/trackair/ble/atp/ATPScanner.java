/*
 * Parses advertisements from tire pressure sensors into per-device ATPDeviceInfo objects and
 * drives alarm checks and reports from the result. onScanResult resets the one shared BytesReader,
 * walks the record as length-prefixed structures, rejects it on any header mismatch and reads
 * pressure, temperature and a model/version byte. handleDeviceInfoChange then looks up the sensor
 * parameters for the address, rebuilds or releases the tire pressure checker and feeds it the
 * pressure. It also sends a low-battery report once and passes the device info to ERICollection.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.atp;

import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.ralravex.bluetooth.utils.BytesReader;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseScanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.ERICollection;
import com.ralravex.dashcam.device.executetask.trackair.ble.ValidityChecker;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.Arrays;
import java.util.List;

/**
 * Description:ATP
 */
public class ATPScanner extends BaseScanner<ATPDeviceInfo> {
    public static final ATPScanner INSTANCE = new ATPScanner();
    private static final String TAG = "ATPAdvertising";
    private final BytesReader reader = new BytesReader();
    private final IProtocolConfig.BAS bas;

    private ATPScanner() {
        bas = ProtocolControl.get(IProtocolConfig.BAS.class);
    }

    @Override
    public List<String> getDeviceAddress() {
        return bas.getAvailableMacList("12", "0");
    }

    @Override
    public Boolean onScanResult(ScanResult scanResult) {
        // Returns false for any record that does not match the expected layout, and true once a
        // device info has been updated.
        reader.reset(scanResult.getScanRecord().getBytes(), 0);
        Byte length = reader.read();
        if (length == null) {
            return false;
        }
        byte[] pack = reader.read(length);
        // The first structure's payload must start with 0x01.
        if (pack == null || pack[0] != 0x01) {
            return false;
        }
        Byte length2 = reader.read();
        // The second structure's declared length must not exceed the bytes left.
        if (length2 == null || reader.left() < ByteUtils.toUnsignedInt(length2)) {
            return false;
        }
        if (reader.readNonNullUnsigned() != 0xFF) {
            return false;
        }
        if (!Arrays.equals(reader.read(2), new byte[]{0x4C, 0x00})) {
            return false;
        }
        if (!Arrays.equals(reader.read(2), new byte[]{0x02, 0x15})) {
            return false;
        }
        reader.read(16);// UUID
        reader.read(2);// Major
        // Each raw pressure step is 2.5 kPa: a raw 101 gives 252.5, which Math.round turns into
        // 253.
        float pressureKpa = reader.readNonNullUnsigned() * 2.5F;
        byte tempByte = reader.readNonNull();
        // Model and version both come from this one byte.
        int modelByteWithVer = reader.readNonNullUnsigned();
        ATPDeviceInfo deviceInfo = getDeviceInfo(scanResult.getDevice());
        deviceInfo.setPressure(Math.round(pressureKpa));
        deviceInfo.setModel(ByteUtils.getIntValue(modelByteWithVer, 4, 4, true));
        deviceInfo.setVersion(ByteUtils.getIntValue(modelByteWithVer, 0, 4, true));
        int temp = ByteUtils.getIntValue(tempByte, 0, 7, true);
        // A decoded 127 marks low battery and leaves the stored temperature unchanged; any other
        // value is offset by 40, so 65 becomes 25.
        if (temp == 127) {
            deviceInfo.setLowBattery(true);
        } else {
            deviceInfo.setTemp(temp - 40);
        }
        handleDeviceInfoChange(deviceInfo, scanResult.getDevice().getAddress());
        return true;
    }

    @Override
    public void handleDeviceInfoChange(ATPDeviceInfo deviceInfo, String deviceAddress) {
        Log.d(TAG, "[0611 onScanResult: " + deviceInfo);
        MessageBAS.BLETmpsSensorParams params = bas.getBLETmpsSensorParams(deviceAddress);
        // If there are no parameters for this address, or the alarm mode is "0", the checker is
        // released and no pressure check runs.
        if (params != null) {
            if (deviceInfo.isAccessoryParametersChanged()) {
                // Changed parameters drop the old checker, so a new one starts with no pending
                // timer or alarm state.
                releaseTirePressureChecker(deviceInfo);
            }
            // Scaled by 1000, so 30 becomes 30000.
            deviceInfo.setAvailableTimeout(params.availableValidityTime * 1000);
            if (!"0".equals(params.tirePressureAlarmMode)) {
                if (deviceInfo.tirePressureChecker == null) {
                    deviceInfo.tirePressureChecker = new ValidityChecker(
                            ValidityChecker.ValidityCheckerType.TIRE_PRESSURE, deviceAddress);
                }
                // The mode is set before the send interval because setSendInterval reads it, and
                // check runs last so it sees every new threshold.
                deviceInfo.tirePressureChecker.setListener(deviceInfo);
                deviceInfo.tirePressureChecker.setHigh(params.highTirePressure);
                deviceInfo.tirePressureChecker.setLow(params.lowTirePressure);
                deviceInfo.tirePressureChecker.setMode(params.tirePressureAlarmMode);
                deviceInfo.tirePressureChecker.setValidity(params.validity);
                deviceInfo.tirePressureChecker.setSendInterval(params.alarmSendInterval);
                deviceInfo.tirePressureChecker.check(deviceInfo.getPressure());
            } else {
                releaseTirePressureChecker(deviceInfo);
            }
        } else {
            releaseTirePressureChecker(deviceInfo);
        }
        // The flag is not cleared here, so this report is sent only once while the flag stays set.
        if (!deviceInfo.isLowBatteryAlarm() && deviceInfo.isLowBattery()) {
            deviceInfo.setLowBatteryAlarm(true);
            LoggerUtil.w("0611", TAG, "send BAA by low voltage");
            ProtocolControl.INSTANCE.REPORT.sendBAAByBAS(deviceAddress,
                    deviceInfo.getStatus(), 0, deviceInfo.getAlarmInfo());
        }
        ERICollection.collect(deviceInfo);
    }

    private static void releaseTirePressureChecker(ATPDeviceInfo deviceInfo) {
        if (deviceInfo.tirePressureChecker != null) {
            deviceInfo.tirePressureChecker.release();
        }
        // Cleared even when already null, so the next call with alarms on creates a new checker.
        deviceInfo.tirePressureChecker = null;
    }
}
