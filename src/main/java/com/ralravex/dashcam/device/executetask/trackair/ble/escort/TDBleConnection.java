/*
 * Describes the BLE connection for this accessory type by handing the base class one notify
 * characteristic and one write characteristic as fixed UUID strings. Incoming notifications are
 * accepted without being parsed. The periodic read hook does nothing, the read interval is 0, and
 * paramsChanged always reports no change.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.escort;

import android.bluetooth.BluetoothDevice;

import com.ralravex.dashcam.device.executetask.trackair.ble.BaseBleConnection;

import java.util.Collections;
import java.util.List;

public class TDBleConnection extends BaseBleConnection<TDBleDeviceInfo> {
    private static final String UUID_WRITE = "6e400002-b5a3-f393-e0a9-ffeeddc1870e";
    private static final String UUID_NOTIFY = "6e400003-b5a3-f393-e0a9-ffeeddc1870e";

    public TDBleConnection(BluetoothDevice bluetoothDevice, TDBleDeviceInfo info) {
        super(bluetoothDevice, info);
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int newState) {
        super.onConnectionStateChange(device, newState);
    }

    @Override
    public int getReadInterval() {
        return 0;
    }

    @Override
    public List<String> getNotifyUUIDs() {
        return Collections.singletonList(UUID_NOTIFY);
    }

    @Override
    public String getWriteUUID() {
        return UUID_WRITE;
    }

    @Override
    public Boolean onDataReceiver(BluetoothDevice device, byte[] data) {
        return true;
    }

    @Override
    public void onReadInterval() {
    }

    @Override
    public boolean paramsChanged() {
        return false;
    }
}
