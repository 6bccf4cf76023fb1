/*
 * Answers network-state questions and delivers connectivity changes to listeners. Type, connected
 * and address queries go to utilcodex. The other queries read ConnectivityManager, WifiManager or
 * a test socket themselves, and each degrades to a "none" value when a system service is null. One
 * shared receiver starts listening when the first listener registers. On each connectivity
 * broadcast it compares the new type with the last one it stored and decides which callbacks to
 * fire.
 */
package com.ralravex.dashcam.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Network state; the type and addresses hand on to utilcodex.
 */
public final class NetworkUtils {

    private NetworkUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * The names must match utilcodex's own NetworkType constants one for one, because
     * getNetworkType converts by name and valueOf throws IllegalArgumentException on a name it
     * doesn't know.
     */
    public enum NetworkType {
        NETWORK_ETHERNET,
        NETWORK_WIFI,
        NETWORK_5G,
        NETWORK_4G,
        NETWORK_3G,
        NETWORK_2G,
        NETWORK_UNKNOWN,
        NETWORK_NO
    }

    public interface OnNetworkStatusChangedListener {
        void onDisconnected();

        /**
         * Receives the new type after a change; it is never NETWORK_NO, which goes to
         * onDisconnected instead.
         */
        void onConnected(NetworkType networkType);

        /**
         * Called on every connectivity broadcast, also when the type stays the same (e.g. a
         * roaming change).
         */
        default void onChanged(NetworkType networkType) {
        }
    }

    public static NetworkType getNetworkType() {
        return NetworkType.valueOf(com.blankj.utilcode.util.NetworkUtils.getNetworkType().name());
    }

    public static boolean isConnected() {
        return com.blankj.utilcode.util.NetworkUtils.isConnected();
    }

    /**
     * Whether the active network offers internet access, as the system reports it; no outside
     * host is contacted.
     */
    public static boolean isAvailable() {
        // Each step is null-guarded, so a missing manager, no active network or unknown
        // capabilities all yield false.
        ConnectivityManager cm = getConnectivityManager();
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static String getIPAddress(final boolean useIPv4) {
        return com.blankj.utilcode.util.NetworkUtils.getIPAddress(useIPv4);
    }

    public static String getIpAddressByWifi() {
        return com.blankj.utilcode.util.NetworkUtils.getIpAddressByWifi();
    }

    public static void setWifiEnabled(final boolean enabled) {
        com.blankj.utilcode.util.NetworkUtils.setWifiEnabled(enabled);
    }

    /**
     * 0: no connection; 1: mobile connecting; 2: mobile (or other) connected; 3: Wi-Fi connected.
     */
    public static int getConnectState() {
        // For example, an active Wi-Fi link gives 3, a connected cellular link gives 2, and no
        // active network gives 0.
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return 0;
        }
        if (info.isConnected()) {
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 3 : 2;
        }
        // Not connected but still connecting gives 1; any other state, such as disconnecting,
        // falls to 0.
        return info.isConnectedOrConnecting() ? 1 : 0;
    }

    /**
     * The active network's type, subtype and state, for logs.
     */
    public static String getNetworkTypeInfo() {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            // Returns the text "null" rather than a null reference, so callers can add it straight
            // to a log line.
            return "null";
        }
        // For example, "MOBILE,LTE,CONNECTED".
        return info.getTypeName() + "," + info.getSubtypeName() + "," + info.getDetailedState();
    }

    /**
     * One of WifiManager.WIFI_STATE_*.
     */
    public static int getWifiState() {
        // A null manager is reported as WIFI_STATE_UNKNOWN instead of throwing.
        WifiManager wm = (WifiManager) Utils.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? WifiManager.WIFI_STATE_UNKNOWN : wm.getWifiState();
    }

    /**
     * Whether a local TCP port is taken, found by trying to bind it.
     */
    public static boolean isPortInUse(final int port) {
        // Try-with-resources closes the socket at once, so the check does not keep the port held.
        // Any IOException, including being refused a low port, counts as in use. Port 0 binds a
        // free ephemeral port, so it returns false.
        try (ServerSocket socket = new ServerSocket(port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * A null listener is ignored. The first non-null listener also starts the broadcast receiver.
     */
    public static void registerNetworkStatusChangedListener(final OnNetworkStatusChangedListener listener) {
        NetworkChangedReceiver.INSTANCE.registerListener(listener);
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Registered with the first listener. onChanged goes to every listener on each broadcast;
     * onConnected / onDisconnected only when the network type changes.
     */
    private static final class NetworkChangedReceiver extends BroadcastReceiver {
        /**
         * Holds all listeners and the last seen type for the whole process.
         */
        private static final NetworkChangedReceiver INSTANCE = new NetworkChangedReceiver();

        /**
         * Copy-on-write lets onReceive iterate while another thread adds a listener. Being a set,
         * a listener added twice is called only once.
         */
        private final Set<OnNetworkStatusChangedListener> mListeners = new CopyOnWriteArraySet<>();
        /**
         * Read and written only under the instance lock.
         */
        private NetworkType mType;
        private boolean mRegistered;

        /**
         * Synchronized, so two first registrations racing cannot register the receiver twice or
         * overwrite mType.
         */
        synchronized void registerListener(final OnNetworkStatusChangedListener listener) {
            if (listener == null) {
                return;
            }
            mListeners.add(listener);
            if (!mRegistered) {
                mRegistered = true;
                // Storing the type before registering means a first broadcast that reports the
                // same type fires only onChanged.
                mType = getNetworkType();
                Utils.getApp().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            final NetworkType type = getNetworkType();
            final boolean typeChanged;
            // The compare-and-store uses the same lock as registerListener, so it sees the type
            // stored at registration.
            synchronized (this) {
                typeChanged = mType != type;
                mType = type;
            }
            // Callbacks run outside the lock, on the thread that delivers the broadcast, which is
            // the main thread since no handler is given.
            for (OnNetworkStatusChangedListener listener : mListeners) {
                listener.onChanged(type);
            }
            // For example, WIFI to WIFI fires only onChanged, while WIFI to NETWORK_NO fires
            // onChanged and then onDisconnected.
            if (!typeChanged) {
                return;
            }
            for (OnNetworkStatusChangedListener listener : mListeners) {
                if (type == NetworkType.NETWORK_NO) {
                    listener.onDisconnected();
                } else {
                    listener.onConnected(type);
                }
            }
        }
    }
}
