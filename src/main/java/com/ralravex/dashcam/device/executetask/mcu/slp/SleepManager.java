/*
 * Decides, while ignition is off, whether the device runs timed ignition-off tasks or puts itself
 * into low-power sleep through MCU messages. SleepManager is a singleton that listens to ignition,
 * screen and configuration events and funnels them into handleTaskInIO, which starts or resumes
 * one HandleTaskThread and arms a 10 s watchdog. The thread cancels that watchdog each time it
 * gets past the pause wait in its loop. Each pass checks for low power, asks TimedTaskManager for
 * the next due tasks, and then either waits and runs them within a minute or closes resources and
 * sends a sleep command with a wakeup delay. Ignition on pauses the thread, and resumeThread wakes
 * it through the shared LOCK, while SLEEPING and SLEEPING_LOCK let other threads wait up to 5 s
 * for a sleep hand-off to finish.
 */
package com.ralravex.dashcam.device.executetask.mcu.slp;

import android.os.SystemClock;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.CrashUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.CloseResManager;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.dispatch.CrashReceiver;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.mcu.McuProtocolSender;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageRDY;
import com.ralravex.dashcam.device.executetask.mcu.task.HBDTask;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.CAN100Communication;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDOG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFFC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFRI;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTimedWhenIgnOffTask;
import com.ralravex.dashcam.device.executetask.trackair.task.CANReportTask;
import com.ralravex.dashcam.device.executetask.trackair.task.FRITask;
import com.ralravex.dashcam.device.executetask.trackair.task.TimedTaskManager;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_DOG;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_50;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateCfgManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.systemapi.ApUtil;
import com.ralravex.dashcam.device.systemapi.Screen;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SleepManager implements IgnitionManager.IgnitionListener {
    public static final String KEY_SLEEP_IS_NEED_REQUEST_LOCATION_WHEN_WAKEUP = "KEY_SLEEP_IS_NEED_REQUEST_LOCATION_WHEN_WAKEUP";
    /**
     * Reference duration for closeRes in ms. If closing finishes sooner, trySleep sleeps for the
     * rest of it; if closing runs longer, the excess is taken off the wakeup delay.
     */
    public static final long MIN_CLOSE_RES_TIME = 9500L;
    // 提前20s唤醒
    public static final long ADVANCE_STARTUP_TIME = 20000L;
    /**
     * Seven days in ms (604,800,000). It is used as the sleep length when no task is due, and
     * divided by 1000 to 604,800 s for the stop command.
     */
    public static final long MAX_SLEEP_INTERVAL = 7 * 24 * 60 * 60 * 1000L;
    /**
     * One minute in ms. Delays at or below it are waited out in the worker thread; longer ones
     * lead to sleep or to a one-minute recheck.
     */
    public static final long THRESHOLD_BETWEEN_SCHEDULE = 60 * 1000L;
    private static final String TAG = "SleepManager";
    private static final SleepManager INSTANCE = new SleepManager();
    /**
     * Static flag set from the RDY ack in init or by setATChange. trySleep consumes it, delaying
     * and rechecking instead of sleeping.
     */
    private static boolean mIsATChange = false;
    /**
     * Makes the first ignition report after start be ignored; the sleep callback also clears it.
     */
    private static boolean mIsFirstGetIgnStatus = true;
    /**
     * True from the moment trySleep hands off to SaveStateManager until the sleep callback,
     * notifySleep or waitSleeping resets it.
     */
    private final static AtomicBoolean SLEEPING = new AtomicBoolean(false);
    private final static Object SLEEPING_LOCK = new Object();
    /**
     * Watchdog timer shared by handleTaskInIO, which arms it, and the worker, which disposes and
     * clears it. It is static so the nested thread class can reach it.
     */
    private static volatile Disposable mCheckThreadAliveDisposable;
    /**
     * The current worker. newThreadAndStart replaces it, and the watchdog callback reads it
     * without holding the lock.
     */
    private volatile HandleTaskThread mThread;

    private SleepManager() {
    }

    public static SleepManager getInstance() {
        return INSTANCE;
    }

    /**
     * Set when the screen turns on. It lets the next onIgnitionChangedBeforeEventReport act once
     * and is then cleared.
     */
    private boolean mIsRerunRDY = false;
    private final ScreenOnOffManager.ScreenListener SCREEN_LISTENER = new ScreenOnOffManager.ScreenListener() {

        @Override
        public void onScreenOn() {
            mIsRerunRDY = true;
            McuTaskControlManager.getInstance().reRunRDY();
        }

        @Override
        public void onScreenOff() {
            // Releases any thread blocked in waitSleeping.
            notifySleep();
        }
    };

    /**
     * Must run before any event reaches this object. If ignition is already off, it loads the AT
     * change flag first so the first trySleep can honour it, then starts the worker.
     */
    public void init() {
        LoggerUtil.f("0903", TAG, "init");
        ScreenOnOffManager.getInstance().addListener(SCREEN_LISTENER, false);
        IgnitionManager.getInstance().addListener(this, -40, false);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // With ignition on no thread is started here; onIgnitionOff starts one later.
        if (IgnitionManager.getInstance().isIgnitionOn()) {
            LoggerUtil.f("0903", TAG, "Ign on, no sleep.");
            return;
        }
        mIsATChange = MessageRDY.Ack.isATChange();
        handleTaskInIO();
    }

    /**
     * Every configuration event below forwards here with null, and the event itself is never read.
     * It only makes the worker re-plan when ignition is off, resuming it if it was paused.
     */
    @Subscribe(priority = -40, threadMode = ThreadMode.BACKGROUND)
    public void onCFGEvent(MessageCFG.At event) {
        if (!IgnitionManager.getInstance().isIgnitionOn()) {
            handleTaskInIO();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ProfileManager event) {
        onCFGEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(RecordCfg_50 event) {
        onCFGEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageFRI.At event) {
        onCFGEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageFFC.At event) {
        onCFGEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_DOG event) {
        onCFGEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageDOG.At event) {
        onCFGEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(QmsDMS.At event) {
        onCFGEvent(null);
    }

    /**
     * Only acts on a change that follows a screen-on, and a change reported as a trigger event is
     * skipped. The flag is cleared either way, so one screen-on allows at most one call through.
     */
    @Override
    public void onIgnitionChangedBeforeEventReport(boolean isOn, boolean isTriggerEvent) {
        LoggerUtil.i("0903", TAG, "Ign changed, is on=" + isOn + ", isTriggerEvent=" + isTriggerEvent);
        // The first report only records the starting state; it neither pauses nor starts the
        // worker.
        if (mIsFirstGetIgnStatus) {
            mIsFirstGetIgnStatus = false;
            LoggerUtil.i("0903", TAG, "First get ign status");
            return;
        }
        if (mIsRerunRDY) {
            mIsRerunRDY = false;
            if (!isTriggerEvent) {
                if (isOn) {
                    onIgnitionOn();
                } else {
                    onIgnitionOff();
                }
            }
        }
    }

    /**
     * Pausing interrupts the worker, which ends any sleep or wait in handleTask or trySleep early.
     * The FRI fix flag is cleared before that.
     */
    @Override
    public void onIgnitionOn() {
        GNSSManager.setIsFixWhenIgnOffForFRI(false);
        if (mThread != null && !mThread.isPause()) {
            LoggerUtil.i("0903", TAG, "Stop processing tasks.");
            mThread.pause();
        } else {
            LoggerUtil.i("0903", TAG, "not need stop processing tasks.");
        }
    }

    @Override
    public void onIgnitionOff() {
        handleTaskInIO();
    }

    /**
     * Synchronized so two events cannot create two workers or arm two timers at once.
     */
    private synchronized void handleTaskInIO() {
        // Watchdog: if the worker has not reached the dispose step in run() within 10 s, this
        // timer kills it and starts a new thread. Each call disposes the previous timer before
        // replacing the reference, so only the latest timer stays armed.
        Disposable previousDisposable = mCheckThreadAliveDisposable;
        if (previousDisposable != null) {
            previousDisposable.dispose();
        }
        // Only a worker that reaches the dispose step in run cancels this timer. A worker blocked
        // in a long Thread.sleep inside handleTask or trySleep when this runs does not get there
        // in time, so it is destroyed and replaced after 10 s.
        mCheckThreadAliveDisposable = RxUtil.timer(10, TimeUnit.SECONDS).subscribe(aLong -> {
            HandleTaskThread thread = mThread;
            if (null != thread) {
                LoggerUtil.e("0903", TAG, "state=" + thread.getState() + ", " + Utils.getStackTrace(thread, thread.getStackTrace()) + ", interrupted=" + thread.isInterrupted() + ", alive=" + thread.isAlive() + ", priority=" + thread.getPriority() + ", daemon=" + thread.isDaemon());
                thread.forceDestroy();
            } else {
                LoggerUtil.e("0903", TAG, "HandleTaskThread is null");
            }
            newThreadAndStart();
        });
        // mThread is never set back to null in this class, so this branch runs only on the first
        // call. Later calls resume the existing thread.
        if (mThread == null) {
            LoggerUtil.i("0903", TAG, "Start processing tasks.");
            newThreadAndStart();
        } else {
            mThread.resumeThread();
        }
        LoggerUtil.i("0903", TAG, "handleTaskInIO");
    }

    /**
     * Callers stop any earlier thread with forceDestroy before calling this. The new thread runs
     * at maximum priority.
     */
    private void newThreadAndStart() {
        mThread = new HandleTaskThread();
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.start();
    }

    /**
     * Cuts short the wait before a due task so the worker re-plans at once. The interrupt ends
     * Thread.sleep in handleTask, which returns, and run loops to fetch the task list again.
     * Nothing happens while the worker is paused, ignition is on, or no task wait is in progress.
     */
    public synchronized void breakTask() {
        if (mThread != null && mThread.mIsWaitToRunTask && !mThread.isPauseOrIgnOn()) {
            LoggerUtil.i("0903", TAG, "breakTask");
            mThread.interrupt();//break wait, by will throw InterruptedException
            mThread.mIsWaitToRunTask = false;
        }
    }

    public static void setATChange(boolean isATChange) {
        mIsATChange = isATChange;
    }

    /**
     * Returns at once when not sleeping. Otherwise it blocks the caller for at most 5 s, then
     * clears SLEEPING whether notified or timed out; an interrupt leaves SLEEPING set.
     */
    public void waitSleeping() {
        if (SLEEPING.get()) {
            synchronized (SLEEPING_LOCK) {
                try {
                    LoggerUtil.f("0903", TAG, "Wait sleeping");
                    SLEEPING_LOCK.wait(5000L);
                    SLEEPING.set(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wakes all waitSleeping callers; it is called on screen off.
     */
    public void notifySleep() {
        synchronized (SLEEPING_LOCK) {
            LoggerUtil.f("0903", TAG, "Notify sleep");
            SLEEPING_LOCK.notifyAll();
        }
        SLEEPING.set(false);
    }

    /**
     * Listener registry whose onSendODP is fired by checkPowerLow just before a low-power
     * shutdown.
     */
    public static class SleepNotify extends BaseStateManager<SleepNotify.SleepListener> {

        private SleepNotify() {
        }

        public static SleepNotify getInstance() {
            return SingleHolder.INSTANCE;
        }

        @Override
        protected void onAddListener(SleepListener listener) {
        }

        public interface SleepListener {
            void onSendODP();
        }

        private static class SingleHolder {
            private static final SleepNotify INSTANCE = new SleepNotify();
        }
    }

    /**
     * Worker that loops until forceDestroy. It can be replaced by the watchdog, but LOCK is static
     * and shared by every instance.
     */
    private static class HandleTaskThread extends Thread {
        private static final String TAG = "HandleTaskThread";
        /**
         * Static, so a replaced thread and its successor share one pause monitor, and
         * resumeThread's notifyAll reaches both.
         */
        private static final Object LOCK = new Object();

        private volatile boolean mIsPause = false;
        /**
         * True only while handleTask sleeps before a due task; breakTask reads it to decide
         * whether to interrupt.
         */
        private volatile boolean mIsWaitToRunTask = false;
        private volatile boolean mIsRunning = true;

        /**
         * Interrupts even when called from the worker itself, as trySleep and checkPowerLow do.
         * The interrupt status is then set, so the next LOCK.wait in run throws at once and the
         * loop continues. The second wait then blocks until resumeThread.
         */
        private void pause() {
            synchronized (LOCK) {
                LoggerUtil.f("0903", TAG, "pause thread");
                mIsPause = true;
            }
            super.interrupt();
        }

        /**
         * Only clears the flag and wakes LOCK.wait; a worker inside Thread.sleep keeps sleeping.
         */
        private void resumeThread() {
            synchronized (LOCK) {
                LoggerUtil.f("0903", TAG, "resume thread");
                mIsPause = false;
                LOCK.notifyAll();
            }
        }

        /**
         * The loop ends after the current pass, and the interrupt shortens any wait or sleep so
         * that pass finishes soon.
         */
        private void forceDestroy() {
            mIsRunning = false;
            interrupt();
        }

        public boolean isPause() {
            return mIsPause;
        }

        /**
         * 暂停线程或者点火开启
         */
        private boolean isPauseOrIgnOn() {
            boolean isIgnitionOn = IgnitionManager.getInstance().isIgnitionOn();
            if (isIgnitionOn) {
                LoggerUtil.f("0903", TAG, "Ignition on, no sleep.");
            }
            return mIsPause || isIgnitionOn;
        }

        /**
         * 是否有正在运行的任务：UPC更新，cfg更新
         */
        private boolean isHaveTaskRunning() {
            if (UpdateCfgManager.isUpdating()) {
                LoggerUtil.f("0903", TAG, "UPC Updating, no sleep.");
                return true;
            }
            if (UpdateManager.isUpdating()) {
                LoggerUtil.f("0903", TAG, "Updating, no sleep.");
                return true;
            }

            return false;
        }

        /**
         * Each pass waits if paused or ignition is on, cancels the watchdog, then runs one
         * planning step. Any Throwable clears the FRI fix flag. Interruptions from pause,
         * breakTask or forceDestroy just start the next pass; other errors are logged and the loop
         * keeps going.
         */
        @Override
        public void run() {
            super.run();
            while (mIsRunning) {
                try {
                    if (isPauseOrIgnOn()) {
                        synchronized (LOCK) {
                            LoggerUtil.w("0903", TAG, "Handle task pause");
                            // After wake-up the pass goes straight on to the watchdog dispose and
                            // handleTask; pause and ignition are checked again inside trySleep and
                            // closeRes.
                            LOCK.wait();
                            LoggerUtil.w("0903", TAG, "Handle task resume");
                        }
                    }
                    // Reaching this point shows the thread is alive, so the 10 s timer from
                    // handleTaskInIO is cancelled.
                    Disposable disposable = mCheckThreadAliveDisposable;
                    if (disposable != null) {
                        LoggerUtil.w("0903", TAG, "Dispose check thread");
                        disposable.dispose();
                        mCheckThreadAliveDisposable = null;
                    }
                    handleTask();
                } catch (Throwable e) {
                    GNSSManager.setIsFixWhenIgnOffForFRI(false);
                    if (e instanceof InterruptedException) {
                        // 忽略中断异常
                        continue;
                    }
                    LoggerUtil.e("0903", TAG, "Handle task error, " + LoggerUtil.getStackTraceString(e));
                }
            }
            LoggerUtil.e("0903", TAG, "Stopped");
        }

        /**
         * One planning step. A task due within a minute is waited for and run here. A later task
         * goes to trySleep when sleeping is allowed, or costs a one-minute sleep when it is not.
         * Each return hands control back to run, which plans again.
         */
        private void handleTask() throws Throwable {
            LoggerUtil.i("0903", TAG, "handle task, Thread name=" + Thread.currentThread().getName());
            // 检查是否cfg中配置了的低电关机
            if (checkPowerLow()) {
                return;
            }

            // first is the delay in ms to the next tasks, as it is passed to Thread.sleep, and
            // second is the tasks due then. third is the schedule map that trySleep scans for a
            // later FRI, keyed on the same scale as first.
            Triple<Long, List<BaseTimedWhenIgnOffTask>, TreeMap<Long, List<BaseTimedWhenIgnOffTask>>> nv = TimedTaskManager.getInstance().getNextValidTaskList();
            if (nv == null) {
                LoggerUtil.f("0903", TAG, "No next task");
                trySleep(null, false, null);
                return;
            }
            List<BaseTimedWhenIgnOffTask> list = nv.second;
            Long time = nv.first;
            // A list holding FRI but with no time still reaches trySleep with isFRI true, and
            // trySleep then uses the seven-day interval.
            if (CollectionUtils.isEmpty(list) || time == null) {
                LoggerUtil.f("0903", TAG, "No next task, list is empty=" + CollectionUtils.isEmpty(list) + ", time=" + time);
                trySleep(null, !CollectionUtils.isEmpty(list) && list.contains(FRITask.getInstance()), nv.third);
                return;
            }

            // null from isCanSleep counts as allowed. Example: time 300000 with canSleep true goes
            // to trySleep; with canSleep false it falls through to the one-minute sleep below.
            Boolean canSleep = TimedTaskManager.getInstance().isCanSleep();
            if (time > THRESHOLD_BETWEEN_SCHEDULE && (canSleep == null || canSleep)) {
                trySleep(time, list.contains(FRITask.getInstance()), nv.third);
                return;
            }

            LoggerUtil.f("0903", TAG, "next task time=" + time);
            for (BaseTimedWhenIgnOffTask task : list) {
                LoggerUtil.f("0903", TAG, "task=" + task.getName());
            }

            boolean isNeedRequestLocation = list.contains(FRITask.getInstance());
            boolean isCollectLogOnIgnOff = list.contains(CANReportTask.getInstance());
            // Set by trySleep when it wakes early for a later FRI. It is reset below once used, so
            // it applies to a single wakeup.
            boolean isNeedRequestLocationNoFRI = DefMMKV.instance().get(KEY_SLEEP_IS_NEED_REQUEST_LOCATION_WHEN_WAKEUP, false);
            Disposable disposable = null;
            if (isNeedRequestLocation || isNeedRequestLocationNoFRI) {
                LoggerUtil.i("0903", TAG, "check if need request location");
                DefMMKV.instance().save(KEY_SLEEP_IS_NEED_REQUEST_LOCATION_WHEN_WAKEUP, false);
                Integer openOnDemandTime = getFriOpenOnDemand();
                long lastRealElapsedTime = GNSSManager.getLastLocationTime();
                // Time from the last fix to the moment the tasks will run. Example: last fix at
                // elapsed 1,000,000, now 1,010,000 and time 20,000 give 30,000. With FRI due and
                // 60 s on demand, 30,000 <= 60,000, so no new fix is requested.
                long waitMs = SystemClock.elapsedRealtime() + time - lastRealElapsedTime;
                // A new fix is skipped only when FRI is in the list, an open-on-demand time exists
                // and 0 < waitMs <= openOnDemandTime in ms. A wakeup flagged without FRI always
                // requests one.
                boolean isOverTime = !(isNeedRequestLocation && null != openOnDemandTime && waitMs > 0 && waitMs <= openOnDemandTime * 1000L);
                if (isOverTime) {
                    LoggerUtil.i("0903", TAG, "Request location");
                    // Runs on an IO thread so the planning thread can wait for the tasks in
                    // parallel. The fix flag is false during the request and afterwards true only
                    // if location is not reported lost.
                    disposable = RxUtil.runOnIo(unused -> {
                        GNSSManager.setIsFixWhenIgnOffForFRI(false);
                        GNSSManager.forceRequestSingleUpdate();
                        GNSSManager.setIsFixWhenIgnOffForFRI(!LocationFailedManager.getInstance().isLoss());
                    });
                    isNeedRequestLocation = true;
                } else {
                    LoggerUtil.i("0903", TAG, "don't need request location");
                    GNSSManager.setIsFixWhenIgnOffForFRI(true);
                    // The flag set true here stays true after the tasks run, because the consumer
                    // clears it only when a request was made.
                    isNeedRequestLocation = false;
                }
            }

            // Started before the wait so the CAN data fetch can run during it.
            if (isCollectLogOnIgnOff) {
                RxUtil.runOnIo(o -> {
                    CAN100Communication.Command.getData();
                });
            }

            Disposable finalDisposable = disposable;
            boolean finalIsNeedRequestLocation = isNeedRequestLocation;
            // Runs after the wait. It triggers each due task, stops a location request still in
            // flight, and clears the fix flag set for it.
            Consumer<Long> task = aLong -> {
                LoggerUtil.f("0903", TAG, "run task, check next");
                for (BaseTimedWhenIgnOffTask task1 : list) {
                    task1.triggerResp();
                }
                if (finalDisposable != null) {
                    finalDisposable.dispose();
                }
                if (finalIsNeedRequestLocation) {
                    GNSSManager.setIsFixWhenIgnOffForFRI(false);
                }
            };
            // A delay of 0 skips the wait and runs the tasks at once.
            if (time != 0) {
                mIsWaitToRunTask = true;
                try {
                    // Only reachable when isCanSleep returned false, since longer delays otherwise
                    // went to trySleep above.
                    if (time > THRESHOLD_BETWEEN_SCHEDULE) {
                        //如果到下个任务执行的时间超过一分钟，那么每过一分钟重新检查task的状态
                        Thread.sleep(THRESHOLD_BETWEEN_SCHEDULE);
                        mIsWaitToRunTask = false;
                        return;
                    }
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                mIsWaitToRunTask = false;
            }
            task.accept(time);
        }

        /**
         * 尝试休眠
         *
         * @param nextTime 下一次任务执行的时间
         * @param isFRI    下一个任务是否包含FRI
         */
        private void trySleep(Long nextTime, boolean isFRI, TreeMap<Long, List<BaseTimedWhenIgnOffTask>> map) throws Exception {
            // Each early return sends control back to run for a new pass; only the final
            // SaveStateManager callback sends the sleep command.
            Long time = nextTime;

            if (time == null) {
                Boolean canSleep = TimedTaskManager.getInstance().isCanSleep();
                // null and true both give a seven-day sleep. false pauses the worker until
                // resumeThread, for example on the next configuration event with ignition off.
                if (canSleep == null) {
                    time = MAX_SLEEP_INTERVAL;
                    LoggerUtil.f("0903", TAG, "Goto sleep, no time limit.");
                } else if (!canSleep) {
                    LoggerUtil.f("0903", TAG, "There are currently no tasks to perform. Not sleep.");
                    // pause 正在执行的handle task thread
                    pause();
                    return;
                } else {
                    time = MAX_SLEEP_INTERVAL;
                    LoggerUtil.f("0903", TAG, "Next wakeup time=" + time);
                }
            } else {
                LoggerUtil.f("0903", TAG, "Goto sleep, next wakeup time=" + nextTime);
            }

            if (checkPowerLow()) {
                return;
            }

            // Waits 5 s and returns so the next pass plans with the changed AT settings instead of
            // sleeping at once.
            if (SleepManager.mIsATChange) {
                LoggerUtil.i("0903", TAG, "AT Changed");
                SleepManager.mIsATChange = false;
                Thread.sleep(5000L);
                return;
            }
            // May block up to 13 s plus 1 s. null means the resources did not all close in time,
            // and a new pass starts.
            Long closeResTime = closeRes();
            if (closeResTime == null) {
                return;
            }
            // 此处需要再判断一遍，若走到这里部分资源已经被关闭了
            if (isPauseOrIgnOn()) {
                LoggerUtil.f("0903", TAG, "Interrupted, not sleep.");
                return;
            }
            if (isHaveTaskRunning()) return;
            // Delay left after the closing time is spent. Example: time 120000 and closeResTime
            // 15000 give 105000, above the threshold, so sleeping goes on; time 70000 and 15000
            // give 55000 and a recheck.
            long waitTime = time - closeResTime;
            if (waitTime <= THRESHOLD_BETWEEN_SCHEDULE) {
                LoggerUtil.f("0903", TAG, "Next wakeup time=" + waitTime + ", recheck task.");
                return;
            }

            boolean isModifyTime = false;

            // With FRI among the next tasks, the wakeup comes earlier by the full open-on-demand
            // time. Example: time 3,600,000 with 60 s gives 3,540,000. isModifyTime then skips the
            // closing-time adjustment below.
            if (isFRI) {
                Integer onDemandTime = getFriOpenOnDemand();
                if (onDemandTime != null) {
                    isModifyTime = true;
                    time -= onDemandTime * 1000;
                    LoggerUtil.f("0903", TAG, "Is FRI task, openOnDemandTime=" + onDemandTime + "s");
                }
            } else {
                Long friTime;
                Integer onDemandTime;
                // Runs only when the next tasks have no FRI. A later FRI slot may still move the
                // wakeup and set the MMKV flag that handleTask reads after wakeup.
                if (map != null && !map.isEmpty()) {
                    for (Map.Entry<Long, List<BaseTimedWhenIgnOffTask>> entry : map.entrySet()) {
                        List<BaseTimedWhenIgnOffTask> tasks = entry.getValue();
                        if ((friTime = entry.getKey()) != null &&
                                !CollectionUtils.isEmpty(tasks) &&
                                tasks.contains(FRITask.getInstance())) {
                            // friTime becomes the gap between this FRI slot and the planned
                            // wakeup. If the gap is shorter than the open-on-demand time in ms,
                            // the wakeup moves earlier by the shortfall. Example: time 600000, FRI
                            // key 620000, 30 s on demand: gap 20000 < 30000, so time becomes
                            // 590000. Every matching entry may subtract again.
                            friTime = friTime - time;
                            if ((onDemandTime = getFriOpenOnDemand()) != null) {
                                onDemandTime = onDemandTime * 1000;
                                if (friTime < onDemandTime) {
                                    LoggerUtil.f("0903", TAG, "Next task is FRI, need to wake up in advance.");
                                    DefMMKV.instance().save(KEY_SLEEP_IS_NEED_REQUEST_LOCATION_WHEN_WAKEUP, true);
                                    time -= (onDemandTime - friTime);
                                }
                            }
                        }
                    }
                }
            }

            // 动态修改 time 让任务执行的精准一些
            if (!isModifyTime) {
                // Example: closeResTime 4000 sleeps 5500 ms more; closeResTime 12000 takes 2500
                // off time; exactly 9500 changes nothing.
                if (closeResTime < MIN_CLOSE_RES_TIME) {
                    Thread.sleep(MIN_CLOSE_RES_TIME - closeResTime);
                } else if (closeResTime > MIN_CLOSE_RES_TIME) {
                    time -= (closeResTime - MIN_CLOSE_RES_TIME);
                }
            }

            // 提前20s唤醒
            long wakeupTime = time - ADVANCE_STARTUP_TIME;
            // Example: time 3,540,000 gives a wakeup of 3,520,000 ms. A result of 3 or less means
            // the wakeup is due now, so the thread sleeps 1 s and re-plans.
            if (wakeupTime <= 3) {
                LoggerUtil.f("0903", TAG, "Next wakeup time=" + waitTime + ", too short, recheck task.");
                Thread.sleep(1000);
                return;
            }

            // Checked again because updates and AT changes may have started during the waits
            // above.
            if (isHaveTaskRunning()) return;
            if (SleepManager.mIsATChange) {
                LoggerUtil.i("0903", TAG, "AT Changed, sleep 3s");
                SleepManager.mIsATChange = false;
                Thread.sleep(3000L);
                return;
            }

            // Set before the hand-off so waitSleeping callers block until the callback clears it
            // or notifySleep wakes them. If the callback returns early, the flag stays true.
            SLEEPING.set(true);
            LoggerUtil.f("0903", TAG, "notifyListener");
            // The callback re-checks pause, ignition and updates, because state may have changed
            // while save listeners ran; the listener argument is not used.
            SaveStateManager.getInstance().notifyListener(listener -> {
                if (isPauseOrIgnOn()) {
                    LoggerUtil.f("0903", TAG, "Interrupted, not sleep.");
                    return;
                }
                if (isHaveTaskRunning()) return;
                // The access point and Wi-Fi are turned off only when no client is connected.
                if (ApUtil.getApNumClients() <= 0) {
                    ApUtil.closeAp(Utils.getApp());
                    NetworkUtils.setWifiEnabled(false);
                }
                CrashReceiver.resetCrashStatus();
                CrashUtils.sIsForSleepExit = true;
                LoggerUtil.f("0903", TAG, "It's time to sleep, wakeup in " + wakeupTime + "ms");
                McuMessageFactory.getIOCMessage().send((byte) 0x00);
                // The wakeup delay goes to the MCU in whole seconds, truncated. Example: 3,520,500
                // ms becomes 3520.
                McuMessageFactory.getSLPMessage().sendForResultByType(wakeupTime / 1000);
                // Pauses this worker, so its loop waits on LOCK until resumeThread.
                pause();
                HBDTask.getInstance().stop();
                McuProtocolSender.getInstance().reset();
                mIsFirstGetIgnStatus = false;
                SLEEPING.set(false);
            }, SaveStateManager.NotifyType.APP_SLEEP, true);
        }

        /**
         * Returns true after starting a shutdown, which makes handleTask or trySleep stop
         * planning. Order: report ODP, tell SleepNotify listeners, call RebootManager, let save
         * listeners run while the stop command goes to the MCU, pause the worker, then shut down.
         */
        private boolean checkPowerLow() {
            IProtocolConfig.ODP v = ProtocolControl.get(IProtocolConfig.ODP.class);
            if (v.isEnable() && v.isPowerLow()) {
                LoggerUtil.f("0903", TAG, "Power low, shutdown.");
                ProtocolControl.INSTANCE.REPORT.sendODP();
                SleepNotify.getInstance().forEach(SleepNotify.SleepListener::onSendODP);
                RebootManager.resetDog();
                RebootManager.setKeyEventCodeForPfa(2);
                SaveStateManager.getInstance().notifyListener(listener -> {
                    sendStop();
                }, SaveStateManager.NotifyType.SHUTDOWN, true);
                pause();
                Screen.shutdown(Utils.getApp());
                return true;
            }
            return false;
        }

        /**
         * Converts the FRI interval from ms to whole seconds for getOpenOnDemandTime. Callers
         * treat the result as seconds and multiply it by 1000. Returns null when FRI has no
         * interval.
         */
        private Integer getFriOpenOnDemand() {
            Long interval = FRITask.getInstance().getInterval();
            if (interval != null) {
                return FRITask.getInstance().getOpenOnDemandTime((int) (interval / 1000));
            }
            return null;
        }

        private void sendStop() {
            // Threshold 0 is sent unless both ODP and virtual ignition checking are enabled.
            int threshold = 0;
            boolean powerLowEnable = ProtocolControl.get(IProtocolConfig.ODP.class).isEnable();
            boolean checkByVirtual = ProtocolControl.get(IProtocolConfig.VMS.class).isIgnitionCheckByVirtual();
            if (powerLowEnable && checkByVirtual) {
                // 虚拟点火检测时，阈值设为ODP阈值电压+1000
                threshold = ProtocolControl.get(IProtocolConfig.ODP.class).getThresholdVoltage() + 1000;
            }
            // The stop duration is seven days in seconds, 604,800.
            McuMessageFactory.getSTPMessage().send(MAX_SLEEP_INTERVAL / 1000, threshold);
        }

        /**
         * 关闭资源
         *
         * @return 本次关闭资源耗时，{@code 0} 执行中断，{@code null} 超时
         */
        private Long closeRes() throws Exception {
            // The elapsed time covers the closing and the fixed 1 s settle sleep. Example:
            // listeners finish in 3200 ms, so about 4200 is returned.
            long startTime = System.currentTimeMillis();
            if (isPauseOrIgnOn()) {
                LoggerUtil.e("0903", TAG, "Close res interrupted.");
                return 0L;
            }
            // One count per registered close listener; with zero listeners await returns at once.
            CountDownLatch countDownLatch = new CountDownLatch(CloseResManager.getInstance().getListenerSize());
            Disposable disposable = RxUtil.runOnIo(o -> CloseResManager.getInstance().close(countDownLatch));
            // On timeout the IO job is disposed, and null makes trySleep start over.
            if (!countDownLatch.await(13, TimeUnit.SECONDS)) {
                LoggerUtil.f("0903", TAG, "Close res timeout.");
                disposable.dispose();
                return null;
            }
            TimeUnit.SECONDS.sleep(1);
            long waitTime = System.currentTimeMillis() - startTime;
            LoggerUtil.e("0903", TAG, "It took " + waitTime + "ms to close the resource.");
            return waitTime;
        }
    }
}
