/*
 * Coordinates saving state before a reboot, shutdown, crash or similar event. notifyListener runs
 * every registered SaveStateListener, records the reason in the default MMKV store, commits all
 * MMKV stores and runs the shell sync command, then pauses for two seconds; by default this work
 * runs on an RxJava io thread. If the work has not finished within 20 seconds, the device is
 * rebooted. The class also keeps a calibration time that isLastStateBoot subtracts from uptime to
 * decide whether the device booted recently.
 */
package com.ralravex.dashcam.device.common.data;

import android.os.SystemClock;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ShellUtils;
import com.ralravex.dashcam.common.utils.SlowLogControl;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.systemapi.Screen;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

public final class SaveStateManager extends BaseStateManager<SaveStateManager.SaveStateListener> {
    private static final String KEY_LAST_SAVE_STATE_REASON = "KEY_LAST_SAVE_STATE_REASON";
    private static final String TAG = "SaveState";
    private static final String TIME_OUT_RESULT = "TIME_OUT_RESULT";
    /**
     * Milliseconds subtracted from elapsedRealtime in isLastStateBoot.
     */
    private long mCalibrateSpentTime;

    static {
        // Runs at class load, before INSTANCE is built, and logs the reason persisted by the
        // previous run, or UNKNOWN (-1) when none was saved.
        LoggerUtil.i("F0", TAG, "Last type=" + DefMMKV.instance().getInt(KEY_LAST_SAVE_STATE_REASON, NotifyType.UNKNOWN));
    }

    private static final SaveStateManager INSTANCE = new SaveStateManager();

    @Retention(RetentionPolicy.SOURCE)
    public @interface NotifyType {
        byte REBOOT = 0;
        byte SHUTDOWN = 1;
        byte APP_CRASH = 2;
        byte APP_SLEEP = 3;
        byte POF = 4;
        byte UPGRADE_APK = 5;
        byte CAMERA_RECOVER = 6;
        byte UPGRADE_SYSTEM = 7;
        byte UNKNOWN = -1;
    }

    public interface SaveStateListener {
        /**
         * Notify the Saver to save the data.
         * @param type The type of notification(refer to {@link NotifyType})
         */
        void onSaveState(@NotifyType byte type);
    }

    /**
     * Reason from the latest save in this process. It starts as UNKNOWN and is not updated for
     * POF, whereas the persisted key is updated for every type.
     */
    private byte mLastSaveStateReason = NotifyType.UNKNOWN;

    private SaveStateManager() {
        super();
    }

    public static SaveStateManager getInstance() {
        return INSTANCE;
    }

    public void setCalibrateSpentTime(long calibrateSpentTime) {
        LoggerUtil.i("F0", TAG, "time spent=" + calibrateSpentTime);
        mCalibrateSpentTime = calibrateSpentTime;
    }

    public long getCalibrateSpentTime() {
        return mCalibrateSpentTime;
    }

    @Override
    protected void onAddListener(SaveStateListener listener) {

    }

    /**
     * Notify the save state
     * @param callback  Asynchronous saving callback function
     * @param type      The type of notification(refer to {@link NotifyType})
     */
    public void notifyListener(Consumer<Void> callback, @NotifyType byte type) {
        // Runs the save work on the io scheduler.
        notifyListener(callback, type, false);
    }

    /**
     * Notify the save state
     * @param callback  Asynchronous saving callback function
     * @param type      The type of notification(refer to {@link NotifyType})
     * @param runOnCurrentThread    Whether it needs to be executed on the current thread
     */
    public void notifyListener(Consumer<Void> callback, @NotifyType byte type, boolean runOnCurrentThread) {
        // A single-item source; observeOn moves the save work to an io thread, and without it the
        // map runs inside this call.
        Observable<String> observable = Observable.just("");
        if (!runOnCurrentThread) {
            observable = observable.observeOn(Schedulers.io());
        }
        observable.map(s -> {
            long start = SystemClock.elapsedRealtime();
            LoggerUtil.i("F0", TAG, "start, type=" + type + ", thread=" + Thread.currentThread().getName()
                    + ", sync=" + runOnCurrentThread);
            // The class-level lock makes overlapping notifyListener calls run their listener and
            // commit passes one at a time.
            synchronized (SaveStateManager.class) {
                forEach(v -> {
                    LoggerUtil.i("F0", TAG, "listener=" + v);
                    // A Throwable from one listener is logged inside the lambda, so the remaining
                    // listeners still run.
                    try {
                        v.onSaveState(type);
                    } catch (Throwable e) {
                        LoggerUtil.e("F0", TAG, "Save error." + LoggerUtil.getStackTraceString(e));
                    }
                });

                if (type != NotifyType.POF) {
                    mLastSaveStateReason = type;
                }
                // Persisted for every type, POF included, so the static block can log it on the
                // next start.
                DefMMKV.instance().saveInt(KEY_LAST_SAVE_STATE_REASON, type);

                // MMKV data is committed to its files before the filesystem sync so that sync
                // flushes the committed data.
                LoggerUtil.i("F0", TAG, "commit=" + MMKVManager.commitAll());
                sync();
            }

            LoggerUtil.i("F0", TAG, "end, time=" + (SystemClock.elapsedRealtime() - start));
            try {
                // This pause counts toward the 20-second timeout, leaving about 18 seconds for the
                // listeners and the commit.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // Ignored
            }
            return "";
        }).timeout(20, TimeUnit.SECONDS, Observable.just(TIME_OUT_RESULT)).subscribe(s -> {
            // On timeout the code syncs and requests a reboot, then still goes on to the callback
            // branch.
            if (TIME_OUT_RESULT.equals(s)) {
                LoggerUtil.i("F0", TAG, "!!! SaveStateManager TIME OUT, need reboot device !!!");
                sync();
                Screen.reboot(Utils.getApp(), TIME_OUT_RESULT);
            }
            if (callback != null) {
                LoggerUtil.i("F0", TAG, "Save state completed.");
                callback.accept(null);
                // With the interrupt flag set, sleep throws at once and clears the flag, so the
                // following sync command starts on a thread that is not interrupted.
                if (Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

                sync();
                LoggerUtil.i("F0", TAG, "sync completed.");
            }
        }, throwable -> {
            // Receives failures outside the per-listener catch, including exceptions thrown by the
            // callback in the subscriber.
            LoggerUtil.e("F0", TAG, "Save state error." + LoggerUtil.getStackTraceString(throwable));
        });
    }

    /**
     * Runs the shell sync command, which flushes filesystem buffers to storage.
     */
    public void sync() {
        ShellUtils.execCmd("sync", false);
    }

    /**
     * Returns the in-memory byte reason widened to int; it stays -1 until a non-POF save runs in
     * this process.
     */
    public int getRealTimeLastSaveStateReason() {
        return mLastSaveStateReason;
    }

    /**
     * Use {@link SystemClock#elapsedRealtime()}
     */
    public boolean isLastStateBoot() {
        long uptime = SystemClock.elapsedRealtime();
        // The uptime is logged only when SlowLogControl.isLog allows it for this object's hash.
        if (SlowLogControl.isLog(hashCode())) {
            LoggerUtil.i("F0", TAG, "uptime=" + uptime);
        }
        // True within 100 seconds of the calibrated boot time; for example, an uptime of 130000 ms
        // minus a calibration of 40000 ms gives 90000, which is below 100000, so the result is
        // true.
        return  (uptime - mCalibrateSpentTime) < 100 * 1000;
    }
}
