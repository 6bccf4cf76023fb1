/*
 * Starts the device's functional modules in two phases: main tasks run when a service binding
 * reports it is connected, and "other" tasks run only when ignition is on, either during init or
 * later through onIgnitionOn. init binds the TrackAir service (or the TrackAir Pro service) and
 * the QMS service. Each binding gets a connected callback that runs its main tasks, then its other
 * tasks if ignition is on, then counts down a latch of two that init waits on for up to ten
 * seconds. The launch flags are volatile, and each other-task launcher is synchronized around a
 * check-then-set of its flag, so calls from both a service callback and onIgnitionOn run the body
 * only once. In TrackAir Pro mode the QMS launchers return at once.
 */
package com.ralravex.dashcam.device.executetask.distribution;

import com.rensabex.Gpio;
import com.mediatek.engineermode.io.EmGpio;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.AlarmStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.SoundPoolRing;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.IServiceConnected;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.qms.QmsBufferManager;
import com.ralravex.dashcam.device.executetask.qms.QmsConnectionManager;
import com.ralravex.dashcam.device.executetask.qms.QmsMessageDispatcher;
import com.ralravex.dashcam.device.executetask.qms.QmsSendManager;
import com.ralravex.dashcam.device.executetask.qms.task.QmsTaskControlManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirSendManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirSmsManager;
import com.ralravex.dashcam.device.executetask.trackair.ble.BleTask;
import com.ralravex.dashcam.device.executetask.trackair.rs232.RS232Task;
import com.ralravex.dashcam.device.executetask.trackair.task.TimedTaskManager;
import com.ralravex.dashcam.device.executetask.trackair.task.TrackAirTaskControlManager;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirAutoConnection;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.BaseTrackAirMessageDispatcher;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLossManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LockLocationManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CFGGnssLossTimeManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CornerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.DSTManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.DisManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.HourMeterCountManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IDLManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MileageManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.OutputManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PDSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PowerOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.ResetNetworkManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.SSRManager;
import com.ralravex.dashcam.device.executetask.utils.trackfile.TrackGpsManager;
import com.ralravex.dashcam.device.executetask.utils.trackfile.TrackSensorManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * @Description 描述：启动各功能模块
 */
public class TaskControlManager implements IgnitionManager.IgnitionListener {

    private static final String TAG = "TaskControlManager";
    /**
     * Set under the lock inside launchTrackAirOtherTasks; onIgnitionOn reads it without the lock
     * only as a quick skip, and the launcher's own check decides.
     */
    private volatile boolean mIsAllTrackAirLaunched = false;
    private volatile boolean mIsAllQmsServiceLaunched = false;
    private volatile boolean mIsOtherLaunched = false;
    /**
     * Turns true only after every init call in launchTrackAirMainTasks has returned.
     */
    private volatile boolean mIsMainTrackAirLaunched = false;

    /**
     * Created fresh with a count of two on each init, one count for each service's connected
     * callback.
     */
    private CountDownLatch mCountDownLatch;

    public static TaskControlManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    public void init() {

        // Registered first, so that onIgnitionOn can launch the ignition-dependent tasks that init
        // skips when ignition is off at boot.
        IgnitionManager.getInstance().addListener(this, 30, false);

        CommunicationManager instance = CommunicationManager.getInstance(Utils.getApp());

        // If a callback never fires, the count never reaches zero and the await below ends by
        // timeout.
        mCountDownLatch = new CountDownLatch(2);

        // 启动TrackAir消息分发
        IServiceConnected mTrackAirServiceConnected = () -> {
            // Main tasks run whatever the ignition state. Other tasks run only if ignition is on
            // now, and false marks this as a power-up launch that may try WFS.
            launchTrackAirMainTasks();
            if (IgnitionManager.getInstance().isIgnitionOn()) {
                launchTrackAirOtherTasks(false);
                // The timed task manager is initialised only on this path; onIgnitionOn does not
                // call it.
                TimedTaskManager.getInstance().init(true);
            }
            // Reached after the launches above return, and releases one of init's two waits.
            mCountDownLatch.countDown();
        };
        BaseTrackAirMessageDispatcher messageDispatcher = ProtocolControl.INSTANCE.CONFIG.getMessageDispatcher();
        // Picks the Pro or standard binding; both get the same dispatcher from the protocol config
        // and the same connected callback.
        if (ProtocolControl.INSTANCE.isTrackAirPro()) {
            instance.bindTrackAirProService(messageDispatcher, mTrackAirServiceConnected);
        } else {
            instance.bindTrackAirService(messageDispatcher, mTrackAirServiceConnected);
        }

        //启动QMS消息分发
        instance.bindQmsService(QmsMessageDispatcher.getInstance(), () -> {
            launchQmsMainTasks();
            if (IgnitionManager.getInstance().isIgnitionOn()) {
                launchQmsOtherTasks();
            }

            mCountDownLatch.countDown();
        });

        // Other tasks depend on neither service, so they start here directly when ignition is on;
        // otherwise onIgnitionOn starts them.
        if (IgnitionManager.getInstance().isIgnitionOn()) {
            launchOtherTasks();
        }
        try {
            // Blocks the calling thread until both callbacks have fired or ten seconds pass. The
            // boolean result is ignored, so after a timeout init returns while launches may still
            // be pending.
            mCountDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LoggerUtil.e("0903", TAG, "Launch error, " + LoggerUtil.getStackTraceString(e));
        }
    }

    /**
     * Launches each ignition-dependent group that has not started yet. TrackAir other tasks get
     * true here, so a launch from this path never tries WFS.
     */
    @Override
    public void onIgnitionOn() {
        if (!mIsAllTrackAirLaunched) {
            launchTrackAirOtherTasks(true);
        }
        if (!mIsAllQmsServiceLaunched) {
            launchQmsOtherTasks();
        }
        if (!mIsOtherLaunched) {
            launchOtherTasks();
        }
    }


    /**
     * A second call only logs, because the check and set of mIsOtherLaunched happen under the
     * instance lock.
     */
    private synchronized void launchOtherTasks() {
        if (mIsOtherLaunched)
            LoggerUtil.f("0903", TAG, "Other tasks already launched.");
        else {
            LoggerUtil.f("0903", TAG, "launch other tasks.");
            mIsOtherLaunched = true;

            // Called only so that the singleton is created.
            OutputManager.getInstance();
            //初始化夜视模式关闭
            Gpio.getSharedGpio().setNightMode(false);

            // Status 0 is the default and plays the boot-complete sound. Any other value skips the
            // sound and is reset to 0, so the next launch plays it.
            if (AlarmStateManager.getInstance().getDogTaskStatus() == 0) {
                SoundPoolRing.INSTANCE.boot_complete();
                LoggerUtil.i("0110", TAG, "AlarmStateManager DEFAULT.");
            } else {
                LoggerUtil.i("0110", TAG, "AlarmStateManager DOG TASK.");
                AlarmStateManager.getInstance().saveDogTaskStatus(0);
            }
            // EmGpio is initialised before the shared Gpio's initGPIO.
            EmGpio.gpioInit();
            Gpio.getSharedGpio().initGPIO();

            LoggerUtil.f("0903", TAG, "launch other tasks complete.");
        }

    }

    /**
     * 开机需要启动的任务
     */
    private void launchTrackAirMainTasks() {
        // Called only from the TrackAir connected callback and guarded by no flag, so each time
        // that callback fires, every init below runs again.
        LoggerUtil.f("0903", TAG, "Launch track air service.");

        //短信网络等相关
        TrackAirSmsManager.init();
        TrackAirSendManager.getInstance().init();
        TrackAirBufferManager.getInstance().init();

        TrackAirConnectionManager.getInstance().init();
        // The connection is started on a worker thread only after the send and buffer managers are
        // initialised.
        TrackAirConnectionManager.getInstance().startConnectInWorkerThread();

        TrackAirAutoConnection.INSTANCE.init();
        ResetNetworkManager.INSTANCE.init();

        DSTManager.INSTANCE.init();
        PowerOnOffManager.getInstance().init();
        IgnitionManager.getInstance().init();
        DisManager.INSTANCE.init();

        CornerManager.getInstance().init();

        MileageManager.init();

        LockLocationManager.getInstance().init();

        GNSSLossManager.getInstance().init();
        CFGGnssLossTimeManager.getInstance().init();

        LocationFailedManager.getInstance().init();

        IDLManager.getInstance().init();

        PDSManager.init();

        // The update status check is deferred by one second on an Rx timer instead of running
        // inline; the subscription is not kept.
        RxUtil.timer(1, TimeUnit.SECONDS).subscribe(aLong -> UpdateManager.checkUpdateStatus());

        BleTask.INSTANCE.runTask();

        RS232Task.INSTANCE.runTask();

        // Set last, so isMainTrackAirLaunched reports true only once all the calls above have
        // returned.
        mIsMainTrackAirLaunched = true;
        LoggerUtil.f("0903", TAG, "Launch track air service complete.");
    }

    public boolean isMainTrackAirLaunched() {
        return mIsMainTrackAirLaunched;
    }

    /**
     * isIgnFrom is true when called from onIgnitionOn and false when called from the service
     * callback.
     */
    private synchronized void launchTrackAirOtherTasks(boolean isIgnFrom) {
        if (mIsAllTrackAirLaunched) {
            LoggerUtil.f("0903", TAG, "Track air other tasks already launched.");
        } else {
            LoggerUtil.f("0903", TAG, "Launch track air other tasks.");
            mIsAllTrackAirLaunched = true;

            TrackGpsManager.getInstance().init();
            TrackSensorManager.getInstance().init();
            SSRManager.getInstance().init();
            HourMeterCountManager.init();

            // Cycle tasks start only after the GPS, sensor, SSR and hour-meter managers are
            // initialised.
            TrackAirTaskControlManager manager = TrackAirTaskControlManager.getInstance(Utils.getApp());
            manager.startCycleTask();

            //上电发送WFS
            if (!isIgnFrom && !McuTaskControlManager.getInstance().isTriggerIgnEvent()) {
                // Reached only on a power-up launch (isIgnFrom false) when the MCU has not flagged
                // an ignition event.
                LoggerUtil.f("0903", TAG, "tryWFS");
                manager.tryWFS(true);
            }

            LoggerUtil.f("0903", TAG, "Launch track air other tasks complete.");
        }
    }

    /**
     * Follows the same order as the TrackAir main path: send and buffer managers first, then a
     * connection on a worker thread. No flag guards it.
     */
    private void launchQmsMainTasks() {
        if (ProtocolControl.INSTANCE.isTrackAirPro())
            return;
        LoggerUtil.f("0903", TAG, "Launch qms main tasks.");
        QmsSendManager.getInstance().init();
        QmsBufferManager.getInstance().init();

        QmsConnectionManager.getInstance().init();
        QmsConnectionManager.getInstance().startConnectInWorkerThread();

        LoggerUtil.f("0903", TAG, "Launch qms main tasks complete.");
    }

    /**
     * In Pro mode it returns before touching the flag, so mIsAllQmsServiceLaunched stays false and
     * every onIgnitionOn calls this again, only to return immediately.
     */
    private synchronized void launchQmsOtherTasks() {
        if (ProtocolControl.INSTANCE.isTrackAirPro())
            return;
        if (mIsAllQmsServiceLaunched) {
            LoggerUtil.f("0903", TAG, "Qms other tasks already launched.");
        } else {
            LoggerUtil.f("0903", TAG, "Launch qms other tasks.");
            mIsAllQmsServiceLaunched = true;
            QmsTaskControlManager.startCycleTask();
            LoggerUtil.f("0903", TAG, "Launch qms other tasks complete.");
        }

    }

    /**
     * The single instance comes only from SingleHolder.
     */
    private TaskControlManager() {
    }

    /**
     * INSTANCE is created on the first getInstance call through class initialisation, which the
     * JVM runs once per class.
     */
    private static class SingleHolder {
        private static final TaskControlManager INSTANCE = new TaskControlManager();
    }
}
