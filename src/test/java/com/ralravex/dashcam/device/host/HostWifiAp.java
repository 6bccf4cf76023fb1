package com.ralravex.dashcam.device.host;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The device's Wi-Fi chip as an access point (Robolectric has no soft AP): its state, and the SoftAP
 * callbacks, which get the current state and clients when registered and each change after, on the
 * executor they were registered with. {@link HostTethering} switches it on and off as tethering does.
 */
@Implements(WifiManager.class)
public class HostWifiAp extends ShadowWifiManager {
    private static final Map<WifiManager.SoftApCallback, Executor> CALLBACKS = new ConcurrentHashMap<>();
    private static volatile int apState = WifiManager.WIFI_AP_STATE_DISABLED;

    @Implementation
    protected int getWifiApState() {
        return apState;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return apState == WifiManager.WIFI_AP_STATE_ENABLED;
    }

    @Implementation
    protected void registerSoftApCallback(Executor executor, WifiManager.SoftApCallback callback) {
        CALLBACKS.put(callback, executor);
        int state = apState;
        executor.execute(() -> {
            callback.onStateChanged(state, 0);
            callback.onConnectedClientsChanged(Collections.emptyList());
        });
    }

    @Implementation
    protected void unregisterSoftApCallback(WifiManager.SoftApCallback callback) {
        CALLBACKS.remove(callback);
    }

    /** The access point goes to the state (WIFI_AP_STATE_*); the registered callbacks hear of it. */
    static void setApState(int state) {
        apState = state;
        CALLBACKS.forEach((callback, executor) -> executor.execute(() -> callback.onStateChanged(state, 0)));
    }
}
