/*
 * Keeps a 29-minute exact alarm armed while BLE scanning or advertising is active. When the alarm
 * fires, it refreshes BLE state through BleTask and arms again. A scan start or a successful
 * advertising start arms the alarm. A scan stop, Bluetooth off, advertising failure or advertising
 * stop cancels it, but only when neither scanning nor advertising is still running. onStartScanAt
 * and onStopScanAt are synchronized so arming and cancelling cannot interleave.
 */
package com.ralravex.dashcam.device.executetask.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;

import com.ralravex.bluetooth.BluetoothLeAdvertiserManager;
import com.ralravex.bluetooth.BluetoothLeScannerManager;
import com.ralravex.bluetooth.LeScanCallback;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.executetask.trackair.ble.BleTask;

import java.util.List;

public class BtOpportunisticManager implements AlarmManagerControl.OnAlarmListener {
    private static final String TAG = "BtOpportunistic";

    /**
     * 29 * 60 * 1000 = 1740000 ms.
     */
    private static final int SCAN_TIMEOUT = 29 * 60 * 1000;// 29min

    public static final BtOpportunisticManager INSTANCE = new BtOpportunisticManager();

    private static final int REQUEST_CODE = AlarmManagerControl.RequestCode.get(TAG);

    private BtOpportunisticManager() {
        BluetoothLeScannerManager.INSTANCE.addListener(new LeScanCallback() {
            @Override
            public void onStartScan() {
                onStartScanAt();
            }

            @Override
            public void onStopScan() {
                onStopScanAt();
            }

            // Scan results are not handled here; only the start and stop events matter.
            @Override
            public Boolean onScanResult(ScanResult result) {
                return false;
            }

            @Override
            public void onBluetoothTurnOff() {
                onStopScanAt();
            }

            @Override
            public List<String> getDeviceAddress() {
                return null;
            }
        }, 100);

        BluetoothLeAdvertiserManager.INSTANCE.addListener(new BluetoothLeAdvertiserManager.LeAdvertiserCallback() {
            @Override
            public void onStartSuccess() {
                onStartScanAt();
            }

            @Override
            public void onStartFailure(int errorCode) {
                onStopScanAt();
            }

            @Override
            public void onStopAdvertising() {
                onStopScanAt();
            }

            @Override
            public byte[] onCharacteristicReadRequest(BluetoothDevice remoteDevice, BluetoothGattCharacteristic characteristic, byte[] readCache) {
                return IGNORE;
            }

            @Override
            public byte[] onCharacteristicWriteRequest(BluetoothDevice remoteDevice, BluetoothGattCharacteristic characteristic, byte[] writeValue) {
                return IGNORE;
            }

            @Override
            public List<String> getServiceUUIDs() {
                return null;
            }
        });
    }

    /**
     * onStartScanAt re-arms only when AlarmManagerControl no longer reports this request code as
     * running.
     */
    @Override
    public void onAlarm(int requestCode) {
        LoggerUtil.w("0611", TAG, "restart scan");
        BleTask.INSTANCE.refreshBleState(true);
        onStartScanAt();
    }

    private synchronized void onStartScanAt() {
        int requestCode = REQUEST_CODE;

        // Returning here keeps the first deadline. For example, advertising that starts 10 minutes
        // into a scan does not push the alarm back to 29 minutes from then.
        if (AlarmManagerControl.isRunning(requestCode)) {
            LoggerUtil.w("0611", TAG, "is running");
            return;
        }

        // Clears anything still registered under this request code before the new alarm is set.
        AlarmManagerControl.cancel(requestCode);

        // start new alarm task
        AlarmManagerControl.setExact(TAG, requestCode, System.currentTimeMillis() + SCAN_TIMEOUT, this);
    }

    private synchronized void onStopScanAt() {
        // Either source still active keeps the alarm. For example, if a scan stops while
        // advertising continues, this returns without cancelling.
        if (BluetoothLeScannerManager.INSTANCE.isScanning()) {
            LoggerUtil.w("0611", TAG, "scanning");
            return;
        }

        if (BluetoothLeAdvertiserManager.INSTANCE.isAdverting()) {
            LoggerUtil.w("0611", TAG, "adverting");
            return;
        }

        int requestCode = REQUEST_CODE;
        AlarmManagerControl.cancel(requestCode);

    }

    /**
     * Empty, but a caller needs INSTANCE to call it, and creating INSTANCE runs the constructor
     * that registers both listeners.
     */
    public void init() {

    }
}
