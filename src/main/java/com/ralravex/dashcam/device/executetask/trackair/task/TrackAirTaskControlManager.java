/*
 * Registers one key-event listener when the process-wide singleton is built. The listener turns
 * SOS, video-upload, WFS and reboot-all events into reports, media events, WiFi hotspot or station
 * changes and reboots. On each WFS event, onWFS reads the WFS protocol config. Mode "0" shuts all
 * WiFi down, mode "1" runs the device as an access point and mode "2" joins the configured
 * network; the last two act only while ignition is on. When station mode must first power WiFi on,
 * a broadcast receiver waits in mWifiStateReceiver and connects once WiFi reports enabled, and
 * releaseWifiStateReceiver lets each new event cancel a receiver left from the previous one.
 * startCycleTask starts the GPS task group plus a set of tasks that depends on the variant.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerManager;
import com.ralravex.dashcam.device.common.utils.DeviceUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.SoundPoolRing;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.mobile.host.WifiHotCtl;
import com.ralravex.dashcam.device.executetask.trackair.CFG_RMD_EventMaskControl;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRMD;
import com.ralravex.dashcam.device.executetask.trackair.task.gps.GpsTaskGroup;
import com.ralravex.dashcam.device.executetask.trackair.task.gps.OSPDTask;
import com.ralravex.dashcam.device.executetask.trackair.task.gps.OSPTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.systemapi.ApUtil;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Objects;

public class TrackAirTaskControlManager {

    private static final String TAG = "TrackAirTaskControl";
    private Context mContext;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Receiver waiting for WiFi to come up in station mode, null when none is pending. It is
     * written and cleared only under this instance's monitor.
     */
    private BroadcastReceiver mWifiStateReceiver;

    /**
     * Private, so the only instance comes from getInstance; the key listener is added here, once
     * per instance.
     */
    private TrackAirTaskControlManager(Context context) {
        mContext = context;
        initKeyListener();
    }

    /**
     * Forwards a WiFi on/off request to KeyListenerManager only when the WFS mode is "1" or "2";
     * with mode "0" or any other value the request is dropped.
     */
    public void tryWFS(boolean isOpenWifi) {
        if ((ProtocolControl.get(IProtocolConfig.WFS.class).getMode().equals("1")) || ProtocolControl.get(IProtocolConfig.WFS.class).getMode().equals("2")) {
            KeyListenerManager.onWFSChanged(isOpenWifi);
        }
    }

    private void initKeyListener() {
        KeyListenerManager.addListener(new KeyListenerManager.KeyEventListener() {
            @Override
            public void onSOS() {
                // The screen-on request is queued on the IO scheduler before the early-return
                // checks, so the screen wakes even when the SOS is then ignored because an update
                // is running or isIgnitionOffByCigar is true.
                RxUtil.runOnIo(disposable -> ScreenOnOffManager.getInstance().tryScreenOn());
                if (UpdateManager.isUpdating()
                        || IgnitionManager.getInstance().isIgnitionOffByCigar()) return;

                LoggerUtil.f("0602",
                        "TrackAirTaskControlManager", "onSOS: ");

                // With no call in progress the SOS report is sent; during a call the button plays
                // the call-end sound and ends the call instead, and no report goes out.
                if (!DeviceUtils.phoneIsInUse(mContext)) {
                    ProtocolControl.INSTANCE.REPORT.sendSOS(1);
                } else {
                    // 如果通话中，则挂断
                    SoundPoolRing.INSTANCE.sos_call_end();
                    TelephonyAndSms.endPhone(mContext);
                }
            }

            @Override
            public void onUploadVideo(Intent videoInfo) {
                LoggerUtil.f("0602", "TrackAirTaskControlManager", "onUploadVideo: FctUtil.isFctMode() = " + FctUtil.isFctMode());
                RxUtil.runOnIo(disposable -> ScreenOnOffManager.getInstance().tryScreenOn());
                // As in onSOS, the screen wakes first; the button is then ignored in FCT mode or
                // when isIgnitionOffByCigar is true, otherwise triggerBtn posts the media event
                // and the BTN report.
                if (FctUtil.isFctMode()
                        || IgnitionManager.getInstance().isIgnitionOffByCigar()) return;
                triggerBtn(videoInfo);
            }

            @Override
            public void onWFS(boolean isWFSChange, boolean init, boolean ifTts) {
                if (IgnitionManager.getInstance().isIgnitionOffByCigar()) return;
                // A new controller is created for each event. Only a pending WiFi state receiver
                // is kept between calls, and each new event drops it.
                WifiHotCtl wifiHotCtl = new WifiHotCtl(Utils.getApp());
                // Any pending receiver is dropped before the mode is read, so even a mode "0" or
                // ignition-off event stops an earlier station connect from firing.
                releaseWifiStateReceiver(null);
                String mode = ProtocolControl.get(IProtocolConfig.WFS.class).getMode();
                LoggerUtil.f("060D", "TrackAirTaskControlManager", "onWFS: mode=" + mode);
                if ("0".equals(mode)) {
                    if (ifTts) WifiHotCtl.ttsAlertWifiDisable();
                    ApUtil.closeAp(Utils.getApp());
                    wifiHotCtl.removeAllNetwork();
                    wifiHotCtl.closeWifi();
                    LoggerUtil.i("060D", TAG, "WFS disable");
                } else {
                    // Modes "1" and "2" act only with ignition on; any other mode value with
                    // ignition on does nothing beyond releasing the receiver above.
                    if (IgnitionManager.getInstance().isIgnitionOn()) {
                        if (mode.equals("1")) {
                            // mode=1时，表示作为WiFi热点供其它设备连接
                            // 如果WiFi已启用，先关闭WiFi
                            wifiHotCtl.closeWifi();
                            // 初始化并且热点已启用，则不要重复唤醒热点
                            if (!(init && ApUtil.isWifiApEnabledOrEnabling(Utils.getApp()))) {
                                // When isWFSChange is true the AP is restarted with the current
                                // SSID, password and band flag, and the one-second wait between
                                // close and open blocks this callback's thread. When it is false
                                // the event toggles the AP: an enabled or enabling AP is closed,
                                // otherwise it is opened. In both cases the last openAp argument
                                // is true only when getApBandMode() returns "2".
                                if (isWFSChange) {
                                    if (ifTts) wifiHotCtl.ttsAlertWifiEnable();
                                    // 如果AP已开启，先关闭
                                    ApUtil.closeAp(Utils.getApp());
                                    // An interrupt during the wait is only printed; the AP is
                                    // opened anyway.
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // 开AP
                                    ApUtil.openAp(Utils.getApp(),
                                            ProtocolControl.get(IProtocolConfig.WFS.class).getAP_SSID(),
                                            ProtocolControl.get(IProtocolConfig.WFS.class).getAP_PWD(),
                                            "2".equals(ProtocolControl.get(IProtocolConfig.WFS.class).getApBandMode()));
                                } else {
                                    // 如果AP已开启
                                    if (ApUtil.isWifiApEnabledOrEnabling(Utils.getApp())) {
                                        if (ifTts) WifiHotCtl.ttsAlertWifiDisable();
                                        ApUtil.closeAp(Utils.getApp());
                                    } else {
                                        if (ifTts) wifiHotCtl.ttsAlertWifiEnable();
                                        // 开AP
                                        ApUtil.openAp(Utils.getApp(),
                                                ProtocolControl.get(IProtocolConfig.WFS.class).getAP_SSID(),
                                                ProtocolControl.get(IProtocolConfig.WFS.class).getAP_PWD(),
                                                "2".equals(ProtocolControl.get(IProtocolConfig.WFS.class).getApBandMode()));
                                    }
                                }
                            } else {
                                // Reached only on an init event while the AP is already enabled or
                                // enabling, so startup does not restart a running hotspot.
                                LoggerUtil.f("060D", "TrackAirTaskControlManager", "AP already enabled");
                            }
                        } else if (mode.equals("2")) {
                            // mode=2时，表示连接其它WiFi
                            ApUtil.closeAp(Utils.getApp());
                            // On init, if the current connection already matches the configured
                            // SSID, the method returns before any network is removed.
                            // WifiInfo.getSSID reports a readable name wrapped in double quotes,
                            // hence the quoted comparison: STA_SSID depot only matches a getSSID
                            // value of depot inside quote characters.
                            if (init) {
                                WifiInfo wi = wifiHotCtl.getWifiInfo();
                                String ssid = ProtocolControl.get(IProtocolConfig.WFS.class).getSTA_SSID();
                                if (wi != null && Objects.equals(wi.getSSID(), "\"" + ssid + "\"")) {
                                    LoggerUtil.f("060D", "TrackAirTaskControlManager", "STA already enabled");
                                    return;
                                }
                            }
                            // Reached on every mode "2" event except the init early return; saved
                            // networks are removed before any connect.
                            wifiHotCtl.removeAllNetwork();
                            // 如果WIFI已开启
                            if (wifiHotCtl.wifiIsOpen()) {
                                // With WiFi already on, isWFSChange true connects straight away,
                                // while false turns WiFi off, so a non-change event acts as an off
                                // switch here.
                                if (isWFSChange) {
                                    if (ifTts) wifiHotCtl.ttsAlertWifiEnable();
                                    String ssid = ProtocolControl.get(IProtocolConfig.WFS.class).getSTA_SSID();
                                    String pwd = ProtocolControl.get(IProtocolConfig.WFS.class).getSTA_PWD();
                                    boolean connected = wifiHotCtl.connect(ssid, pwd);
                                    LoggerUtil.f("060D", "TrackAirTaskControlManager", "connect WiFi=" +
                                            connected + ", " + ssid);
                                } else {
                                    if (ifTts) WifiHotCtl.ttsAlertWifiDisable();
                                    wifiHotCtl.removeAllNetwork();
                                    wifiHotCtl.closeWifi();
                                }
                            } else {
                                // WiFi is off, so the connect must wait: WiFi is switched on and a
                                // receiver for WIFI_STATE_CHANGED_ACTION does the connect once the
                                // state reaches enabled.
                                if (ifTts) wifiHotCtl.ttsAlertWifiEnable();
                                wifiHotCtl.openWifi();
                                IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
                                BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        // A missing extra reads as 0, which never equals 3
                                        // (WifiManager.WIFI_STATE_ENABLED), so such a broadcast
                                        // only logs.
                                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                                        // 获取WiFi Module的状态change
                                        LoggerUtil.f("060D", "TrackAirTaskControlManager", "onWFS: WiFi State=" + wifiState);
                                        if (wifiState == 3) {
                                            wifiHotCtl.removeAllNetwork();
                                            // The receiver unregisters itself, so it connects only
                                            // once. It stays registered until WiFi reaches the
                                            // enabled state or the next WFS event arrives.
                                            if (!releaseWifiStateReceiver(this)) return; // 注销广播接收器
                                            // Credentials are read when WiFi comes up, not when
                                            // the receiver was built, so the config values current
                                            // at that moment are used.
                                            String ssid = ProtocolControl.get(IProtocolConfig.WFS.class).getSTA_SSID();
                                            String pwd = ProtocolControl.get(IProtocolConfig.WFS.class).getSTA_PWD();
                                            boolean connected = wifiHotCtl.connect(ssid, pwd);
                                            LoggerUtil.f("060D", "TrackAirTaskControlManager", "connect WiFi=" + connected
                                                    + ", ssid=" + ssid);
                                        }
                                    }
                                };
                                // The field is set and the receiver registered under the same
                                // monitor that releaseWifiStateReceiver holds, so a release cannot
                                // run between the two steps and miss the registration.
                                synchronized (TrackAirTaskControlManager.this) {
                                    mWifiStateReceiver = wifiStateReceiver;
                                    Utils.getApp().registerReceiver(wifiStateReceiver, filter);
                                }
                            }
                        }
                    } else {
                        LoggerUtil.f("060D", "TrackAirTaskControlManager",
                                "ignition off");
                    }
                }
            }

            @Override
            public void onRebootAll() {
                LoggerUtil.f("0602",
                        "TrackAirTaskControlManager", "reboot Android and MCU");
                // Unlike onSOS and onWFS, the reboot runs with no update or ignition check.
                RebootManager.reboot();
            }

        });
    }

    /**
     * videoId is the current wall-clock time in milliseconds, and both the media event and the BTN
     * report carry it. The media event is always posted, while the report goes out only when
     * CFG_RMD_EventMaskControl.isSendEvent approves it from the AT report flag and the CFG
     * response flag.
     */
    public void triggerBtn(Intent videoInfo) {
        final long videoId = System.currentTimeMillis();
        CameraMediaEvent.post(9, videoId);

        if (CFG_RMD_EventMaskControl.isSendEvent(MessageRMD.At.isReportBTN(), ProtocolControl.get(IProtocolConfig.CFG.class).isReportRespBTN(), "BTN")) {
            ProtocolControl.INSTANCE.REPORT.sendBTN(videoId, videoInfo);
        }
    }

    private static TrackAirTaskControlManager sInstance;

    /**
     * Creates the singleton lazily under the class lock; the context is kept only from the first
     * call and ignored on later calls.
     */
    public static synchronized TrackAirTaskControlManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TrackAirTaskControlManager(context);
        }
        return sInstance;
    }

    public void startCycleTask() {
        // GPS tasks start in every case; the Pro variant adds OSPDTask, and any other variant adds
        // OSPTask and CANAlarmTask.
        GpsTaskGroup.start(mContext);
        if (ProtocolControl.INSTANCE.isTrackAirPro()) {
            OSPDTask.INSTANCE.runTask();
        } else {
            OSPTask.getInstance().runTask();
            CANAlarmTask.INSTANCE.runTask();
        }
    }

    public void startSingleTask(BaseTask task) {
    }

    /**
     * With null it unregisters whatever receiver is pending; with a receiver it does so only if
     * that receiver is still the pending one. It returns false when nothing was pending or the
     * given receiver was replaced, and true after unregistering and clearing the field.
     */
    private synchronized boolean releaseWifiStateReceiver(BroadcastReceiver receiver) {
        if (mWifiStateReceiver == null || (receiver != null && receiver != mWifiStateReceiver)) {
            return false;
        }
        Utils.getApp().unregisterReceiver(mWifiStateReceiver);
        mWifiStateReceiver = null;
        return true;
    }

}
