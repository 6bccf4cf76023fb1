package com.ralravex.dashcam.device.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The device's Wi-Fi chip (Robolectric has no soft AP, and its station switches silently and joins nothing).
 * As an access point: its state, and the SoftAP callbacks, which get the current state and clients when
 * registered and each change after, on the executor they were registered with; {@link HostTethering}
 * switches it on and off as tethering does. As a station, as the platform's Wi-Fi service does, just after
 * the call: switched, it goes through enabling / disabling (WIFI_STATE_CHANGED); a network enabled with a
 * connect is joined, as if an access point with that SSID were in range (2.4 GHz), and becomes the active
 * network (NETWORK_STATE_CHANGED connecting, then connected, with its WifiInfo; CONNECTIVITY_ACTION);
 * switching off or removing that network leaves it, and the network it replaced is active again.
 */
@Implements(WifiManager.class)
public class HostWifiAp extends ShadowWifiManager {
    private static final Map<WifiManager.SoftApCallback, Executor> CALLBACKS = new ConcurrentHashMap<>();
    private static volatile int apState = WifiManager.WIFI_AP_STATE_DISABLED;
    /** The station's MAC address, and the BSSID and frequency of the access point it joins. */
    private static final String MAC = "06:10:20:30:40:07";
    private static final String BSSID = "06:10:20:30:40:01";
    private static final int FREQUENCY = 2437;

    /** The active network before the station joined one, while it has. */
    private NetworkInfo replaced;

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

    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enabled) {
        later(() -> {
            if (isWifiEnabled() == enabled) {
                return;
            }
            if (!enabled) {
                leave();
            }
            changeState(enabled ? WifiManager.WIFI_STATE_ENABLING : WifiManager.WIFI_STATE_DISABLING);
            changeState(enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        if (attemptConnect) {
            later(() -> join(netId));
        }
        return super.enableNetwork(netId, attemptConnect);
    }

    @Implementation
    @Override
    protected boolean removeNetwork(int netId) {
        later(() -> {
            if (getConnectionInfo().getNetworkId() == netId) {
                leave();
            }
        });
        return super.removeNetwork(netId);
    }

    private void changeState(int state) {
        int previous = getWifiState();
        setWifiState(state);
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
    }

    /** Joins the configured network, if the station is on. */
    private void join(int netId) {
        WifiConfiguration network = getWifiConfiguration(netId);
        if (network == null || !isWifiEnabled()) {
            return;
        }
        leave();
        send(networkState(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo station = shadowOf(info);
        station.setSSID(network.SSID.replaceAll("^\"(.*)\"$", "$1"));
        station.setBSSID(BSSID);
        station.setNetworkId(netId);
        station.setFrequency(FREQUENCY);
        station.setMacAddress(MAC);
        setConnectionInfo(info);

        ConnectivityManager connectivity = connectivity();
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        replaced = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        shadow.setActiveNetworkInfo(connected);
        shadow.setNetworkCapabilities(connectivity.getActiveNetwork(), DeviceHost.internet(NetworkCapabilities.TRANSPORT_WIFI));
        send(networkState(connected).putExtra(WifiManager.EXTRA_BSSID, BSSID));
        send(connectivityChange(connected));
    }

    /** Leaves the network joined, if any: the network it replaced is active again. */
    private void leave() {
        if (getConnectionInfo().getNetworkId() == -1) {
            return;
        }
        setConnectionInfo(ShadowWifiInfo.newInstance());
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        ShadowConnectivityManager shadow = shadowOf(connectivity());
        shadow.setActiveNetworkInfo(replaced);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, lost);
        replaced = null;
        send(networkState(lost));
        send(connectivityChange(lost));
    }

    private static Intent networkState(NetworkInfo info) {
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    private static Intent connectivityChange(NetworkInfo info) {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, info.getType());
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The platform's Wi-Fi service acts after the call returns (on the main looper, which the host runs). */
    private static void later(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
