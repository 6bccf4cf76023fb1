/*
 * Controls the device's Wi‑Fi hotspot through WifiManager and ConnectivityManager, and reports
 * hotspot, Wi‑Fi client-mode and Bluetooth changes. A HandlerThread started in the static block
 * backs mApHandler, which runs the soft-AP callbacks and the Wi‑Fi broadcast receiver. The shared
 * WifiManagerSoftApCallback logs each event, caches the client count and passes events on to
 * listeners of WifiNotifier.INSTANCE. openAp and closeAp block their caller: each registers a
 * temporary SoftApCallback, starts or stops tethering, then waits on a CountDownLatch until that
 * callback sees a final state or a timeout ends the wait. Because those callbacks run on
 * AP_Thread, calling openAp or closeAp from that thread keeps them from running until the timeout.
 */
package com.ralravex.dashcam.device.systemapi;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * WIFI AP工具
 */
public final class ApUtil {
    public static final String TAG = "ApUtil";
    /**
     * Handler on the AP_Thread looper; soft-AP callbacks are posted here through mApHandler::post
     * and the Wi‑Fi receiver is scheduled here, so all of them run one at a time on that thread.
     */
    private static final Handler mApHandler;
    /**
     * Long-lived callback registered by registerApCallback(Context); the shown code unregisters
     * only the temporary callbacks made in openAp and closeAp, never this one.
     */
    private static final WifiManagerSoftApCallback mSoftApCallback;
    /**
     * Volatile because it is written on AP_Thread by WifiManagerSoftApCallback.onNumClientsChanged
     * and read from any thread through getApNumClients.
     */
    private static volatile int mApNumClients;

    static {
        // The thread is started once when the class loads and is not quit anywhere in this class,
        // so the handler stays usable for the life of the process.
        HandlerThread thread = new HandlerThread("AP_Thread");
        thread.start();
        mApHandler = new Handler(thread.getLooper());
        mSoftApCallback = new WifiManagerSoftApCallback();
    }

    private ApUtil() {
    }

    /**
     * Work posted to this handler is serialized with the AP callbacks and Wi‑Fi broadcasts, since
     * they share the same looper.
     */
    public static Handler getApHandler() {
        return mApHandler;
    }

    /**
     * AP开启后是否启用无连接超时功能
     */
    public static void softApTimeoutEnabled(Context context, boolean enabled) {
        // The value is stored as 1 or 0 in Settings.Global, which only callers holding the system
        // permission to write global settings may change.
        Settings.Global.putInt(context.getContentResolver(), "soft_ap_timeout_enabled", enabled ? 1 : 0);
    }

    /**
     * factory mac address.
     */
    public static String getFactoryMacAddresses(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only the first reported factory address is returned; a null or empty array from the
        // platform yields null.
        String[] macAddresses = wm.getFactoryMacAddresses();
        if (macAddresses == null || macAddresses.length <= 0) {
            return null;
        }
        return macAddresses[0];
    }

    /**
     * WIFI AP状态
     */
    private static String getApStateStr(int apState) {
        // Turns the WifiNotifier AP state codes into log labels; any other value, for example 9,
        // becomes "unknown=9".
        String str;
        switch (apState) {
            case WifiNotifier.WIFI_AP_STATE_DISABLING:
                str = "disabling";
                break;
            case WifiNotifier.WIFI_AP_STATE_DISABLED:
                str = "disabled";
                break;
            case WifiNotifier.WIFI_AP_STATE_ENABLING:
                str = "enabling";
                break;
            case WifiNotifier.WIFI_AP_STATE_ENABLED:
                str = "enabled";
                break;
            case WifiNotifier.WIFI_AP_STATE_FAILED:
                str = "failed";
                break;
            default:
                str = "unknown=" + apState;
                break;
        }
        return str;
    }

    /**
     * ap连接客户端数量
     */
    public static int getApNumClients() {
        // Stays 0 until WifiManagerSoftApCallback.onNumClientsChanged runs, which in practice
        // needs registerApCallback(Context) to have been called first.
        return mApNumClients;
    }

    public static void registerApCallback(Context context) {
        // The idle timeout setting is switched off before the shared callback is registered; the
        // order of these two calls does not affect the registration itself.
        softApTimeoutEnabled(context, false);
        registerApCallback(context, mSoftApCallback);
    }

    private static void registerApCallback(Context context, WifiManager.SoftApCallback softApCallback) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // mApHandler::post serves as the Executor, so every callback method runs on AP_Thread
        // rather than on the caller's thread.
        wm.registerSoftApCallback(mApHandler::post, softApCallback);
    }

    private static void unregisterApCallback(Context context, WifiManager.SoftApCallback softApCallback) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Used by the temporary callbacks in openAp and closeAp, both from inside the callback and
        // after a timed-out wait.
        wm.unregisterSoftApCallback(softApCallback);
    }

    /**
     * wifi信息
     */
    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }

    /**
     * Wi-Fi STA连接状态变化广播
     */
    private static final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        // Log tag for Wi‑Fi client-mode events, built from the outer tag.
        static final String TAG = ApUtil.TAG + "_WIFI";

        // Null until the first network-state broadcast, so that first broadcast always notifies;
        // afterwards a repeated state is logged but not forwarded to listeners.
        private NetworkInfo.State lastState;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra gives -1, which falls to the default branch, is logged as
                // "Unknown=-1" and is still passed to listeners.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        LoggerUtil.f("060D", TAG, "disabling");
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        LoggerUtil.f("060D", TAG, "disabled");
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        LoggerUtil.f("060D", TAG, "enabling");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        LoggerUtil.f("060D", TAG, "enabled");
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        LoggerUtil.f("060D", TAG, "unknown");
                        break;
                    default:
                        LoggerUtil.f("060D", TAG, "Unknown=" + wifiState);
                        break;
                }

                // Listeners receive the raw WifiManager state, including values the switch did not
                // recognise.
                WifiNotifier.INSTANCE.forEach((cb) -> cb.onStaStateChanged(wifiState));
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Without a NetworkInfo extra the broadcast is dropped and lastState keeps its
                // previous value.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null) {
                    return;
                }

                NetworkInfo.State state = networkInfo.getState();
                // Compared by reference, which works because NetworkInfo.State is an enum.
                if (state != lastState) {
                    WifiNotifier.INSTANCE.forEach((cb) -> cb.onStaConnectionStateChanged(state));
                }
                lastState = state;
                LoggerUtil.f("060D", TAG, "network state=" + state);

                // The SSID is read and logged only on CONNECTED, since other states carry no
                // current connection worth reporting.
                if (state.equals(NetworkInfo.State.CONNECTED)) {
                    WifiInfo info = getWifiInfo(context);
                    if (info != null) {
                        LoggerUtil.f("060D", TAG, "wifi ssid=" + info.getSSID());
                    }
                }
            }
        }
    };
    /**
     * 蓝牙开启/关闭 广播
     */
    private static final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        static final String TAG = ApUtil.TAG + "_BT";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra yields 0, which matches none of the Bluetooth states and is
                // logged as "unknown=0"; this receiver only logs and notifies no listener.
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                switch (btState) {
                    case BluetoothAdapter.STATE_ON:
                        LoggerUtil.i("06", TAG, "on");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        LoggerUtil.i("06", TAG, "off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LoggerUtil.i("06", TAG, "turning_on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LoggerUtil.i("06", TAG, "turning_off");
                        break;
                    default:
                        LoggerUtil.i("06", TAG, "unknown=" + btState);
                        break;
                }
            }
        }
    };

    /**
     * 注册Wi-Fi状态变化广播接收器
     */
    public static void registerWifiReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Passing mApHandler makes onReceive run on AP_Thread, so lastState is only ever touched
        // from that one thread.
        context.registerReceiver(wifiReceiver, intentFilter, null, mApHandler);
    }

    /**
     * 注册蓝牙状态变化广播接收器
     */
    public static void registerBtReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // No handler is given, so this receiver runs on the app's main thread.
        context.registerReceiver(btReceiver, intentFilter);
    }

    /**
     * AP当前状态快照（可能已经发生变化）
     */
    public static boolean isWifiApEnabledOrEnabling(Context context) {
        // The state is queried twice, and each check is a separate snapshot that may already be
        // out of date.
        return ApUtil.getWifiApState(context) == WifiNotifier.WIFI_AP_STATE_ENABLING ||
            ApUtil.getWifiApState(context) == WifiNotifier.WIFI_AP_STATE_ENABLED;
    }


    /**
     * 获取AP配置
     */
    public static WifiConfiguration getWifiApConfiguration(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getWifiApConfiguration();
    }

    /**
     * AP当前状态快照（可能已经发生变化）
     */
    public static boolean isWifiApEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiApEnabled();
    }

    /**
     * AP当前状态快照（可能已经发生变化）
     */
    public static int getWifiApState(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The raw code is what the WifiNotifier WIFI_AP_STATE constants are compared against
        // throughout this class.
        return wm.getWifiApState();
    }

    /**
     * Scans saved networks for the given SSID and returns true when a matching one is disabled
     * with one of the reasons listed below; returns false when nothing is saved, nothing matches
     * or the reason is any other.
     */
    public static boolean isWifiAuthFailed(Context context, String ssid) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configurations = wm.getConfiguredNetworks();
        if (CollectionUtils.isEmpty(configurations)) {
            return false;
        }

        // Saved networks keep their SSID in double quotes, so "Home" becomes "\"Home\"" before the
        // comparison.
        ssid = "\"" + ssid + "\"";

        for (WifiConfiguration configuration : configurations) {
            WifiConfiguration.NetworkSelectionStatus status = configuration.getNetworkSelectionStatus();

            // Matching networks that are still enabled are skipped, so only a disabled entry can
            // give a true result.
            if (ssid.equals(configuration.SSID) && !status.isNetworkEnabled()) {
                // 连接类失败：关联被拒、认证失败、密码错误、DHCP失败、DNS失败
                switch (status.getNetworkSelectionDisableReason()) {
                    case 2:
                        LoggerUtil.e("06", "ApUtil", "association_rejection");
                        return true;

                    case 3:
                        LoggerUtil.e("06", "ApUtil", "authentication_failure");
                        return true;

                    case 13:
                        LoggerUtil.e("06", "ApUtil", "by_wrong_password");
                        return true;

                    case 4:
                        LoggerUtil.e("06", "ApUtil", "dhcp_failure");
                        return true;

                    case 5:
                        LoggerUtil.e("06", "ApUtil", "dns_failure");
                        return true;

                    // Any other reason is only logged with its platform string, and the loop goes
                    // on, so a later matching entry can still return true.
                    default:
                        LoggerUtil.w("06", "ApUtil", "networkSelectionDisableReason=" +
                            status.getNetworkSelectionDisableReason() + ", reason=" +
                            status.getNetworkSelectionDisableReasonString());
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized on the class, so it never overlaps closeAp; the nested closeAp call re-enters
     * the same lock. Returns true only when the temporary callback has seen ENABLED before the
     * latch was released.
     */
    public synchronized static boolean openAp(Context context, String ssid, String psk, boolean is5G) {
        // Any running AP is stopped first so the new configuration takes effect on a fresh start;
        // the result of closing is ignored.
        closeAp(context);

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = ssid;
        // All five bit sets are cleared so that only the WPA2-PSK and OPEN bits set below remain.
        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.allowedKeyManagement.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedProtocols.clear();
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
        configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        // An empty psk leaves preSharedKey unset, while the key management stays WPA2-PSK.
        if (psk.length() != 0) {
            configuration.preSharedKey = psk;
        }

        configuration.apBand = is5G ? WifiConfiguration.AP_BAND_5GHZ : WifiConfiguration.AP_BAND_2GHZ;
        // The result is only logged; tethering is started even when saving the configuration
        // fails.
        boolean setResult = wm.setWifiApConfiguration(configuration);
        LoggerUtil.i("06", TAG, "setConfig=" + setResult);

        // A one-element array lets the callback on AP_Thread store the result; the latch's
        // countDown and await make that write visible to the waiting thread.
        final boolean[] startSuccess = {false};
        CountDownLatch latch = new CountDownLatch(1);
        WifiManager.SoftApCallback cb = new WifiManager.SoftApCallback() {
            @Override
            public void onStateChanged(int state, int failureReason) {
                LoggerUtil.i("06", TAG, "opening state=" + getApStateStr(state));
                // Intermediate states such as ENABLING store false; only ENABLED or FAILED release
                // the latch.
                boolean tmpStartSuccess = state == WifiNotifier.WIFI_AP_STATE_ENABLED;
                boolean startFailed = state == WifiNotifier.WIFI_AP_STATE_FAILED;

                startSuccess[0] = tmpStartSuccess;

                if (tmpStartSuccess || startFailed) {
                    latch.countDown();
                    // The callback removes itself once a final state arrives, so later state
                    // changes cannot overwrite the stored result.
                    unregisterApCallback(context, this);
                }
            }

            public void onStaConnected(String clientAddress, int clientCount) {

            }

            public void onStaDisconnected(String clientAddress, int clientCount) {

            }

            /**
         * The platform reports the client list; its size is the client count.
         */
        @Override
        public void onConnectedClientsChanged(List<WifiClient> clients) {
            onNumClientsChanged(clients == null ? 0 : clients.size());
        }

        // The count is ignored here; only the shared WifiManagerSoftApCallback caches it.
        public void onNumClientsChanged(int numClients) {

            }
        };

        // Registered before tethering starts so the ENABLED transition cannot be missed.
        ApUtil.registerApCallback(context, cb);
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The tethering callback only logs; a failed start ends the wait only through a FAILED
        // state or the timeout.
        cm.startTethering(ConnectivityManager.TETHERING_WIFI, false, new ConnectivityManager.OnStartTetheringCallback() {
            @Override
            public void onTetheringStarted() {
                LoggerUtil.i("06", TAG, "onTetheringStarted");
            }

            @Override
            public void onTetheringFailed() {
                LoggerUtil.i("06", TAG, "onTetheringFailed");
            }
        });
        try {
            // After 5 s without a final state the callback is removed and the result forced to
            // false, even if the AP later comes up.
            boolean callResult = latch.await(5, TimeUnit.SECONDS);
            if (!callResult) {
                LoggerUtil.i("06", TAG, "startTethering failed");
                unregisterApCallback(context, cb);
                startSuccess[0] = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // On interrupt, whatever the callback last stored is returned.
        return startSuccess[0];
    }

    /**
     * Returns true at once when the AP is already DISABLED; otherwise returns true only if
     * DISABLED or FAILED arrives within 7 s.
     */
    public synchronized static boolean closeAp(Context context) {
        if (getWifiApState(context) == WifiNotifier.WIFI_AP_STATE_DISABLED) {
            LoggerUtil.i("06", TAG, "closed ap");
            return true;
        }

        CountDownLatch latch = new CountDownLatch(1);
        WifiManager.SoftApCallback cb = new WifiManager.SoftApCallback() {
            @Override
            public void onStateChanged(int state, int failureReason) {
                LoggerUtil.i("06", TAG, "closing state=" + getApStateStr(state));
                // FAILED also ends the wait, so closeAp returns true in that case as well.
                if (state == WifiNotifier.WIFI_AP_STATE_DISABLED ||
                    state == WifiNotifier.WIFI_AP_STATE_FAILED) {
                    latch.countDown();
                    unregisterApCallback(context, this);
                }
            }

            public void onNumClientsChanged(int numClients) {

            }

            public void onStaConnected(String clientAddress, int clientCount) {

            }

            public void onStaDisconnected(String clientAddress, int clientCount) {

            }
        };

        // Registered before stopTethering so the DISABLED transition cannot be missed.
        ApUtil.registerApCallback(context, cb);
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        LoggerUtil.i("06", TAG, "stopTethering");
        cm.stopTethering(ConnectivityManager.TETHERING_WIFI);

        try {
            // Waits up to 7 s; on timeout the callback is removed and false is returned.
            boolean result = latch.await(7, TimeUnit.SECONDS);
            if (!result) {
                LoggerUtil.i("06", TAG, "stopTethering failed");
                unregisterApCallback(context, cb);
            }
            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached only when the wait is interrupted.
        return false;
    }

    /**
     * AP状态监听
     */
    public static class WifiManagerSoftApCallback implements WifiManager.SoftApCallback {
        static final String TAG = ApUtil.TAG + "_AP";

        @Override
        public void onStateChanged(int state, int failureReason) {
            // Every state change is logged with a decoded failure reason, whatever the state;
            // listeners receive the raw state and reason.
            String info;

            switch (failureReason) {
                case WifiNotifier.SAP_START_FAILURE_GENERAL:
                    info = "general";
                    break;
                case WifiNotifier.SAP_START_FAILURE_NO_CHANNEL:
                    info = "no_channel";
                    break;
                default:
                    info = "unknown=" + failureReason;
                    break;
            }

            LoggerUtil.i("06", TAG, "onStateChanged, " +
                "state=" + getApStateStr(state) + ", " +
                "failureReason=" + info);

            WifiNotifier.INSTANCE.forEach((cb) -> cb.onApStateChanged(state, failureReason));
        }

        /**
         * The platform reports the client list; its size is the client count.
         */
        @Override
        public void onConnectedClientsChanged(List<WifiClient> clients) {
            onNumClientsChanged(clients == null ? 0 : clients.size());
        }

        public void onNumClientsChanged(int numClients) {
            LoggerUtil.i("06", TAG, "onNumClientsChanged, numClients=" + numClients);
            // The count is cached before listeners run, so a listener calling getApNumClients
            // already sees the new value.
            mApNumClients = numClients;
            WifiNotifier.INSTANCE.forEach((cb) -> cb.onApNumClientsChanged(numClients));
        }

        public void onStaConnected(String clientAddress, int clientCount) {
            LoggerUtil.i("06", TAG, "onStaConnected, " +
                "mac=" + clientAddress + ", " +
                "numClients=" + clientCount);
            WifiNotifier.INSTANCE.forEach((cb) -> cb.onApClientConnected(clientAddress, clientCount));
        }

        public void onStaDisconnected(String clientAddress, int clientCount) {
            LoggerUtil.i("06", TAG, "onStaDisconnected, " +
                "mac=" + clientAddress + ", " +
                "numClients=" + clientCount);
            WifiNotifier.INSTANCE.forEach((cb) -> cb.onApClientDisconnected(clientAddress, clientCount));
        }
    }

    /**
     * WiFi相关事件通知者
     */
    public static class WifiNotifier extends BaseStateManager<WifiNotifier.OnWifiStateCallback> {
        /**
         * These values are compared directly with what WifiManager reports from getWifiApState and
         * from SoftApCallback.onStateChanged.
         */
        public static final int WIFI_AP_STATE_DISABLING = 10;
        public static final int WIFI_AP_STATE_DISABLED = 11;
        public static final int WIFI_AP_STATE_ENABLING = 12;
        public static final int WIFI_AP_STATE_ENABLED = 13;
        public static final int WIFI_AP_STATE_FAILED = 14;
        public static final int SAP_START_FAILURE_GENERAL = 0;
        public static final int SAP_START_FAILURE_NO_CHANNEL = 1;

        /**
         * The single shared notifier; its constructor is private, so every listener in the shown
         * code goes through this instance.
         */
        public static final WifiNotifier INSTANCE = new WifiNotifier();

        private WifiNotifier() {
        }

        /**
         * Left empty, so this class sends nothing to a listener at the moment it is added; it
         * hears only later events.
         */
        @Override
        protected void onAddListener(OnWifiStateCallback callback) {

        }

        /**
         * WiFi相关事件回调接口
         */
        public interface OnWifiStateCallback {
            /**
             * In the shown code every method of this interface is called on AP_Thread, from either
             * the soft-AP callback or the Wi‑Fi receiver.
             */
            void onApStateChanged(int apState, int failureReason);

            void onApNumClientsChanged(int numClients);

            void onApClientConnected(String mac, int count);

            void onApClientDisconnected(String mac, int count);

            /**
             * Receives a WifiManager WIFI_STATE value, or -1 when the broadcast carried none.
             */
            void onStaStateChanged(int staState);

            /**
             * Called only when the state differs from the previous broadcast's state.
             */
            void onStaConnectionStateChanged(NetworkInfo.State connState);
        }
    }
}
