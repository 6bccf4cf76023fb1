/*
 * Tracks station Wi-Fi, its connection and the hotspot with its clients, and turns state changes
 * into WFS reports through ProtocolControl.INSTANCE.REPORT.sendWFS with a numeric code. init
 * registers the single instance with EventBus once, seeds the last known Wi-Fi state, and adds or
 * removes it as an ApUtil.WifiNotifier listener depending on MessageCFG.At.isReportRespWFS; every
 * MessageCFG.At event reruns init. The state callbacks compare each new state with a remembered
 * last state and drop repeats. A one-shot Rx timer, whose delay grows by 30 minutes up to 90,
 * keeps reporting code 6 while Wi-Fi stays enabled without a Wi-Fi network, and triggerWfsReport
 * reports the current state on demand.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import static android.net.NetworkInfo.State.CONNECTED;
import static android.net.NetworkInfo.State.CONNECTING;
import static android.net.NetworkInfo.State.DISCONNECTED;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.ShellUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageWFS;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.systemapi.ApUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 监听STA和AP的状态变化并上报WFS
 */
public class WFSManager implements ApUtil.WifiNotifier.OnWifiStateCallback {

    private static final String TAG = "WFSManager";
    private static final String LOGGER_ID = "060D";

    /**
     * Eagerly created single instance; the private constructor keeps it the only one, so all
     * callers share the maps and last-state fields below.
     */
    public static final WFSManager INSTANCE = new WFSManager();

    /**
     * mac+ip="" 断开连接后应该把移除对应的键值对,而不是将值设置为""
     */
    private final SimpleArrayMap<String, String> mApClientMacIpMap = new ArrayMap<>();
    /**
     * Copy of mApClientMacIpMap as of the last apClientChanged call, used to tell whether a client
     * or an IP changed since then; both maps are cleared together when the hotspot turns on or
     * off.
     */
    private final SimpleArrayMap<String, String> mLastApClientMacIpMap = new ArrayMap<>();

    /**
     * Last station Wi-Fi state seen by onStaStateChanged; seeded by init, otherwise it starts at
     * the int default 0.
     */
    private int mLastWifiState;

    /**
     * Seeded at construction: CONNECTED when NetworkUtils.getConnectState returns 3, otherwise
     * DISCONNECTED, so a first callback with the same state is dropped as a repeat.
     */
    private NetworkInfo.State mLastStaConnectionState = NetworkUtils.getConnectState() == 3 ? CONNECTED : DISCONNECTED;
    /**
     * Hotspot state at construction; onApStateChanged drops any callback reporting this same
     * state.
     */
    private int mLastApState = ApUtil.getWifiApState(Utils.getApp());

    /**
     * Pending searching-fail timer, or null when none runs; replaced on each start and disposed on
     * cancel.
     */
    private Disposable mSearchingFailDisposable;
    /**
     * Delay in minutes for the next searching-fail timer: 0 after a reset, then 30, 60 and 90 on
     * successive starts, never above 90.
     */
    private int mSearchingFailInterval = 0;

    private WFSManager() {
    }

    /**
     * Can run many times: the EventBus guard makes registration and seeding happen once, while the
     * listener add or remove below runs on every call.
     */
    public void init() {

        if (!EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().register(this);

            int wifiState = NetworkUtils.getWifiState();
            // A Wi-Fi state other than enabled is stored so its matching callback is skipped;
            // enabled and connected stores ENABLED; enabled but not connected leaves the field
            // unchanged, so the next ENABLED callback still starts the searching-fail timer and
            // reports code 1.
            if (wifiState != WifiManager.WIFI_STATE_ENABLED) {

                mLastWifiState = wifiState;
                LoggerUtil.w(LOGGER_ID, TAG, "LastState=" + wifiState);

            } else if (mLastStaConnectionState == CONNECTED) {

                mLastWifiState = WifiManager.WIFI_STATE_ENABLED;
                LoggerUtil.w(LOGGER_ID, TAG, "LastConnectionState=" + wifiState);
            }
        }

        if (MessageCFG.At.isReportRespWFS()) {

            ApUtil.WifiNotifier.INSTANCE.addListener(this);

        } else {

            ApUtil.WifiNotifier.INSTANCE.removeListener(this);
        }
    }

    /**
     * Each MessageCFG.At event is handled on an EventBus background thread and rereads the config
     * through init.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageCFG.At msg) {
        init();
    }

    /**
     * Returns the live map, not a copy; keys are client MACs, values their ARP IPs or an empty
     * string when none was found.
     */
    public SimpleArrayMap<String, String> getApClientMacIpMap() {
        return mApClientMacIpMap;
    }

    @Override
    public void onStaConnectionStateChanged(NetworkInfo.State connectionState) {

        if (connectionState == mLastStaConnectionState) return;

        if (connectionState == CONNECTED) {

            // 最多等待1s, 直到ip和mac可以获取到
            long begin = SystemClock.elapsedRealtime();
            // Polls every 200 ms for up to one second, blocking the calling thread, until
            // WifiInfo, a local IP and a MAC are all available; after the second the report is
            // sent anyway, and an interrupt is swallowed so polling continues.
            while (SystemClock.elapsedRealtime() - begin < 1000L) {

                WifiInfo wifiInfo = ApUtil.getWifiInfo(Utils.getApp());
                if (wifiInfo != null && !TextUtils.isEmpty(NetworkUtils.getIPAddress(true)) && !TextUtils.isEmpty(wifiInfo.getMacAddress()))
                    break;

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignore) {
                }
            }

            LoggerUtil.w(LOGGER_ID, TAG, "check ip and mac times=" + (SystemClock.elapsedRealtime() - begin));

            // A connection ends the searching-fail cycle and resets the interval, so the next lost
            // connection starts again at 30 minutes.
            cancelSearchingFailTimer(true);

            ProtocolControl.INSTANCE.REPORT.sendWFS(4);

        } else if (connectionState == DISCONNECTED) {

            // A DISCONNECTED that does not follow CONNECTED is not a lost connection: it reports
            // code 7 only after CONNECTING with an auth failure for the configured SSID, and
            // returns without updating mLastStaConnectionState.
            if (mLastStaConnectionState != CONNECTED) {

                LoggerUtil.w(LOGGER_ID, TAG, "LastStaConnectionState=" + mLastStaConnectionState);

                if (mLastStaConnectionState == CONNECTING) {
                    if (ApUtil.isWifiAuthFailed(Utils.getApp(), MessageWFS.At.getSTA_SSID())) {
                        ProtocolControl.INSTANCE.REPORT.sendWFS(7);
                    }
                }

                return;

            } else { // indicates the network is disconnected

                ProtocolControl.INSTANCE.REPORT.sendWFS(5);

                // Checks again one second later and starts the searching-fail timer only if wifi
                // is still enabled and the station has not connected again.
                RxUtil.timer(1L, TimeUnit.SECONDS, aLong -> {
                    // By the time this runs the end of the method has stored DISCONNECTED, so the
                    // field is CONNECTED only if a connect callback arrived within that second.
                    if (NetworkUtils.getWifiState() == WifiManager.WIFI_STATE_ENABLED && mLastStaConnectionState != CONNECTED) {

                        startSearchingFailTimer();
                    }
                });
            }
        }

        // Reached for CONNECTED, for a lost connection, and for any other state such as
        // CONNECTING, which is only remembered.
        mLastStaConnectionState = connectionState;
    }

    @Override
    public void onStaStateChanged(int wifiState) {

        // Repeats are dropped; the new state is stored before acting on it.
        if (mLastWifiState == wifiState) return;

        mLastWifiState = wifiState;

        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLING:

                // Disabling only cancels the timer and resets the interval; code 2 waits for
                // DISABLED.
                cancelSearchingFailTimer(true);
                break;
            case WifiManager.WIFI_STATE_DISABLED:

                cancelSearchingFailTimer(true);

                ProtocolControl.INSTANCE.REPORT.sendWFS(2);
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                break;
            case WifiManager.WIFI_STATE_ENABLED:

                // Enabling starts the searching-fail cycle; a later CONNECTED callback cancels it.
                startSearchingFailTimer();

                ProtocolControl.INSTANCE.REPORT.sendWFS(1);

                break;
            default:

                // Any other state, such as WIFI_STATE_UNKNOWN, reports code 3.
                ProtocolControl.INSTANCE.REPORT.sendWFS(3);
                break;
        }
    }

    /**
     * Each start disposes the previous timer but keeps the interval, then adds 30 minutes until
     * 90: a first start waits 30, a restart after a failed wait 60, then 90 on every later
     * restart.
     */
    private void startSearchingFailTimer() {

        cancelSearchingFailTimer(false);

        if (mSearchingFailInterval < 90) mSearchingFailInterval += 30;

        LoggerUtil.w(LOGGER_ID, TAG, "searching fail timer=" + mSearchingFailInterval);

        mSearchingFailDisposable = RxUtil.timer(mSearchingFailInterval, TimeUnit.MINUTES)
                .subscribe(aLong -> {

                    int wifiState = NetworkUtils.getWifiState();
                    NetworkUtils.NetworkType currentNetworkType = NetworkUtils.getNetworkType();

                    LoggerUtil.w(LOGGER_ID, TAG, "searching failed, state=" + wifiState + ", type=" + currentNetworkType);

                    // Still enabled but not on Wi-Fi counts as a failed search, so code 6 is
                    // reported and the timer restarts with the longer delay; otherwise the cycle
                    // ends with no new timer.
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED && currentNetworkType != NetworkUtils.NetworkType.NETWORK_WIFI) {

                        ProtocolControl.INSTANCE.REPORT.sendWFS(6);

                        startSearchingFailTimer();
                    }
                });
    }

    /**
     * resetInterval true ends the cycle so the next start waits 30 minutes;
     * startSearchingFailTimer passes false to replace a timer without losing the growth.
     */
    private void cancelSearchingFailTimer(boolean resetInterval) {

        if (mSearchingFailDisposable != null) {

            LoggerUtil.w(LOGGER_ID, TAG, "cancel searching fail timer=" + mSearchingFailInterval);

            mSearchingFailDisposable.dispose();
            mSearchingFailDisposable = null;
        }

        if (resetInterval) mSearchingFailInterval = 0;
    }


    @Override
    public void onApStateChanged(int state, int failureReason) {

        // Repeats are dropped; the transitional states only update the remembered state.
        if (state == mLastApState) return;

        mLastApState = state;

        switch (state) {
            case ApUtil.WifiNotifier.WIFI_AP_STATE_DISABLING:
            case ApUtil.WifiNotifier.WIFI_AP_STATE_ENABLING:
                break;

            case ApUtil.WifiNotifier.WIFI_AP_STATE_DISABLED:

                // Both maps are emptied on either end state so clients from an earlier hotspot
                // session are neither compared nor reported.
                mApClientMacIpMap.clear();
                mLastApClientMacIpMap.clear();

                ProtocolControl.INSTANCE.REPORT.sendWFS(12);

                break;

            case ApUtil.WifiNotifier.WIFI_AP_STATE_ENABLED:

                mApClientMacIpMap.clear();
                mLastApClientMacIpMap.clear();

                ProtocolControl.INSTANCE.REPORT.sendWFS(11);

                break;

            default:

                ProtocolControl.INSTANCE.REPORT.sendWFS(13);

                break;
        }
    }

    /**
     * Counts are not tracked; the map follows only the connect and disconnect callbacks.
     */
    @Override
    public void onApNumClientsChanged(int numClients) {
    }

    @Override
    public void onApClientConnected(String macAddress, int numClients) {

        // Empty MACs are ignored; the IP lookup below can block the calling thread for several
        // seconds.
        if (TextUtils.isEmpty(macAddress)) return;

        // A reconnecting MAC overwrites its entry, so a new IP shows up as a change.
        mApClientMacIpMap.put(macAddress, tryGetApClientIp(macAddress));

        apClientChanged(false);
    }

    @Override
    public void onApClientDisconnected(String macAddress, int numClients) {

        if (TextUtils.isEmpty(macAddress)) return;

        mApClientMacIpMap.remove(macAddress);

        // Passing true forces a report even when the MAC was never in the map.
        apClientChanged(true);
    }

    /**
     * 客户端刚连接时ARP表中可能还没有它的ip, 所以多尝试几次
     */
    private String tryGetApClientIp(String mac) {

        // Up to four ARP reads with a one-second sleep after each miss, so a client without an ARP
        // entry costs about four seconds and maps to an empty string.
        int times = 0;
        while (times <= 3) {

            times++;

            String ip = getApClientIp(mac);
            if (!TextUtils.isEmpty(ip)) return ip;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }
        }

        return "";
    }

    /**
     * 使用shell命令获取ap下的客户端的数据
     */
    private String getApClientIp(String mac) {

        // Returns the first space-split field of the first ARP line containing the MAC, matched
        // case-insensitively as a substring; for a line laid out as in the sample below that is
        // the IP column.
        ShellUtils.CommandResult result = ShellUtils.execCmd("cat /proc/net/arp", false);

        /*
         * IP address       HW type     Flags       HW address            Mask     Device
         * 192.168.43.192   0x1         0x2         02:00:00:00:00:01     *        wlan0
         */
        LoggerUtil.w(LOGGER_ID, TAG, "ApClientInfo: " + result.successMsg);

        // Null output or no matching line gives an empty string.
        if (result.successMsg != null) {

            for (String s : result.successMsg.split("\n")) {

                if (s.toLowerCase().contains(mac.toLowerCase())) {

                    String[] arr = s.trim().split(" ");
                    if (arr.length >= 1)
                        return arr[0];
                    else
                        return "";
                }
            }
        }

        return "";
    }

    private void apClientChanged(boolean isDisconnected) {

        // Reports code 11 when the client map differs from the snapshot or on any disconnect; a
        // client reconnecting with the same MAC and IP leaves the maps equal and sends nothing.
        // The snapshot is refreshed either way.
        if (!mApClientMacIpMap.equals(mLastApClientMacIpMap) || isDisconnected) {

            ProtocolControl.INSTANCE.REPORT.sendWFS(11);
        }

        mLastApClientMacIpMap.clear();
        mLastApClientMacIpMap.putAll(mApClientMacIpMap);
    }

    /**
     * Code 0 when isOff; otherwise mode "1" checks the hotspot (11 enabled, 12 transitional or
     * disabled, 13 other) and mode "2" the station (4 when enabled with WifiInfo and connect state
     * 3, else 1; 2 transitional or disabled; 3 other). Any other mode string sends nothing.
     */
    public void triggerWfsReport() {

        if (isOff()) {

            ProtocolControl.INSTANCE.REPORT.sendWFS(0);

        } else {

            String mode = MessageWFS.At.getModeStr();
            if ("1".equals(mode)) {
                // AP模式
                int state = ApUtil.getWifiApState(Utils.getApp());
                if (state == ApUtil.WifiNotifier.WIFI_AP_STATE_ENABLED) {

                    ProtocolControl.INSTANCE.REPORT.sendWFS(11);

                } else if (state == ApUtil.WifiNotifier.WIFI_AP_STATE_ENABLING || state == ApUtil.WifiNotifier.WIFI_AP_STATE_DISABLING || state == ApUtil.WifiNotifier.WIFI_AP_STATE_DISABLED) {

                    ProtocolControl.INSTANCE.REPORT.sendWFS(12);

                } else {

                    ProtocolControl.INSTANCE.REPORT.sendWFS(13);
                }
            } else if ("2".equals(mode)) {
                // Wifi模式
                int state = NetworkUtils.getWifiState();
                if (state == WifiManager.WIFI_STATE_ENABLED) {

                    if (ApUtil.getWifiInfo(Utils.getApp()) != null && NetworkUtils.getConnectState() == 3) {
                        ProtocolControl.INSTANCE.REPORT.sendWFS(4);
                    } else {
                        ProtocolControl.INSTANCE.REPORT.sendWFS(1);
                    }

                } else if (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED) {

                    ProtocolControl.INSTANCE.REPORT.sendWFS(2);

                } else {

                    ProtocolControl.INSTANCE.REPORT.sendWFS(3);
                }
            }
        }
    }

    /**
     * True when the mode string is "0", or when the hotspot is disabled or disabling and either
     * station Wi-Fi is disabled or the hotspot state is 0.
     */
    public static boolean isOff() {
        int wfsWifiState = NetworkUtils.getWifiState();
        int wfsApState = ApUtil.getWifiApState(Utils.getApp());
        return "0".equals(MessageWFS.At.getModeStr()) || ((wfsWifiState == WifiManager.WIFI_STATE_DISABLED || wfsApState == 0)
                && (wfsApState == ApUtil.WifiNotifier.WIFI_AP_STATE_DISABLED || wfsApState == ApUtil.WifiNotifier.WIFI_AP_STATE_DISABLING));
    }
}
