/*
 * Singleton scanner that chooses which CAN100 devices to look for and builds a CAN100Connection
 * for each one it connects to. Target addresses come from the BAS config only when the CAN config
 * is enabled and set to BLE. Each scan hit and each bonded device becomes a CAN100DeviceInfo that
 * is handed to ERICollection. A MessageCAN event triggers a BLE state refresh through BleTask.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.ralravex.bluetooth.LeConnectCallback;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseScanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.BleTask;
import com.ralravex.dashcam.device.executetask.trackair.ble.ERICollection;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCAN;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CAN100Scanner extends BaseScanner<CAN100DeviceInfo> {
    public static final CAN100Scanner INSTANCE = new CAN100Scanner();

    private final IProtocolConfig.CAN can;
    private final IProtocolConfig.BAS bas;

    private CAN100Scanner() {
        can = ProtocolControl.get(IProtocolConfig.CAN.class);
        bas = ProtocolControl.get(IProtocolConfig.BAS.class);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageCAN messageCAN) {
        // EventBus delivers this on a background thread, so the refresh does not run on the
        // posting thread.
        BleTask.INSTANCE.refreshBleState();
    }

    @Override
    public List<String> getDeviceAddress() {
        if (can.isEnable() && can.isBleCommunicationType()) {
            // Returns null when CAN is disabled or not set to BLE, so no addresses are offered for
            // scanning.
            return bas.getAvailableMacList("4", "0");
        }
        return null;
    }

    @Override
    public LeConnectCallback<?> getLeConnectCallback(BluetoothDevice device) {
        return new CAN100Connection(device, getDeviceInfo(device));
    }

    @Override
    public Boolean onScanResult(ScanResult scanResult) {
        CAN100DeviceInfo deviceInfo = getDeviceInfo(scanResult.getDevice());
        handleDeviceInfoChange(deviceInfo, scanResult.getDevice().getAddress());
        // Both scan callbacks return null rather than true or false, after collecting the device
        // info.
        return null;
    }

    @Override
    public Boolean onScanBondedDevice(BluetoothDevice bluetoothDevice) {
        CAN100DeviceInfo deviceInfo = getDeviceInfo(bluetoothDevice);
        handleDeviceInfoChange(deviceInfo, bluetoothDevice.getAddress());
        return null;
    }

    @Override
    public void handleDeviceInfoChange(CAN100DeviceInfo deviceInfo, String macAddress) {
        ERICollection.collect(deviceInfo);
    }
}
