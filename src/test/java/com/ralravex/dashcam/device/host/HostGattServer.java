package com.ralravex.dashcam.device.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's Bluetooth GATT server: like Android's, it confirms each added service to the server's
 * callback (onServiceAdded), from a thread of its own; Robolectric's only keeps the service.
 */
@Implements(BluetoothGattServer.class)
public class HostGattServer extends ShadowBluetoothGattServer {
    /** The services added to the host's GATT servers so far. */
    public static final List<UUID> SERVICES = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        boolean added = super.addService(service);
        SERVICES.add(service.getUuid());
        BluetoothGattServerCallback callback = getGattServerCallback();
        if (callback != null) {
            new Thread(() -> callback.onServiceAdded(
                    added ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, service), "gatt-host").start();
        }
        return added;
    }
}
