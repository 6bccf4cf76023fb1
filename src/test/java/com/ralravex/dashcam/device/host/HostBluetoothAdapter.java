package com.ralravex.dashcam.device.host;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The device's Bluetooth radio: turned on or off, it announces its new state (ACTION_STATE_CHANGED), as
 * the platform does; Robolectric's adapter only changes it.
 */
@Implements(BluetoothAdapter.class)
public class HostBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean enable() {
        return announce(getState(), super.enable());
    }

    @Implementation
    @Override
    protected boolean disable() {
        return announce(getState(), super.disable());
    }

    private boolean announce(int previous, boolean done) {
        if (getState() != previous) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, getState()));
        }
        return done;
    }
}
