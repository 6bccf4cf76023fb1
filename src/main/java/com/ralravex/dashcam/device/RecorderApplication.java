/*
 * Boots the device app in its main process: it sets up storage, sound, crash reporting and many
 * device managers, forces time zone, airplane, roaming, sound and radio settings, then starts the
 * recorder service only after time calibration has finished and the full-screen preview's texture
 * view is available. Work touching NFC and the modem runs on an io thread, where a persisted
 * bitmask reruns each modem command only until it has succeeded once. The memory callbacks only
 * log.
 */
package com.ralravex.dashcam.device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Supplier;

import com.ralravex.dashcam.common.utils.CrashUtils;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ProcessUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.service.CarRecorderService;
import com.ralravex.dashcam.device.carrecorder.service.FloatWindowManager;
import com.ralravex.dashcam.device.carrecorder.task.InteriorCameraDetectManager;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;
import com.ralravex.dashcam.device.common.utils.SoundPoolRing;
import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;
import com.ralravex.dashcam.device.communication.utils.MTLogUtil;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFSO;
import com.ralravex.dashcam.device.executetask.trackair.task.TrackAirTaskControlManager;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;
import com.ralravex.dashcam.device.executetask.utils.AdbManager;
import com.ralravex.dashcam.device.executetask.utils.ApListener;
import com.ralravex.dashcam.device.executetask.utils.ApnManager;
import com.ralravex.dashcam.device.executetask.utils.CalibrateTimeManager;
import com.ralravex.dashcam.device.executetask.utils.DaemonAppManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSHistoryDataManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.DSAManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.NetTofManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.OutputManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PDSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PhoneStateManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PinManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.WFSManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.systemapi.ApUtil;
import com.ralravex.dashcam.device.systemapi.NFC;
import com.ralravex.dashcam.device.systemapi.Settings;
import com.ralravex.dashcam.device.systemapi.Sound;
import com.ralravex.dashcam.device.systemapi.Telephony;
import com.galrenex.modemtool.ModemTool;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 本应用程序类
 */
public class RecorderApplication extends Application {
    private static final String TAG = "RecorderApp";

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = ProcessUtils.getCurrentProcessName();
        // onCreate runs in every process of the app, so any process not named like the package
        // returns at once and skips all setup below.
        if (!getPackageName().equals(processName)) {//判断不等于默认进程名称
            return;
        }

        // Storage and the utility context are set up first, before any manager below is started.
        MMKVManager.init(this);
        Utils.init(this);
        MessageFSO.At.migrateFTPToFSO();
        // One voice option read from protocol config is passed to both sound pools.
        String voiceConfig = ProtocolControl.get(IProtocolConfig.VOL.class).getTTSVoiceOptionStr();
        SoundPoolMusic.INSTANCE.init(voiceConfig);
        SoundPoolRing.INSTANCE.init(voiceConfig);
        TFCardStateManager.getInstance().createDir(this);

        // Crash reports are stored under the internal crash path.
        CrashUtils.init(FileUtils.getInternalCrashPath(), (crashInfo, e) -> {
            //打印CPU及内存
            DaemonAppManager.printCpuAndAllMem();

            //通知坠机
            SaveStateManager.getInstance().notifyListener(null, SaveStateManager.NotifyType.APP_CRASH, true);
        });

        SensorConstant.init(this);
        DaemonAppManager.INSTANCE.init();
        NetTofManager.INSTANCE.init();
        ProfileManager.INSTANCE.init();
        DSAManager.getInstance().initTFCardListener();
        AdbManager.getInstance().init();
        MTLogUtil.initLogListener();
        InteriorCameraDetectManager.getInstance().init();
        ScreenOnOffManager.getInstance().tryScreenOn();
        // Automatic time and zone are turned off and the zone is set to offset +0.
        DateTimeUtil.setAutoTimeAndZone(false);
        DateTimeUtil.setTimeZone("+", 0);
        PinManager.init();
        PDSManager.initLocation();
        GNSSManager.init();
        GNSSHistoryDataManager.INSTANCE.init();
        PhoneStateManager.init();
        // The window is set to full screen now, and again on the main thread once calibration
        // ends, before the service starts.
        FloatWindowManager instance = FloatWindowManager.getInstance(getApplicationContext());
        instance.setFullScreen();
        boolean entered = FctUtil.isEnteredFactoryMode();
        String lastFirmwareVersion = UpdateManager.getLastFirmwareVersion();
        // The callback receives a pair whose second value, when present, is stored as the time
        // spent calibrating. The last argument is 15000 in factory mode or when a last firmware
        // version is stored, else 5000; for example, not entered and an empty version give 5000.
        CalibrateTimeManager.INSTANCE.startCalibrateTime(pair -> {
            if (pair != null && pair.second != null) {
                SaveStateManager.getInstance().setCalibrateSpentTime(pair.second);
            }
            // subscribeOn runs the full-screen call on the main thread, then observeOn moves the
            // subscriber to an io thread, where waiting for the texture view can block without
            // stalling the UI; CarRecorderService is started only after that wait returns.
            io.reactivex.rxjava3.core.Observable.create(emitter -> {
                instance.setFullScreen();
                emitter.onNext("");
                emitter.onComplete();
            }).subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(Schedulers.io()).subscribe(o -> {
                        instance.waitTextureViewAvailable();
                        LoggerUtil.w("06", TAG, "start service");
                        startService(new Intent(this, CarRecorderService.class));
                    });
        }, entered || !TextUtils.isEmpty(lastFirmwareVersion) ? 15000 : 5000);
        LoggerUtil.w("06", TAG, "enteredFactoryMode=" + entered + ", lastFirmwareVersion=" + lastFirmwareVersion);
        ProtocolControl.get(IProtocolConfig.CFG.class).initDeviceName();
        TrackAirTaskControlManager.getInstance(this);
        Intent webService = new Intent("com.ralravex.dashcam.deviceserver.webserver");
        // The explicit component pins the intent to DeviceServerService in this package rather
        // than resolving the action.
        webService.setComponent(new ComponentName(getPackageName(), "com.ralravex.dashcam.deviceserver.DeviceServerService"));
        startService(webService);
        // Airplane mode is turned off only if it is on.
        if (SystemInfoUtils.isAirModeOn(this)) {
            SystemInfoUtils.setAirPlaneMode(false);
        }
        Telephony.setDataRoamingEnabled(this, true);
        // NFC and modem work runs off the main thread, since the modem step may sleep for three
        // seconds.
        initInIoThread();
        WFSManager.INSTANCE.init();
        // The access point callback and listener and the Bluetooth and Wi-Fi receivers are
        // registered on the application, not on an activity.
        ApUtil.registerApCallback(this);
        ApUtil.WifiNotifier.INSTANCE.addListener(ApListener.INSTANCE);
        ApUtil.registerBtReceiver(this);
        ApUtil.registerWifiReceiver(this);
        Settings.disableAutoSyncAccount(this);
        Sound.disableSound(this);
        Sound.disableOtherSoundsAndVibrations(this);
        OutputManager.getInstance();
    }

    /**
     * Runs closeNFC and then atCmd, in that order, on an io thread through RxUtil.
     */
    private void initInIoThread() {
        RxUtil.runOnIo(o -> {
            closeNFC();
            atCmd();
        });
    }

    /**
     * Runs each modem command whose bit is still clear in the stored mask and sets its bit on
     * success. With three suppliers, targetValue is 0b111 = 7; a stored 5 (bits 0 and 2) means
     * only disableDPO at bit 1 runs, and if it returns true the mask becomes 7 and the radio
     * reboots. A false or null result leaves the bit clear, so that command is retried on the next
     * launch.
     */
    private void atCmd() {
        List<Supplier<Boolean>> suppliers = new ArrayList<>();
        // Bit i belongs to the supplier at index i, so new commands must be appended; reordering
        // would misread masks already stored.
        suppliers.add(ModemTool::enableSimHotswap);
        suppliers.add(ModemTool::enableGpsGalieo);
        suppliers.add(ModemTool::disableDPO);
        int targetValue = 0;
        for (int i = 0; i < suppliers.size(); i++) {
            targetValue |= 1 << i;
        }
        int value = DefMMKV.instance().getInt("KEY_MODEM_OPERATOR_AT_CMD_SET", 0);
        // Once every bit is set nothing runs, so commands execute only until each has succeeded
        // once.
        if (value != targetValue) {
            boolean needExecute = false;
            for (int i = 0; i < suppliers.size(); i++) {
                if ((value & (1 << i)) == 0) {
                    Supplier<Boolean> booleanSupplier = suppliers.get(i);
                    Boolean result = booleanSupplier.get();
                    Log.e(TAG, "run AT at bit index=" + i + ", result=" + result);
                    if (result != null && result) {
                        value |= 1 << i;
                        needExecute = true;
                    }
                }
            }
            // The mask is saved even when no command succeeded.
            DefMMKV.instance().saveInt("KEY_MODEM_OPERATOR_AT_CMD_SET", value);
            // The radio is rebooted only when at least one command succeeded in this pass, after a
            // 3000 ms pause; an interrupt just shortens the pause.
            if (needExecute) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
                ApnManager.INSTANCE.rebootRadio();
            }
        }
    }

    private void closeNFC() {
        // NFC is turned off only when it is enabled.
        if (NFC.isNfcEnabled(this)) {
            NFC.operatorNfc(this, false);
        }
    }

    @Override
    public void onLowMemory() {
        // Logs current memory info; nothing is released.
        super.onLowMemory();
        LoggerUtil.w("06", TAG, "Low memory, " + Utils.getMemInfo());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only logs: COMPLETE, RUNNING_CRITICAL and RUNNING_LOW add memory info, and any other
        // level is logged by its number.
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                LoggerUtil.w("06", TAG, "Trim mem,COMPLETE " + Utils.getMemInfo());
                break;
            case TRIM_MEMORY_MODERATE:
                LoggerUtil.w("06", TAG, "Trim mem,MODERATE");
                break;
            case TRIM_MEMORY_BACKGROUND:
                LoggerUtil.w("06", TAG, "Trim mem,BACKGROUND");
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                LoggerUtil.w("06", TAG, "Trim mem,UI_HIDDEN");
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                LoggerUtil.w("06", TAG, "Trim mem,RUNNING_CRITICAL " + Utils.getMemInfo());
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                LoggerUtil.w("06", TAG, "Trim mem,RUNNING_LOW " + Utils.getMemInfo());
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                LoggerUtil.w("06", TAG, "Trim mem,RUNNING_MODERATE");
                break;
            default:
                LoggerUtil.w("06", TAG, "Trim mem," + level);
        }
    }
}
