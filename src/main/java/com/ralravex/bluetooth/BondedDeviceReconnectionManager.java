/*
 * Schedules one delayed reconnect per device address through AlarmManagerControl. timer cancels
 * any alarm already pending for that address and then sets an exact alarm. When the alarm fires,
 * it looks the address up among the adapter's bonded devices and asks BluetoothLeScannerManager to
 * connect the match. Each address keeps one request code for the life of the singleton, so alarms
 * for the same device replace each other. Both public methods and the alarm's cleanup synchronize
 * on the instance.
 */
package com.ralravex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.collection.ArrayMap;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;

import java.util.Set;

public class BondedDeviceReconnectionManager {
    public static final BondedDeviceReconnectionManager INSTANCE = new BondedDeviceReconnectionManager();
    private static final String TAG = "BondedDeviceReconnection";
    /**
     * Maps an address to the request code of its pending alarm, which remove uses to cancel it.
     */
    private final ArrayMap<String, Integer> TIMER_MAP = new ArrayMap<>();
    /**
     * Request codes are cached per address and never removed, so repeated timers for a device
     * reuse one code.
     */
    private final ArrayMap<String, Integer> REQUEST_CODE_CACHE_MAP = new ArrayMap<>();
    /**
     * Holds the newest timer's token for each address, so a firing alarm clears TIMER_MAP only if
     * no newer timer has replaced it.
     */
    private final ArrayMap<String, Object> TIMER_TOKEN_MAP = new ArrayMap<>();

    private BondedDeviceReconnectionManager() {
    }

    public synchronized void remove(final BluetoothDevice toConnect) {
        final String toConnectMac = toConnect.getAddress();
        final Integer reqCode = TIMER_MAP.get(toConnectMac);
        if (reqCode != null) {
            AlarmManagerControl.cancel(reqCode);
            TIMER_MAP.remove(toConnectMac);
        }
    }

    public synchronized void timer(final BluetoothDevice toConnect, final long delayTime) {
        this.remove(toConnect);
        final String toConnectMac = toConnect.getAddress();
        Integer reqCode = REQUEST_CODE_CACHE_MAP.get(toConnectMac);
        if (reqCode == null) {
            reqCode = AlarmManagerControl.RequestCode.get(TAG);
            REQUEST_CODE_CACHE_MAP.put(toConnectMac, reqCode);
        }
        // A negative delay becomes 100 ms, for example -1 becomes 100 ms; zero is kept and fires
        // at once.
        long delay = (delayTime < 0) ? 100 : delayTime;
        final Object token = new Object();
        AlarmManagerControl.setExact(TAG, reqCode, System.currentTimeMillis() + delay, reqCode1 -> {
            synchronized (this) {
                // Compares by identity, so an alarm left over from an older timer leaves the newer
                // entry in place.
                if (TIMER_TOKEN_MAP.get(toConnectMac) == token) {
                    TIMER_MAP.remove(toConnectMac);
                }
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                LoggerUtil.i("0611", TAG, "adapter is null");
                return;
            }
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (CollectionUtils.isEmpty(bondedDevices)) {
                LoggerUtil.i("0611", TAG, "bondedDevices is empty");
                return;
            }
            for (BluetoothDevice device : bondedDevices) {
                // Connects only if the device is still bonded; an address that was unpaired since
                // scheduling is skipped without a log entry.
                if (device.getAddress().equals(toConnect.getAddress())) {
                    LoggerUtil.i("0611", TAG, "reconnect bonded device=" + device);
                    BluetoothLeScannerManager.INSTANCE.connectBondedDevice(device);
                    break;
                }
            }
        });
        TIMER_MAP.put(toConnectMac, reqCode);
        TIMER_TOKEN_MAP.put(toConnectMac, token);
        LoggerUtil.i("0611", TAG, "create reconnect timer for " + LeUtils.removeColon(toConnect.getAddress()));
    }
}
