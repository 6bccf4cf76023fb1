/*
 * Payload with final fields, posted on EventBus at each connection state change: the device,
 * whether it counted as connected before the change, and the new state.
 */
package com.ralravex.bluetooth;

import android.bluetooth.BluetoothDevice;

public class LeConnectionStateChangeEvent {
    public final BluetoothDevice device;
    public final boolean isLastStateConnected;
    public final int state; // new state

    public LeConnectionStateChangeEvent(BluetoothDevice device, boolean isLastStateConnected, int state) {
        this.device = device;
        this.isLastStateConnected = isLastStateConnected;
        this.state = state;
    }
}
