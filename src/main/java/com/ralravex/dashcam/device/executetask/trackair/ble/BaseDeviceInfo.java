/*
 * Per-device state shared by the scanner and connection code. It holds the Bluetooth device, flags
 * for a parameter-change pass, an init flag, and the last time the device was used. Status counts
 * a device as present while a connection manager reports it connected, or for availableTimeout
 * milliseconds after the last use, which is 3 minutes by default. Time comes from
 * SystemClock.elapsedRealtime, so wall-clock changes do not affect it.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.ralravex.bluetooth.BluetoothLeConnectManager;
import com.ralravex.bluetooth.LeConnectCallback;
import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.concurrent.TimeUnit;

public abstract class BaseDeviceInfo<DeviceInfo extends BaseDeviceInfo<DeviceInfo>> {

    protected String TAG;

    private BluetoothDevice bluetoothDevice;

    private boolean isAccessoryParametersChanged;
    private boolean isParametersChanged;

    private int availableTimeout = (int) TimeUnit.MINUTES.toMillis(3);
    private long lastUsedSystemClock;
    private boolean isInit = true;

    {
        // Runs before any subclass constructor body, so getTag must not rely on subclass fields.
        TAG = getTag();
    }

    protected abstract String getTag();

    protected abstract void cloneTo(DeviceInfo cloneDeviceInfo);

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        // Adds the colon-stripped address to the log tag so entries from different devices can be
        // told apart.
        TAG = getTag() + "-" + LeUtils.removeColon(bluetoothDevice.getAddress());

        // During a parameter-change pass the device is looked up without being used, so the
        // last-used time is not refreshed.
        if (isParametersChanged) {
            return;
        }

        refreshLastUsedSystemClock();
    }

    public boolean isAccessoryParametersChanged() {
        return isAccessoryParametersChanged;
    }

    public void setAccessoryParametersChanged(boolean accessoryParametersChanged) {
        isAccessoryParametersChanged = accessoryParametersChanged;
        if (accessoryParametersChanged) {
            LoggerUtil.w("0611", TAG, "AccessoryParametersChanged");
        }
    }

    public boolean isParametersChanged() {
        return isParametersChanged;
    }

    public void setParametersChanged(boolean parametersChanged) {
        isParametersChanged = parametersChanged;
        if (parametersChanged) {
            LoggerUtil.w("0611", TAG, "ParametersChanged");
        }
    }

    public long getLastUsedSystemClock() {
        return lastUsedSystemClock;
    }

    public final int getStatus() {
        BluetoothLeConnectManager manager = BluetoothLeConnectManager.getInstance(getBluetoothDevice().getAddress());
        if (manager != null) {
            LeConnectCallback listener = (LeConnectCallback) manager.getListener();
            if (listener != null && listener.isConnected()) {
                return 1;
            }
        }

        // 0 means never used or expired. For example, last used at 1,000,000 ms and now 1,150,000
        // ms gives a gap of 150,000, which is under 180,000, so the result is 1.
        if (lastUsedSystemClock == 0 || (SystemClock.elapsedRealtime() - lastUsedSystemClock) >= availableTimeout) {
            return 0;
        }
        return 1;
    }

    public void setAvailableTimeout(int availableTimeout) {
        this.availableTimeout = availableTimeout;
    }

    public void refreshLastUsedSystemClock() {
        this.lastUsedSystemClock = SystemClock.elapsedRealtime();
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }
}
