/*
 * Foreground Android service that starts up the dashcam recorder and runs its upgrade checks. On
 * create it shows a full-screen float window and registers ignition, TF-card, close-resource and
 * update-status listeners; outside FCT mode it hides the window ten seconds later. Initial
 * ignition status from IgnitionManager starts task control and the recorder tasks. Upgrade checks
 * are triggered by ignition on (initial or later) and by TF-card mount; each runs after a delay
 * and tries an APK, then an MCU, then a system upgrade, starting only the first one found. The
 * update and protocol types are saved in DefMMKV when a download starts, so a later check can
 * report an unfinished update as failed.
 */
package com.ralravex.dashcam.device.carrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.CrashUtils;
import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.R;
import com.ralravex.dashcam.device.carrecorder.camera.RecStatus;
import com.ralravex.dashcam.device.carrecorder.task.FCTCameraProxyTask;
import com.ralravex.dashcam.device.carrecorder.task.HandleMediaEventTask;
import com.ralravex.dashcam.device.carrecorder.task.IntervalTakePictureTask;
import com.ralravex.dashcam.device.carrecorder.task.NormalRecorderTask;
import com.ralravex.dashcam.device.carrecorder.task.RemotePlaybackTask;
import com.ralravex.dashcam.device.carrecorder.task.RemotePreviewTask;
import com.ralravex.dashcam.device.carrecorder.task.RemoveFileProTask;
import com.ralravex.dashcam.device.carrecorder.task.StreamPushTask;
import com.ralravex.dashcam.device.carrecorder.task.TakeVideoPictureTask;
import com.ralravex.dashcam.device.carrecorder.task.VideoSearchTask;
import com.ralravex.dashcam.device.common.data.CloseResManager;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.data.VariableSharing;
import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.distribution.TaskControlManager;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.mcu.task.EventRecordCaptureTask;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeApk;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeMCU;
import com.ralravex.dashcam.device.executetask.sensor.GSensorManager;
import com.ralravex.dashcam.device.executetask.sensor.SensorHandler;
import com.ralravex.dashcam.device.executetask.task.UpgradeAndroid;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.trackair.task.WaitOtherCompleteTask;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.update.FileDownloadManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpgradeUtils;
import com.ralravex.dashcam.device.systemapi.Telephony;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class CarRecorderService extends Service implements IgnitionManager.IgnitionListener {

    private static final String TAG = "CarRecorderService";
    /**
     * Set in showFlowWindow during onCreate; setFullScreen does nothing while this is still null.
     */
    private FloatWindowManager mFloatWindowManager = null;
    private static final int FOREGROUND_ID = 111;
    /**
     * Volatile because it is set inside the synchronized upgradeCheck but cleared by the timer
     * callback, which runs outside that lock. While a check is pending, further triggers return at
     * once, so several triggers within the delay collapse into one check.
     */
    private volatile boolean mIsCheckingUpgrade = false;
    /**
     * Protocol type saved at download start; -1 means nothing is saved, and upgradeCheck then
     * falls back to the current ProtocolControl type.
     */
    private static final String KEY_CURRENT_UPDATE_PROTOCOL_TYPE = "KEY_CURRENT_UPDATE_PROTOCOL_TYPE";
    /**
     * Update type saved at download start. Every terminal update callback resets it to -1, so a
     * value of 0 or 1 seen by upgradeCheck means a download began with no terminal callback
     * afterwards.
     */
    private static final String KEY_CURRENT_UPDATE_MANAGER_TYPE = "KEY_CURRENT_UPDATE_MANAGER_TYPE";
    /**
     * Delay in seconds used for a delayed check or when a check-update is already running;
     * otherwise the delay is 10 seconds.
     */
    private static final long TIME_DELAY_UPGRADE_CHECK = 30; //30 seconds
    private Disposable mUpgradeCheckDisposable;

    /**
     * On mount, an upgrade check is scheduled at once on the WORK executor, unless the backup
     * battery reports insufficient charge.
     */
    private final TFCardStateManager.OnTFCardStateListener mOnTFCardStateListener = new TFCardStateManager.OnTFCardStateListener() {
        @Override
        public void onMounted() {
            DispatchExecutor.getWORK().schedule(() -> {
                if (!BackupBatteryManager.getInstance().isBatterySufficient()) {
                    LoggerUtil.f("0903", TAG, "power low");
                    return;
                }
                LoggerUtil.f("0903", TAG, "upgrade check");
                // A boot as the last saved state selects the 30 second delay instead of 10.
                boolean lastStateBoot = SaveStateManager.getInstance().isLastStateBoot();
                upgradeCheck(lastStateBoot);
            }, 0, TimeUnit.SECONDS);
        }

        @Override
        public void onUnmounted() {
        }
    };
    private final LocalBinder mLocalBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        LoggerUtil.i("0903", TAG, "onCreate");
        UpgradeAndroid.getInstance(getApplicationContext());
        showFlowWindow();
        // After registration, onInitIgnitionStatus and onIgnitionOn are where recorder tasks and
        // upgrade checks start.
        IgnitionManager.getInstance().addListener(this, 0x7F, false);
        // This initialises TFCardStateManager before the mount listener is added on the next step.
        initRecorderTasks();
        TFCardStateManager.getInstance().addListener(mOnTFCardStateListener, false);
        // A method reference is passed, so shared code reads the recording status each time it
        // asks, not once now.
        VariableSharing.setRecStatus(RecStatus::getStatus);
        // On resource close this listener holds the latch until event video handling ends.
        CloseResManager.getInstance().addListener(new CarRecorderCloseResImpl());
        McuTaskControlManager.getInstance().init();
        GlobalConfigShare.observeWakeUpReason(this);

        // Only onStartDownload writes real values to the two saved keys; every other callback,
        // including confirmUpdate and success, resets both to -1. The values therefore survive
        // only when no terminal callback follows a download start, for example when the process
        // stops mid-update.
        UpdateManager.UpdateNotify.getInstance().addListener(new UpdateManager.UpdateNotify.UpdateStatusListener() {
            @Override
            public void confirmUpdate(int updateType) {
                resetStatus();
            }

            @Override
            public void onStartDownload(int updateType) {
                DefMMKV.instance().saveInt(KEY_CURRENT_UPDATE_MANAGER_TYPE, updateType);
                DefMMKV.instance().saveInt(KEY_CURRENT_UPDATE_PROTOCOL_TYPE, UpdateManager.getCurProtocolType());
            }

            @Override
            public void onCancelByBackendServer(int updateType) {
                resetStatus();
            }

            @Override
            public void onCancelByBatteryLow(int updateType) {
                resetStatus();
            }

            @Override
            public void onDownloadFailed(int time, int updateType) {
                resetStatus();
            }

            @Override
            public void onAbortDownload(int time, int updateType) {
                resetStatus();
            }

            @Override
            public void onConnectFailed(int time, int updateType) {
                resetStatus();
            }

            @Override
            public void onDownloadSuccess(int time, int updateType) {
                resetStatus();
            }

            @Override
            public void onIllegalFirmware(int updateType) {
                resetStatus();
            }

            @Override
            public void onWrongFirmwareVerCode(int appVersionCode, int createByVersionCode, int updateType) {
                resetStatus();
            }

            @Override
            public void mcuRefuseUpdate(int updateType) {
                resetStatus();
            }

            @Override
            public void refuseUpdateByBatteryLow(int updateType) {
                resetStatus();
            }

            @Override
            public void onStartUpdate(int updateType) {
                resetStatus();
            }

            @Override
            public void onUpdateFailed(int updateType) {
                resetStatus();
            }

            // The file's unique info is saved for this update type only when it is non-empty. Both
            // keys are reset before this, as for the other outcomes.
            @Override
            public boolean onUpdateSuccessful(String filePath, int updateType) {
                resetStatus();
                String uniqueInfo = UpgradeUtils.getFileUniqueInfo(filePath);
                LoggerUtil.w("05", TAG, "unique info=" + uniqueInfo);
                if (!TextUtils.isEmpty(uniqueInfo)) {
                    UpgradeUtils.saveFileMd5(uniqueInfo, updateType);
                }
                return false;
            }

            private void resetStatus() {
                DefMMKV.instance().saveInt(KEY_CURRENT_UPDATE_MANAGER_TYPE, -1);
                DefMMKV.instance().saveInt(KEY_CURRENT_UPDATE_PROTOCOL_TYPE, -1);
            }
        });
        // The delay is 10000 ms. In FCT mode the window is left full screen.
        Telephony.getMainHandler().postDelayed(()->{
            if(!FctUtil.isFctMode()){
                //hide the float window 10 seconds after start
                LoggerUtil.w("0903",TAG,"hideFlowWindow");
                setFullScreen(false);
            }
        },10000);
    }

    private void showFlowWindow() {
        LoggerUtil.e("0903", TAG, "showFlowWindow");
        mFloatWindowManager = FloatWindowManager.getInstance(getApplicationContext());
        //Set full screen
        setFullScreen(true);
    }

    /**
     * The synchronized method and the flag together allow only one pending check. Example:
     * ignition on and a TF-card mount within the same delay produce a single timer, because the
     * second call sees the flag set and returns.
     */
    private synchronized void upgradeCheck(boolean isDelayCheck) {
        LoggerUtil.f("05", TAG, "IsCheckingUpgrade = " + mIsCheckingUpgrade + ",is delay 30s=" + isDelayCheck);
        if (mIsCheckingUpgrade) {
            return;
        }
        // A check-update already in progress forces the 30 second delay, even when the caller
        // asked for 10 seconds.
        if (UpdateManager.isCheckUpdating()) {
            LoggerUtil.f("05", TAG, "check updating");
            isDelayCheck = true;
        }
        mIsCheckingUpgrade = true;
        // Sleep is blocked under this class's tag, and the returned token is released as the first
        // step when the timer fires.
        String sleepToken = WaitOtherCompleteTask.getInstance().blockSleep(TAG, 30000L);
        // Example: isDelayCheck false with no check-update running gives a 10 second timer; either
        // condition true gives 30 seconds.
        mUpgradeCheckDisposable = RxUtil.timer(isDelayCheck ? TIME_DELAY_UPGRADE_CHECK : 10, TimeUnit.SECONDS, tick -> {
            WaitOtherCompleteTask.getInstance().notBlockSleep(sleepToken);
            // Cleared before the isUpdating check, so a later trigger checks again.
            mIsCheckingUpgrade = false;
            if (UpdateManager.isUpdating()) {
                LoggerUtil.f("05", TAG, "updating");
                return;
            }
            // A check runs only when none of the APK, MCU or system upgraders reports upgrading;
            // otherwise it just logs.
            if (!UpgradeApk.getInstance().isUpgrading() && !UpgradeMCU.getInstance().isUpgrading() && !UpgradeAndroid.getInstance(Utils.getApp()).isUpgrading()) {
                LoggerUtil.f("05", TAG, "it's time to check upgrade!");
                // The saved protocol type is read once and reset to -1. It is handed to
                // UpdateManager before an upgrade starts or a failure is reported.
                int mOldProtocolType = DefMMKV.instance().getInt(KEY_CURRENT_UPDATE_PROTOCOL_TYPE, -1);
                DefMMKV.instance().saveInt(KEY_CURRENT_UPDATE_PROTOCOL_TYPE, -1);
                if (mOldProtocolType == -1) {
                    mOldProtocolType = ProtocolControl.INSTANCE.protocolType;
                }

                // A non-null path means an APK update is available. It is started with type 1 and
                // the check ends, so at most one upgrade starts per check.
                String apkFilePath = UpgradeApk.getInstance().checkUpdate();
                if (apkFilePath != null) {
                    LoggerUtil.f("05", TAG, "try upgrade apk");
                    UpdateManager.setCurProtocolType(mOldProtocolType);
                    UpdateManager.updateApk(1, apkFilePath, (byte) 0);
                    return;
                } else {
                    // No APK update is pending, but a saved manager type of 0 or 1 means an
                    // earlier download never reached a terminal callback. A failure is sent with
                    // that type and the protocol type saved at the time, and the key is cleared
                    // first so the failure is reported once.
                    int oldManagerType = DefMMKV.instance().getInt(KEY_CURRENT_UPDATE_MANAGER_TYPE, -1);
                    if (oldManagerType == 0 || oldManagerType == 1) {
                        DefMMKV.instance().saveInt(KEY_CURRENT_UPDATE_MANAGER_TYPE, -1);
                        UpdateManager.setCurProtocolType(mOldProtocolType);
                        UpdateManager.setUpdateType((byte) oldManagerType);
                        UpdateManager.sendUpdateFail();
                        LoggerUtil.f("05", TAG, "apk update failed");
                    }
                }
                String mcuFilePath = UpgradeMCU.getInstance().checkUpdate();
                if (mcuFilePath != null) {
                    LoggerUtil.f("05", TAG, "try upgrade mcu");
                    UpdateManager.setCurProtocolType(mOldProtocolType);
                    UpdateManager.updateEnc(1, mcuFilePath, true);
                    return;
                } else {
                    int oldManagerType = DefMMKV.instance().getInt(KEY_CURRENT_UPDATE_MANAGER_TYPE, -1);
                    if (oldManagerType == 1) {
                        DefMMKV.instance().saveInt(KEY_CURRENT_UPDATE_MANAGER_TYPE, -1);
                        UpdateManager.setCurProtocolType(mOldProtocolType);
                        UpdateManager.setUpdateType((byte) oldManagerType);
                        UpdateManager.sendUpdateFail();
                        LoggerUtil.f("05", TAG, "mcu update failed");
                    }
                }
                // The system upgrade uses update.zip from the download directory.
                if (UpgradeAndroid.getInstance(Utils.getApp()).checkUpdate()) {//系统升级
                    LoggerUtil.f("05", TAG, "try upgrade system");
                    UpdateManager.setCurProtocolType(mOldProtocolType);
                    UpdateManager.updateSystem(1, new File(FileDownloadManager.getFilePath(), "update.zip").getAbsolutePath());
                    return;
                }
                // Reached only when no APK, MCU or system update was found.
                UpgradeAndroid.getInstance(Utils.getApp()).run();
            } else {
                LoggerUtil.f("05", TAG, "it's upgrading!");
            }
        });
    }

    /**
     * Creates the singletons that must exist before ignition status is known, including TF-card
     * state initialisation.
     */
    private void initRecorderTasks() {
        LoggerUtil.i("0903", TAG, "initRecorderTasks");
        TFCardStateManager.getInstance().init();
        EventRecordCaptureTask.getInstance();
        HandleMediaEventTask.getInstance();
        FCTCameraProxyTask.getInstance();
    }

    /**
     * run CarRecorder tasks
     */
    private void runRecorderTasks() {
        LoggerUtil.i("0903", TAG, "runRecorderTasks");
        NormalRecorderTask.getInstance();
        UploadFileTask.getInstance(this.getApplicationContext());
        IntervalTakePictureTask.getInstance();
        RxUtil.timer(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .map(ele -> {
                    StreamPushTask streamPushTask = StreamPushTask.getInstance();
                    NormalRecorderTask.getInstance().runTask();
                    UploadFileTask.getInstance(CarRecorderService.this.getApplicationContext()).runTask();
                    RemoveFileProTask.getInstance().runTask();
                    RemotePreviewTask.getInstance();
                    RemotePlaybackTask.getInstance();
                    VideoSearchTask.getInstance();
                    TakeVideoPictureTask.getInstance().init(getApplicationContext());
                    streamPushTask.init();
                    return ele;
                }).observeOn(Schedulers.io())
                .subscribe(ele -> {

                    if (McuTaskControlManager.getInstance().isCrash()) {
                        LoggerUtil.i("0903", TAG, "Handle crash.");
                        SensorHandler.notifyForSleepCra();
                    }
                });
    }

    @Override
    public void onInitIgnitionStatus(boolean isOn) {
        // This is the first ignition callback. It resets the sleep-exit crash flag and initialises
        // task control. Only ignition on triggers an upgrade check, always with the 30 second
        // delay. The change and crash flags are only logged. Recorder tasks and the G-sensor
        // manager start in both cases.
        TaskControlManager.getInstance().init();
        CrashUtils.sIsForSleepExit = false;
        boolean isChange = McuTaskControlManager.getInstance().isIgnitionChangedWhenInit();//true if ignition status changed when init
        boolean isCrash = McuTaskControlManager.getInstance().isCrash();
        if (isOn) {
            LoggerUtil.f("0903", TAG, "Wakeup by ignition on");
            upgradeCheck(true);

        } else {
            LoggerUtil.f("0903", TAG, "Wakeup by ignition off");

            if (isChange) {
                LoggerUtil.f("0903", TAG, "current wake-up type is ign change");
            }

            if (isCrash) {
                LoggerUtil.f("0903", TAG, "current wake-up type is crash");
            }

        }
        runRecorderTasks();
        GSensorManager.getInstance(this);
    }

    @Override
    public void onIgnitionOn() {
        // Later ignition-on events use the 30 second delay only when the last saved state was
        // boot.
        upgradeCheck(SaveStateManager.getInstance().isLastStateBoot());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Notification.Builder builder;
        // Android O and later need a notification channel; IMPORTANCE_LOW keeps the foreground
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getPackageName() + ".foregroundService";// 创建一个新的 channel , 设置为静默

            NotificationChannel channel = new NotificationChannel(channelId, "CV200", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        Intent nfIntent = new Intent();
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle("CarRecorderService")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("CarRecorderService")
                .setWhen(System.currentTimeMillis());
        // Runs on every start command with the fixed id. START_STICKY asks the system to recreate
        // the service if it is killed.
        startForeground(FOREGROUND_ID, builder.build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoggerUtil.i("0903", TAG, "onDestroy");
        // Cancels a pending upgrade timer so its callback cannot run after the service is gone.
        if (mUpgradeCheckDisposable != null && !mUpgradeCheckDisposable.isDisposed()) {
            mUpgradeCheckDisposable.dispose();
            mUpgradeCheckDisposable = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LoggerUtil.i("0903", TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    /**
     * Returned from onBind so in-process clients can reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public CarRecorderService getService() {
            return CarRecorderService.this;
        }
    }

    /**
     * True makes the float window full screen and false hides it; the call does nothing before
     * showFlowWindow has set the manager.
     */
    public void setFullScreen(boolean isFull){
        if(mFloatWindowManager!=null){
            if(isFull){
                mFloatWindowManager.setFullScreen();
            }else{
                mFloatWindowManager.hideScreen();
            }
        }
    }
}
