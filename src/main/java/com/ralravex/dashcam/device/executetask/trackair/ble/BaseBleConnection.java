/*
 * Base for one BLE connection that keeps a periodic read and shared device info in step with the
 * link state. On connect it subscribes to EventBus, passes the device info to ERICollection and
 * starts ReadInterval. On disconnect it unsubscribes, cancels the read, and collects again only if
 * the link had been up. MessageBAS events may release the connection manager and restart or cancel
 * the periodic read.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.ralravex.bluetooth.BluetoothLeConnectManager;
import com.ralravex.bluetooth.LeConnectCallback;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseBleConnection<DeviceInfo extends BaseDeviceInfo<DeviceInfo>>
        extends LeConnectCallback<DeviceInfo> {

    /**
     * Last interval applied, compared against the new one so that an unchanged interval does not
     * restart the schedule.
     */
    private int readInterval;
    /**
     * Request code taken from AlarmManagerControl once per instance, so each connection keeps its
     * own code.
     */
    private final int readIntervalRequestCode = AlarmManagerControl.RequestCode.get("");

    public BaseBleConnection(BluetoothDevice bluetoothDevice, DeviceInfo deviceInfo) {
        super(bluetoothDevice, deviceInfo);
    }

    public final int getReadIntervalRequestCode() {
        return readIntervalRequestCode;
    }

    public abstract boolean paramsChanged();

    public abstract int getReadInterval();

    public abstract void onReadInterval();

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public final void onEvent(MessageBAS message) {
        // When subclass paramsChanged returns false, the connection manager for this address is
        // released. An interval of zero or less cancels the reads, and a different positive
        // interval restarts them.
        if (message.isParamChanged()) {
            if (!paramsChanged()) {
                BluetoothLeConnectManager manager = BluetoothLeConnectManager.getInstance(getBluetoothDevice().getAddress());
                if (manager != null) {
                    manager.release();
                }
            }

            int readInterval = this.getReadInterval();
            if (readInterval <= 0) {
                ReadInterval.cancel(this);
            } else if (readInterval != this.readInterval) {
                ReadInterval.start(this);
            }
            this.readInterval = readInterval;
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status) {
        // Read before super runs, so it holds the state from before this change.
        boolean isLastStateConnected = this.isLastStateConnected();
        super.onConnectionStateChange(device, status);

        if (status == BluetoothProfile.STATE_CONNECTED) {
            // Guarded because this callback can report connected more than once, and registering
            // twice with EventBus throws.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            ERICollection.collect(getDeviceInfo());
            readInterval = getReadInterval();
            ReadInterval.start(this);
        } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            ReadInterval.cancel(this);

            // Only a real connected-to-disconnected change is reported, so a disconnect with no
            // earlier connection collects nothing.
            if (isLastStateConnected) {
                ERICollection.collect(getDeviceInfo());
            }
        }
    }

    /**
     * Reports 1 while connected; otherwise the device info's time-based status decides.
     */
    public int getStatus() {
        return isConnected() ? 1 : getDeviceInfo().getStatus();
    }

}
