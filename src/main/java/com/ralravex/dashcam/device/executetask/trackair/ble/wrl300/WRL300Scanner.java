/*
 * Parses each scan record of a relay and pushes its name and relay output into the device info.
 * The singleton reads exactly three length-prefixed segments in order through one reused
 * BytesReader, rejects the record at the first missing or mismatched segment, then hands the
 * filled info to ERICollection. It also supplies the MAC list to scan for and creates a
 * WRL300Connection built from getDeviceInfo for a device.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.wrl300;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.ralravex.bluetooth.LeConnectCallback;
import com.ralravex.bluetooth.utils.BytesReader;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseScanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.ERICollection;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.List;

/**
 * 广播数据解析 (每段以长度字节开头):
 *
 * 第一段: 01 06                     flags
 * 第二段: 16 02 2A + 1 字节          继电器输出状态
 * 第三段: 09 + 设备名称 (ASCII)
 */

public class WRL300Scanner extends BaseScanner<WRL300DeviceInfo> {

    private static final String TAG = "WRL300Advertising";

    /**
     * Single shared instance; the constructor is private.
     */
    public static final WRL300Scanner INSTANCE = new WRL300Scanner();

    private WRL300Scanner() {
        bas = ProtocolControl.get(IProtocolConfig.BAS.class);
        bytesReader = new BytesReader();
    }

    /**
     * Shared by all calls and reset at the start of each scan result before any read.
     */
    private final BytesReader bytesReader;

    private final IProtocolConfig.BAS bas;

    @Override
    public List<String> getDeviceAddress() {
        return bas.getAvailableMacList("13", "0");
    }

    @Override
    public LeConnectCallback<WRL300DeviceInfo> getLeConnectCallback(BluetoothDevice bluetoothDevice) {
        return new WRL300Connection(bluetoothDevice, getDeviceInfo(bluetoothDevice));
    }

    @Override
    public Boolean onScanResult(ScanResult scanResult) {
        // Each segment is a length byte followed by that many bytes, the first being its type; a
        // null read at any step ends parsing with false.
        bytesReader.reset(scanResult.getScanRecord().getBytes(), 0);
        Byte segmentLength = bytesReader.read();
        if (segmentLength == null) {
            return false;
        }
        byte[] segment = bytesReader.read(segmentLength.byteValue());
        if (segment == null || segment.length < 2) {
            return false;
        }
        if (segment[0] != 0x01 || segment[1] != 0x06) { // 没有 flags
            return false;
        }
        // 以下舍弃 flags
        segmentLength = bytesReader.read();
        if (segmentLength == null) {
            return false;
        }
        segment = bytesReader.read(segmentLength.byteValue());
        if (segment == null || segment.length < 4) {
            return false;
        }
        if (segment[0] != 0x16 || segment[1] != 0x02 || segment[2] != 0x2a) {
            return false;
        }
        // Stored as a signed byte widened to int by setRelayOutputState.
        byte relayOutput = segment[3];
        segmentLength = bytesReader.read();
        if (segmentLength == null) {
            return false;
        }
        segment = bytesReader.read(segmentLength.byteValue());
        // At least 17 bytes: the 0x09 type byte plus a name of 16 or more bytes, decoded with the
        // default charset.
        if (segment == null || segment.length < 17) {
            return false;
        }
        if (segment[0] != 0x09) {
            return false;
        }
        String name = new String(segment, 1, segment.length - 1);
        Log.d(TAG, "[0611 onScanResult: " + name + ", output=" + relayOutput);
        WRL300DeviceInfo wrl300DeviceInfo = getDeviceInfo(scanResult.getDevice());
        wrl300DeviceInfo.setName(name);
        wrl300DeviceInfo.setRelayOutputState(relayOutput);
        handleDeviceInfoChange(wrl300DeviceInfo, scanResult.getDevice().getAddress());
        // Success returns null, unlike the rejection paths, which return false.
        return null;
    }

    @Override
    public void handleDeviceInfoChange(WRL300DeviceInfo deviceInfo, String macAddress) {
        ERICollection.collect(deviceInfo);
    }
}
