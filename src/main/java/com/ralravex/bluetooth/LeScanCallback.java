/*
 * Scan contract for device discovery: only getDeviceAddress and onScanResult must be implemented,
 * while default methods supply optional filters (address prefixes, service UUIDs, advertising
 * data) and lifecycle hooks that do nothing. getRealDeviceAddress normalizes the raw address list,
 * and getLeConnectCallback lets an implementation supply the connection callback for a found
 * device.
 */
package com.ralravex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索蓝牙设备
 */
public interface LeScanCallback {

    String TAG = "LeScanCallback";

    default void onScanFailed(int errorCode) {}

    List<String> getDeviceAddress();

    default List<String> getRealDeviceAddress() {
        List<String> deviceAddress = getDeviceAddress();
        if (deviceAddress == null) {
            return null;
        }

        // Created lazily, so callers get null rather than an empty list when the input is null,
        // empty or has no usable address.
        List<String> res = null;
        for (String s : deviceAddress) {
            // Addresses that fail validation are dropped without a log; only valid ones that
            // format to empty are logged.
            if (LeUtils.isValidMacAddress(s)) {
                String formatAddress = LeUtils.formatAddress(s);
                if (TextUtils.isEmpty(formatAddress)) {
                    LoggerUtil.e("0605", TAG, "Not a valid address=" + s);
                    continue;
                }

                if (res == null)
                    res = new ArrayList<>();

                res.add(formatAddress);
            }
        }

        return res;
    }

    default List<String> getDeviceAddressPrefix() {
        return null;
    }

    /**
     * 扫描到设备时回调
     */
    Boolean onScanResult(ScanResult result);

    /**
     * @return null即为不过滤了
     */
    default List<String> getServiceUuid() {
        return null;
    }

    default Boolean onScanBondedDevice(BluetoothDevice device) {
        return false;
    }

    default LeAdvertisingData getLeAdvertisingData() {
        return null;
    }

    default void onBluetoothTurnOff() {}

    default void onBluetoothTurnOn() {}

    default void onScanFilterNoChange() {}

    default void onStartScan() {}

    default void onStopScan() {}

    /**
     * 根据不同实现生成，返回动态解析的回调
     */
    default LeConnectCallback<?> getLeConnectCallback(BluetoothDevice device) {
        return null;
    }
}
