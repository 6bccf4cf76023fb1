/*
 * Parses BLE advertisements from this accessory type into TDBleDeviceInfo and raises a low-battery
 * alarm when a reading is below the configured threshold. onScanResult walks the raw scan record
 * as length-prefixed structures using the shared BytesReader and checks the flags and manufacturer
 * fields. It decodes fuel level, battery, temperature and firmware version, then passes the
 * updated info to handleDeviceInfoChange. That method looks up the per-MAC accessory parameters
 * from the BAS config, sends the alarm only while the info's reported flag is unset, and passes
 * every parsed result on for collection.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.escort;

import android.bluetooth.le.ScanResult;

import com.ralravex.bluetooth.utils.BytesReader;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseScanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.ERICollection;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.utils.HexUtil;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.Arrays;
import java.util.List;

public class TDBleScanner extends BaseScanner<TDBleDeviceInfo> {
    private static final String TAG = "TDBleScanner";
    public static final TDBleScanner INSTANCE = new TDBleScanner();
    private static final String ADVERTISING_PREFIX = new String(new byte[]{0x02, (byte) 0x01, (byte) 0x06});
    private static final String MANUFACTURER_DATA_PREFIX = new String(new byte[]{(byte) 0x0F, (byte) 0xFF});

    /**
     * Source of both the MAC list returned by getDeviceAddress and the per-MAC accessory
     * parameters used for the low-voltage check.
     */
    private final IProtocolConfig.BAS bas = ProtocolControl.get(IProtocolConfig.BAS.class);
    /**
     * One reader is reused for every scan result; reset at the start of each parse repositions it
     * over that record's bytes.
     */
    private final BytesReader bytesReader = new BytesReader();

    @Override
    public List<String> getDeviceAddress() {
        return bas.getAvailableMacList("1", "0");
    }

    @Override
    public Boolean onScanResult(ScanResult scanResult) {
        // Returns null when there is no record or raw bytes, false when the record is rejected or
        // cut short, and true only after a full parse.
        if (scanResult.getScanRecord() == null) {
            return null;
        }
        byte[] bytes = scanResult.getScanRecord().getBytes();
        if (bytes == null) {
            return null;
        }
        // copyOfRange pads with zeros when the record is shorter than three bytes, so a short
        // record fails this comparison instead of throwing.
        byte[] advertisingDataBytes = Arrays.copyOfRange(bytes, 0, 3);
        if (!Arrays.equals(advertisingDataBytes, new byte[]{0x02, 0x01, 0x06})) {
            LoggerUtil.e("0605", TAG, "ScanResult = advertising_prefix error!");
            return false;
        }
        bytesReader.reset(bytes, 0);
        Byte length;
        // The first structure, which holds the flags checked above, is skipped by reading its
        // length and then that many bytes; the second structure's content, without its length
        // byte, lands in bys.
        if ((length = bytesReader.read()) == null) {
            return false;
        }
        if (bytesReader.read(length) == null) {
            return false;
        }
        if ((length = bytesReader.read()) == null) {
            return false;
        }
        byte[] bys;
        if ((bys = bytesReader.read(length)) == null) {
            return false;
        }
        // The do-while(false) lets each truncation check break out to the shared return false at
        // the end.
        do {
            if (bys.length == 0) {
                break;
            }
            // bys[0] is the structure type and must be 0xFF.
            int i = bys[0] & 0xff;
            if (i != 0xff) {
                LoggerUtil.e("0605", TAG, "ScanResult = manufacturerType error!");
                return false;
            }
            if (1 >= bys.length) {
                break;
            }
            // Only the third of these bytes, bys[3], is checked; if bys is shorter than 4,
            // copyOfRange fills in zeros and the check fails.
            byte[] hardwareIdBytes = Arrays.copyOfRange(bys, 1, 4);
            int hardwareId = hardwareIdBytes[2] & 0xff;
            if (hardwareId != 0x01) {
                LoggerUtil.e("0605", TAG, "ScanResult = Hardware id error!");
                return false;
            }

            if (4 >= bys.length) {
                break;
            }
            byte[] fuelLevel = Arrays.copyOfRange(bys, 4, 6);
            // Reversing puts the second byte first, so the field is read low byte first: bytes
            // 0x34 0x12 parse as hex 1234, which is 4660.
            int fuel = Integer.parseInt(HexUtil.formatHexString(HexUtil.reverseByteArray(fuelLevel)), 16);

            if (6 >= bys.length) {
                break;
            }
            byte[] batteryHigh = Arrays.copyOfRange(bys, 6, 7);
            // One unsigned byte scaled by 100, so 0x7B gives 12300.
            int battery = Integer.parseInt(HexUtil.formatHexString(batteryHigh), 16) * 100;

            if (7 >= bys.length) {
                break;
            }
            byte[] temperaturesByte = Arrays.copyOfRange(bys, 7, 8);
            // A single byte parsed as hex, so the value ranges from 0 to 255 with no sign.
            int temperatures = Integer.parseInt(HexUtil.formatHexString(temperaturesByte), 16);

            if (8 >= bys.length) {
                break;
            }
            byte[] firmwareVersionByte = Arrays.copyOfRange(bys, 8, 9);
            String firmwareVersion = String.valueOf(Integer.parseInt(HexUtil.formatHexString(firmwareVersionByte), 16));

            // Each decimal digit of the firmware byte becomes one version component: 0x7B is 123
            // and becomes "1.2.3", while 5 stays "5".
            StringBuilder sb = new StringBuilder();
            for (int index = 0; index < firmwareVersion.length(); index++) {
                char ch = firmwareVersion.charAt(index);
                sb.append(ch);
                if (index != firmwareVersion.length() - 1) {
                    sb.append(".");
                }
            }

            // A further non-empty structure must follow the manufacturer data, otherwise the
            // result is rejected and nothing is written to the device info.
            if ((length = bytesReader.read()) == null) {
                break;
            }
            if ((bys = bytesReader.read(length)) == null || bys.length == 0) {
                break;
            }
            byte b = bys[0];
            byte[] b2 = Arrays.copyOfRange(bys, 1, bys.length);
            String deviceId = new String(b2);

            TDBleDeviceInfo deviceInfo = getDeviceInfo(scanResult.getDevice());

            deviceInfo.setFuelLevel(fuel);
            // A zero battery reading is stored as Integer.MIN_VALUE, which compares below any
            // low-voltage threshold in handleDeviceInfoChange.
            deviceInfo.setBatteryVoltage(battery == 0 ? Integer.MIN_VALUE : battery);
            deviceInfo.setTemperature(temperatures);
            deviceInfo.setFirmwareVersion(sb.toString());

            handleDeviceInfoChange(deviceInfo, scanResult.getDevice().getAddress());
            return true;
        } while (false);
        return false;
    }

    @Override
    public void handleDeviceInfoChange(TDBleDeviceInfo deviceInfo, String macAddress) {
        // Null when no accessory parameters exist for this MAC; then no alarm is checked, but the
        // info is still collected.
        MessageBAS.EscortBluetoothAccessoryParams escortBluetoothAccessoryParams = bas.getEscortBluetoothAccessoryParams(macAddress);
        if (escortBluetoothAccessoryParams != null) {
            // The flag is set before sending and this method never clears it, so once raised the
            // alarm is not resent for the same info object.
            if (!deviceInfo.isReportLowBatteryAlarm()) {
                if (deviceInfo.getBatteryVoltage() < escortBluetoothAccessoryParams.lowVoltage) {
                    deviceInfo.setReportLowBatteryAlarm(true);
                    LoggerUtil.w("0611", TAG, "send BAA by low voltage");
                    ProtocolControl.INSTANCE.REPORT.sendBAAByBAS(macAddress, deviceInfo.getStatus(), 0, deviceInfo.getAlarmInfo());
                }
            }
        }

        // 扫描设备信息收集
        ERICollection.collect(deviceInfo);
    }


}
