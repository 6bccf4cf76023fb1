/*
 * Static helpers around Android Bluetooth: making the adapter discoverable for a set time,
 * removing a device's bond, turning unbond reason codes into text labels and testing for the
 * consent pairing variant. Unbonding finds a TWS+ peer through reflective probes and removes the
 * peer's bond before the device's own.
 */
package com.ralravex.dashcam.device.systemapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothStatusCodes;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.time.Duration;

public class Ble {

    private static final String TAG = "BleFunction";

    /**
     * duration is the discoverable time in seconds.
     */
    public static boolean setScanMode(BluetoothAdapter bleAdapter, int scanMode, int duration) {
        // This is set before the scan mode is switched, so the requested mode is entered with the
        // window already configured; duration 120 becomes a two-minute Duration.
        bleAdapter.setDiscoverableTimeout(Duration.ofSeconds(duration));
        // Returns true only for BluetoothStatusCodes.SUCCESS; any other status code gives false.
        return bleAdapter.setScanMode(scanMode) == BluetoothStatusCodes.SUCCESS;
    }

    public static void unpair(BluetoothDevice device) {
        // The state is read once, so a device found bonding is cancelled and still goes on to bond
        // removal, because the stored value is not BOND_NONE.
        int bondState = device.getBondState();
        if (bondState == BluetoothDevice.BOND_BONDING) {
            device.cancelBondProcess();
        }
        if (bondState != BluetoothDevice.BOND_NONE) {
            //add for TWS+ device, to remove TWS+ device peer bond.
            if (isTwsPlusDevice(device)) {
                // A failed peer removal is not logged, and the device's own removal below runs
                // either way.
                BluetoothDevice peerDevice = getTwsPeerDevice(device);
                if (peerDevice != null && peerDevice.removeBond()) {
                    LoggerUtil.w("0611", TAG, "TwsPlusDevice REMOVE_BOND successfully: " +
                            peerDevice.getAddress() + ", " + peerDevice.getName());
                }
            }
            if (device.removeBond()) {
                LoggerUtil.w("0611", TAG, "REMOVE_BOND successfully: " +
                        device.getAddress() + ", " + device.getName());
            } else {
                LoggerUtil.e("0611", TAG,"Framework rejected command immediately:" +
                        "REMOVE_BOND " + device.getAddress() + ", " + device.getName());
            }
        }
        // This runs in every case, including for a device that was never bonded.
        device.cancelBondProcess();
    }

    //get peer device
    private static BluetoothDevice getTwsPeerDevice(BluetoothDevice device) {
        if (isTwsPlusDevice(device)) {
            BluetoothAdapter mBluetoothAdatper = BluetoothAdapter.getDefaultAdapter();
            // The peer is resolved on the default adapter, using the address from the reflective
            // getter.
            BluetoothDevice peerDevice = mBluetoothAdatper.getRemoteDevice(
                    getTwsPlusPeerAddress(device));
            return peerDevice;
        } else {
            return null;
        }
    }

    public static String  getUnbondMessage(int reason) {
        switch (reason) {
            case 1:
                return "auth_failed";
            case 2:
                return "auth_rejected";
            case 3:
                return "auth_canceled";
            case 4:
                return "remote_device_down";
            case 5:
                return "discovery_in_progress";
            case 6:
                return "auth_timeout";
            case 7:
                return "repeated_attempts";
            case 8:
                return "remote_auth_canceled";
            case 9:
                return "removed";

            default:
                break;
        }
        // Codes 1 through 9 map to fixed labels, and any other value falls through; for example,
        // 12 gives "unknown reason:12".
        return "unknown reason:" + reason;
    }

    public static boolean isPairingVariantConsent(int variant) {
        return variant == BluetoothDevice.PAIRING_VARIANT_CONSENT;
    }

    /**
     * TWS+ is a vendor extension of BluetoothDevice; a platform without it has no TWS+ devices.
     */
    private static boolean isTwsPlusDevice(BluetoothDevice device) {
        try {
            // The method is looked up by name at runtime. A missing method, an access failure or
            // an exception thrown inside it all surface as ReflectiveOperationException and give
            // false.
            return (Boolean) BluetoothDevice.class.getMethod("isTwsPlusDevice").invoke(device);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static String getTwsPlusPeerAddress(BluetoothDevice device) {
        try {
            // This uses the same reflective lookup, and any reflective failure gives null instead
            // of an address.
            return (String) BluetoothDevice.class.getMethod("getTwsPlusPeerAddress").invoke(device);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

}
