/*
 * Parses BLE advertising records from WMS301 beacons into device readings and, where configured,
 * alarm reports. onScanResult walks the record as a chain of length-prefixed blocks. It accepts
 * either a full set (sensor values, then name, then an optional battery block) or a lone battery
 * block, and fills the device info from getDeviceInfo. handleDeviceInfoChange then checks for a
 * door change against the previous snapshot and builds, reconfigures or releases the three
 * checkers from the per-address BAS parameters. It runs the checkers on the new values and finally
 * copies the readings into the previous snapshot.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.wms301;

import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.ralravex.bluetooth.utils.BytesReader;
import com.ralravex.dashcam.common.utils.ArrayUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseScanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.ERICollection;
import com.ralravex.dashcam.device.executetask.trackair.ble.LowVoltageChecker;
import com.ralravex.dashcam.device.executetask.trackair.ble.ValidityChecker;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBAA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.List;

public class WMS301Scanner extends BaseScanner<WMS301DeviceInfo> {
    private final static String TAG = "WMS301Advertising";

    /**
     * Each prefix is compared with the start of a block, so the values in a block begin at index
     * TYPE_DATA_2.length or TYPE_BATTERY.length.
     */
    private static final byte[] TYPE_DATA_1 = new byte[]{0x01, 0x06};
    private static final byte[] TYPE_DATA_2 = new byte[]{0x16, 0x01, 0x2a};

    private static final byte[] TYPE_BATTERY = new byte[]{0x16, 0x19, 0x2a};

    public static final WMS301Scanner INSTANCE = new WMS301Scanner();

    private final IProtocolConfig.BAS bas = ProtocolControl.get(IProtocolConfig.BAS.class);
    /**
     * One reader is reset and reused for every scan result, so its read position is state shared
     * across calls.
     */
    private final BytesReader bytesReader = new BytesReader();

    @Override
    public List<String> getDeviceAddress() {
        return bas.getAvailableMacList("6", "4");
    }


    /**
     * Each block is a length byte followed by that many bytes, and a null from the reader rejects
     * the record. Returns true only when readings were applied and handleDeviceInfoChange ran.
     */
    @Override
    public Boolean onScanResult(ScanResult scanResult) {
        bytesReader.reset(scanResult.getScanRecord().getBytes(), 0);
        Byte length;
        byte[] data;

        // read type+data1
        length = bytesReader.read();
        if (length == null) return false;
        data = bytesReader.read(length);
        if (data == null) return false;
        if (ArrayUtils.startWith(TYPE_DATA_1, data, 0)) {
            // read type+data2
            length = bytesReader.read();
            if (length == null) return false;
            data = bytesReader.read(length);
            if (data == null) return false;
            // The block needs the 3 prefix bytes plus 5 value bytes: temperature low and high,
            // humidity low and high, then the door flag at index 7. Only the value 1 counts as
            // open.
            if (ArrayUtils.startWith(TYPE_DATA_2, data, 0) && data.length >= TYPE_DATA_2.length + 5) {
                byte temp_l = data[TYPE_DATA_2.length];
                byte temp_h = data[TYPE_DATA_2.length + 1];
                byte humidity_l = data[TYPE_DATA_2.length + 2];
                byte humidity_h = data[TYPE_DATA_2.length + 3];
                byte open = data[TYPE_DATA_2.length + 4];
                length = bytesReader.read();
                if (length == null) return false;
                data = bytesReader.read(length);
                if (data == null) return false;
                // The third block must start with 0x09. Its remaining bytes become the name,
                // decoded with the platform default charset. If this block fails, nothing is
                // stored.
                if (data.length == 0 || data[0] != 0x09) return false;
                String name = new String(data, 1, data.length - 1);

                WMS301DeviceInfo deviceInfo = getDeviceInfo(scanResult.getDevice());
                // Each pair arrives low byte first and is passed to mergeMSB_LSB high byte first;
                // the setters then divide by 100.
                deviceInfo.setTemp(ByteUtils.mergeMSB_LSB(temp_h, temp_l));
                deviceInfo.setHumidityPercent(ByteUtils.mergeMSB_LSB(humidity_h, humidity_l));
                deviceInfo.setOpen(open == 1);
                deviceInfo.setName(name);

                // The battery block is optional here, and if it is absent or too short the battery
                // fields are not touched.
                length = bytesReader.read();
                if (length != null) {
                    data = bytesReader.read(length);
                    if (data != null && ArrayUtils.startWith(TYPE_BATTERY, data, 0)
                            && data.length >= TYPE_BATTERY.length + 3) {
                        parseBatteryInfo(data, 3, deviceInfo);
                    }
                }

                handleDeviceInfoChange(deviceInfo,
                        scanResult.getDevice().getAddress());
                return true;
            }
            return false;
        }
        // A record that opens with the battery block updates only the battery fields.
        if (ArrayUtils.startWith(TYPE_BATTERY, data, 0) && data.length >= TYPE_BATTERY.length + 3) {
            WMS301DeviceInfo deviceInfo = getDeviceInfo(scanResult.getDevice());
            parseBatteryInfo(data, 3, deviceInfo);
            handleDeviceInfoChange(deviceInfo,
                    scanResult.getDevice().getAddress());
            return true;
        }
        return false;
    }

    /**
     * The caller's offset of 3 skips the TYPE_BATTERY prefix. The voltage is stored low byte then
     * high byte, and the next byte, read unsigned, is used directly as the percent (0 to 255).
     */
    private void parseBatteryInfo(byte[] data, int offset, WMS301DeviceInfo deviceInfo) {
        byte battery_high;
        byte battery_low;
        int battery_offset;
        int battery_percent;

        battery_low = data[offset];
        battery_high = data[offset + 1];
        battery_offset = ByteUtils.toUnsignedInt(data[offset + 2]);
        battery_percent = battery_offset;

        deviceInfo.setBatteryVoltage(ByteUtils.mergeMSB_LSB(battery_high, battery_low));
        deviceInfo.setBatteryPercent(battery_percent);
    }

    /**
     * The door check must read lastDeviceInfo before the final cloneTo overwrites it with this
     * scan's readings.
     */
    @Override
    public void handleDeviceInfoChange(WMS301DeviceInfo deviceInfo, String address) {
        Log.d(TAG, "[0611 handleDeviceInfoChange: " + deviceInfo);

        WMS301DeviceInfo lastDeviceInfo = getLastDeviceInfo(address);
        // 上一次状态尚未初始化时只记录状态，不发送BAA
        if (!lastDeviceInfo.isInit()) {
            // 门的开关状态发生变化，则发送事件：开门或关门
            if (lastDeviceInfo.isOpen() != deviceInfo.isOpen()) {
                // 发送BAA
                RespEventBAA.AlarmInfo alarmInfo = deviceInfo.getAlarmInfo();
                // Event type 19 is sent when the door is now open and 20 when it is now closed.
                // This happens only if lastDeviceInfo.isInit() is false and the open state
                // differs.
                LoggerUtil.w("0611", TAG, "send BAA by door="+deviceInfo.isOpen());
                ProtocolControl.INSTANCE.REPORT.sendBAAByBAS(address,
                        deviceInfo.getStatus(),
                        deviceInfo.isOpen() ? 19 : 20,
                        alarmInfo);
            }
        }

        MessageBAS.MultiFunBeaconSensorParams param =
                bas.getMultiFunBeaconSensorParams(address);
        // Without BAS parameters for this address, all three checkers are released.
        if (param != null) {
            // 配件参数有变化，重置checker
            if (deviceInfo.isAccessoryParametersChanged()) {
                // The low-voltage checker is not dropped here; it is only reconfigured below.
                releaseTempChecker(deviceInfo);
                releaseHumidityChecker(deviceInfo);
            }
            // 温度
            if (!"0".equals(param.tempMode)) {
                // A mode of "0" disables the check. The checker is created only when absent. Its
                // thresholds, mode, validity and interval are reapplied on every scan so that
                // parameter edits take effect, and then the current value is checked.
                if (deviceInfo.tempChecker == null) {
                    deviceInfo.tempChecker = new ValidityChecker(
                            0,
                            address
                    );
                }
                deviceInfo.tempChecker.setListener(deviceInfo);
                deviceInfo.tempChecker.setHigh(param.highTemp);
                deviceInfo.tempChecker.setLow(param.lowTemp);
                deviceInfo.tempChecker.setMode(param.tempMode);
                deviceInfo.tempChecker.setValidity(param.tempValidity);
                deviceInfo.tempChecker.setSendInterval(param.tempSendInterval);
                deviceInfo.tempChecker.check(deviceInfo.getTemp());
            } else {
                releaseTempChecker(deviceInfo);
            }
            // 湿度
            if (!"0".equals(param.humidityMode)) {
                // Follows the temperature pattern with id 1, checked against the rounded humidity
                // percent.
                if (deviceInfo.humidityChecker == null) {
                    deviceInfo.humidityChecker = new ValidityChecker(
                            1,
                            address
                    );
                }
                deviceInfo.humidityChecker.setListener(deviceInfo);
                deviceInfo.humidityChecker.setHigh(param.highHumidity);
                deviceInfo.humidityChecker.setLow(param.lowHumidity);
                deviceInfo.humidityChecker.setMode(param.humidityMode);
                deviceInfo.humidityChecker.setValidity(param.humidityValidity);
                deviceInfo.humidityChecker.setSendInterval(param.humiditySendInterval);
                deviceInfo.humidityChecker.check(deviceInfo.getHumidityPercent());
            } else {
                releaseHumidityChecker(deviceInfo);
            }
            // 低电压
            if (param.lowVoltage > 0) {
                // A threshold of zero or less disables the check. Otherwise the threshold is reset
                // on each scan, and the raw battery voltage is compared against it.
                if (deviceInfo.lowVoltageChecker == null) {
                    deviceInfo.lowVoltageChecker =
                            new LowVoltageChecker(param.lowVoltage, address);
                }
                deviceInfo.lowVoltageChecker.setListener(deviceInfo);
                deviceInfo.lowVoltageChecker.setLowVoltage(param.lowVoltage);
                deviceInfo.lowVoltageChecker.checkVoltage(deviceInfo.getBatteryVoltage());
            } else {
                releaseLowVoltageChecker(deviceInfo);
            }
        } else {
            releaseTempChecker(deviceInfo);
            releaseHumidityChecker(deviceInfo);
            releaseLowVoltageChecker(deviceInfo);
        }

        // 收集扩展信息
        ERICollection.collect(deviceInfo);

        // 更新状态
        deviceInfo.cloneTo(lastDeviceInfo);
    }

    /**
     * Releases the checker if there is one and clears the field, so the next enabled scan builds a
     * new checker.
     */
    private static void releaseHumidityChecker(WMS301DeviceInfo deviceInfo) {
        if (deviceInfo.humidityChecker != null)
            deviceInfo.humidityChecker.release();
        deviceInfo.humidityChecker = null;
    }

    /**
     * Works like releaseHumidityChecker, for the low-voltage checker.
     */
    private static void releaseLowVoltageChecker(WMS301DeviceInfo deviceInfo) {
        if (deviceInfo.lowVoltageChecker != null)
            deviceInfo.lowVoltageChecker.release();
        deviceInfo.lowVoltageChecker = null;
    }

    /**
     * Works like releaseHumidityChecker, for the temperature checker.
     */
    private static void releaseTempChecker(WMS301DeviceInfo deviceInfo) {
        if (deviceInfo.tempChecker != null)
            deviceInfo.tempChecker.release();
        deviceInfo.tempChecker = null;
    }
}
