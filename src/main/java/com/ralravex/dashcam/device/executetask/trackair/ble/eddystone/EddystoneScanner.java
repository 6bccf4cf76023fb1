/*
 * Turns Bluetooth LE scan results that carry Eddystone service data into per-device info records
 * and feeds them to interval-based reporting. onStartScan groups the configured parameters whose
 * detection mode is "3" by detection mode, report interval and message type, and hands the groups
 * to EddystoneInterval. Turning Bluetooth off, or having no parameters, clears EddystoneInterval
 * instead. Each scan result updates a Beacon kept per device address, sends the service data to a
 * UID, URL or TLM validator chosen by its first byte, and then copies the beacon's fields into a
 * device info object. handleDeviceInfoChange forwards voltage, RSSI and temperature only for
 * addresses that have parameters.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.eddystone;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseScanner;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.utils.HexUtil;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EddystoneScanner extends BaseScanner<EddystoneDeviceInfo> {
    public static final String EDDYSTONE_KEY = "EDDYSTONE";
    private static final String TAG = EddystoneScanner.class.getSimpleName();
    private static final List<String> EDDYSTONE_SERVICE_UUID = Collections.singletonList("0000FEAA-0000-1000-8000-00805F9B34FB");
    private static final ParcelUuid EDDYSTONE_SERVICE_PARCELUUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    public static final EddystoneScanner INSTANCE = new EddystoneScanner();
    private final IProtocolConfig.BID bid = ProtocolControl.get(IProtocolConfig.BID.class);
    /**
     * Holds one Beacon per device address so frame results build up across scans; nothing here
     * removes entries.
     */
    private final Map<String, Beacon> deviceToBeaconMap = new HashMap<>();

    @Override
    public void onScanFilterNoChange() {
        // When the filter is unchanged, the task groups are rebuilt from the current parameters.
        onStartScan();
    }

    @Override
    public void onBluetoothTurnOff() {
        EddystoneInterval.clear();
    }

    @Override
    public void onStartScan() {
        List<MessageBID.EddystoneParams> eddystoneParamsList = bid.getAvailableEddystoneParamsList();
        if (CollectionUtils.isEmpty(eddystoneParamsList)) {
            EddystoneInterval.clear();
            return;
        }
        ArrayMap<EddystoneInterval.EddystoneIntervalKey, List<MessageBID.EddystoneParams>> taskMap = new ArrayMap<>();

        for (MessageBID.EddystoneParams eddystoneParams : eddystoneParamsList) {
            // Entries in any other detection mode are skipped and never reach EddystoneInterval.
            if (!"3".equals(eddystoneParams.beaconDetectionMode)) {
                continue;
            }

            // Parameters whose keys are equal end up in one list, so each distinct interval key
            // maps to a single group.
            EddystoneInterval.EddystoneIntervalKey intervalKey = new EddystoneInterval.EddystoneIntervalKey(eddystoneParams.beaconDetectionMode, eddystoneParams.beaconReportInterval, eddystoneParams.messageType);
            List<MessageBID.EddystoneParams> bleTlmParamsList = taskMap.get(intervalKey);
            if (bleTlmParamsList == null) {
                bleTlmParamsList = new ArrayList<>();
                taskMap.put(intervalKey, bleTlmParamsList);
            }
            bleTlmParamsList.add(eddystoneParams);
        }

        EddystoneInterval.startTask(taskMap);
    }

    @Override
    public Boolean onScanResult(ScanResult scanResult) {
        ScanRecord record = scanResult.getScanRecord();
        if (record == null) {
            return false;
        }

        Beacon beacon;
        String deviceAddress = scanResult.getDevice().getAddress();

        // A first sighting creates the beacon with its RSSI, and later sightings refresh its
        // timestamp and RSSI.
        if (!deviceToBeaconMap.containsKey(deviceAddress)) {
            beacon = new Beacon(deviceAddress, scanResult.getRssi());
            deviceToBeaconMap.put(deviceAddress, beacon);
        } else {
            beacon = deviceToBeaconMap.get(deviceAddress);
            if (beacon != null) {
                beacon.lastSeenTimestamp = System.currentTimeMillis();
                beacon.rssi = scanResult.getRssi();
            }
        }

        // This must run after the beacon is stored, because validateServiceData looks it up and
        // fills the frame flags and statuses read below.
        validateServiceData(deviceAddress, record.getServiceData(EDDYSTONE_SERVICE_PARCELUUID));

        EddystoneDeviceInfo eddystoneDeviceInfoNew = getDeviceInfo(scanResult.getDevice());
        if (beacon != null) {
            eddystoneDeviceInfoNew.setDeviceAddress(beacon.deviceAddress);
            eddystoneDeviceInfoNew.setRssi(beacon.rssi);
            // The transmit power comes from the beacon's UID status and is used with the latest
            // RSSI.
            eddystoneDeviceInfoNew.setDistance(String.format("%.2f m", distanceFromRssi(beacon.rssi, beacon.uidStatus.txPower)));

            if (beacon.hasUidFrame) {
                eddystoneDeviceInfoNew.setUidErrors(beacon);
                // uidValue must hold at least 32 characters: 0–19 become the namespace and 20–31
                // the instance, otherwise substring throws.
                eddystoneDeviceInfoNew.setUidNamespace(beacon.uidStatus.uidValue.substring(0, 20));
                eddystoneDeviceInfoNew.setUidInstance(beacon.uidStatus.uidValue.substring(20, 32));
                eddystoneDeviceInfoNew.setUidTxPower(String.valueOf(beacon.uidStatus.txPower));
            }

            if (beacon.hasTlmFrame) {
                eddystoneDeviceInfoNew.setTlmErrors(beacon);
                eddystoneDeviceInfoNew.setTlmVersion(beacon.tlmStatus.version);
                eddystoneDeviceInfoNew.setTlmVoltage(beacon.tlmStatus.voltage);
                // The TLM temperature string is parsed as a double, so a non-numeric value would
                // throw NumberFormatException here.
                eddystoneDeviceInfoNew.setTlmTemperature(NumberUtils.format(Double.parseDouble(beacon.tlmStatus.temp), false, 0, 2, true));
                eddystoneDeviceInfoNew.setTlmAdvCnt(beacon.tlmStatus.advCnt);
                eddystoneDeviceInfoNew.setTlmSecCnt(beacon.tlmStatus.secCnt);
            }

            if (beacon.hasUrlFrame) {
                eddystoneDeviceInfoNew.setUrlStatus(beacon.urlStatus.toString());
            }

            // A frame status is only attached when the beacon has recorded at least one frame
            // error.
            if (!beacon.frameStatus.getErrors().isEmpty()) {
                eddystoneDeviceInfoNew.setFrameStatus(beacon.frameStatus.toString());
            }
        }

        handleDeviceInfoChange(eddystoneDeviceInfoNew, scanResult.getDevice().getAddress());
        return true;
    }

    /**
     * Computes 10^((txPower − rssi − 41) / 20). For example, with txPower −20 and rssi −61 the
     * exponent is (−20 + 61 − 41) / 20 = 0, which gives 1.00 m. Each further 20 dB of loss
     * multiplies the distance by 10.
     */
    private double distanceFromRssi(int rssi, int txPower0m) {
        // Free-space path loss model with a fixed path loss of 41 dB
        return Math.pow(10d, ((double) txPower0m - rssi - 41) / 20.0);
    }

    @Override
    public void handleDeviceInfoChange(EddystoneDeviceInfo eddystoneDeviceInfoNew, String deviceAddress) {
        // An address without parameters is neither collected nor stored as the last info.
        MessageBID.EddystoneParams eddystoneParams = bid.getAvailableEddystoneParams(deviceAddress);
        if (eddystoneParams == null) {
            return;
        }
        EddystoneDeviceInfo eddystoneDeviceInfoLast = getLastDeviceInfo(deviceAddress);
        // Collection happens before the copy below, so EddystoneInterval gets the new values while
        // the stored last info still holds the previous ones.
        EddystoneInterval.collect(new EddystoneInterval.EddystoneIntervalKey(eddystoneParams.beaconDetectionMode, eddystoneParams.beaconReportInterval, eddystoneParams.messageType), deviceAddress, eddystoneDeviceInfoNew.getTlmVoltage(), eddystoneDeviceInfoNew.getRssi(), eddystoneDeviceInfoNew.getTlmTemperature());
        eddystoneDeviceInfoNew.cloneTo(eddystoneDeviceInfoLast);
    }

    @Override
    public List<String> getServiceUuid() {
        // This returns null rather than an empty list when service-UUID filtering is not enabled.
        if (bid.isAvailableServiceUuid()) {
            return EDDYSTONE_SERVICE_UUID;
        }
        return null;
    }

    @Override
    public List<String> getDeviceAddress() {
        // There is no address filter; matching relies on the service UUID and the address prefixes
        // instead.
        return null;
    }

    @Override
    public List<String> getDeviceAddressPrefix() {
        return bid.getOrganizationUniqueIdentifierList();
    }

    private void validateServiceData(String deviceAddress, byte[] data) {
        Beacon beacon = deviceToBeaconMap.get(deviceAddress);
        // Service data for an address with no beacon is only logged, not validated.
        if (beacon == null) {
            Log.w(TAG, "Beacon is null - " + deviceAddress + " " + HexUtil.toHexString(data));
            return;
        }
        StringBuilder errorMessage = new StringBuilder();
        // A null or empty payload is recorded in nullServiceData and returns before any validator
        // runs.
        if (data == null || data.length == 0) {
            errorMessage.append(data == null ? "Null Eddystone service data" : "Empty Eddystone service data");
            beacon.frameStatus.nullServiceData = errorMessage.toString();
            LoggerUtil.e("0611", TAG, deviceAddress + ": " + errorMessage);
            return;
        }
        // Eddystone frame type: 0x00 UID, 0x10 URL, 0x20 TLM
        byte frameTypeByte = data[0];
        // The first byte selects the validator. For example, data[0] = 0x20 goes to TlmValidator,
        // while 0x30 falls to the default branch and records "Invalid frame type byte 30".
        switch (frameTypeByte) {
            case 0x00:
                UidValidator.validate(deviceAddress, data, beacon);
                break;
            case 0x10:
                UrlValidator.validate(deviceAddress, data, beacon);
                break;
            case 0x20:
                TlmValidator.validate(deviceAddress, data, beacon);
                break;
            default:
                errorMessage.append(String.format("Invalid frame type byte %02X", frameTypeByte));
                beacon.frameStatus.invalidFrameType = errorMessage.toString();
                LoggerUtil.e("0611", TAG, deviceAddress + ": " + errorMessage);
        }
    }
}
