/*
 * Wraps the GATT services that generateGattService returns, collected once when the object is
 * constructed, into one LeAdvertisingData. That data is exposed only while isAdverting reports
 * true. Scan results are always declined and no device addresses are supplied.
 */
package com.ralravex.bluetooth;

import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import java.util.List;

public abstract class BaseAdvertiser implements LeScanCallback {
    private final LeAdvertisingData leAdvertisingData = new LeAdvertisingData();

    @Override
    public final Boolean onScanResult(ScanResult result) {
        return false;
    }

    public BaseAdvertiser() {
        // Runs once per instance, so later changes to generateGattService's output are not picked
        // up.
        leAdvertisingData.gattServices.addAll(generateGattService());
    }

    @Override
    public final LeAdvertisingData getLeAdvertisingData() {
        return isAdverting() ? leAdvertisingData : null;
    }

    public abstract List<BluetoothGattService> generateGattService();

    @Override
    public final List<String> getDeviceAddress() {
        return null;
    }

    public abstract boolean isAdverting();
}
