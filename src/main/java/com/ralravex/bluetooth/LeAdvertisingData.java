/*
 * Holds the GATT services that one advertiser contributes to a server.
 */
package com.ralravex.bluetooth;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

public class LeAdvertisingData {
    public final List<BluetoothGattService> gattServices = new ArrayList<>();
}
