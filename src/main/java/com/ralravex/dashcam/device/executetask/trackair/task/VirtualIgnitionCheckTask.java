/*
 * Decides virtual ignition on or off from motion state while real ignition is not on, and reports
 * each confirmed change. Two entry points feed startVirtualCheck: notify, which receives each
 * ignition status, and a motion listener that the private constructor of the lazily created
 * singleton registers once. Based on mLastIgnStatus, startVirtualCheck arms either the on-timer or
 * the off-timer, and each check path cancels the other timer. When a timer fires it samples motion
 * again, and confirmVirtualStatus records the new status and passes it to McuTaskControlManager
 * and the MCU VGN message.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Virtual ignition check (VGN/VGF) debounce logic.
 *
 * Ignition status 3 means virtual ignition on (VGN), 2 means virtual ignition off (VGF).
 * While ignition is off, continuous motion for the configured on-duration confirms VGN.
 * While in VGN, standing still (and GNSS speed below 1.67) for the configured
 * off-duration confirms VGF. Motion during the off window cancels it.
 */
public class VirtualIgnitionCheckTask {
    private static final String TAG = "VirtualIgnitionCheckTask";

    // 0 = off, 1 = on, 2 = virtual off, 3 = virtual on
    private int mLastIgnStatus = 0;
    /**
     * True from arming the on-timer until it confirms or is cleared; volatile because timer
     * callbacks as well as callers read and write it.
     */
    private volatile boolean mIsCheckVGNGSensorDebounce = false;
    /**
     * Elapsed-realtime start of the open on-window, or -1 when none is open.
     */
    private long mCheckVGNGSensorDebounceStartTime = -1;
    private Disposable mCheckVGNGSensorDebounceDisposable = null;
    /**
     * Default on-window in seconds; it is replaced by the configured on-duration each time a
     * window opens.
     */
    private static int VGN_CHECK_DEBOUNCE_TIME = 60; //s
    private volatile boolean mIsCheckVGFSensorDebounce = false;
    private Disposable mCheckVGFSensorDebounceDisposable = null;
    /**
     * Default off-window of 5 * 60 = 300 seconds, likewise replaced from config on each start.
     */
    private static int VGF_CHECK_DEBOUNCE_TIME = 5 * 60; //s

    private static class SingleHolder {
        private static final VirtualIgnitionCheckTask INSTANCE = new VirtualIgnitionCheckTask();
    }

    public static VirtualIgnitionCheckTask getInstance() {
        return SingleHolder.INSTANCE;
    }

    private VirtualIgnitionCheckTask() {
        MotionStateManager.getInstance().addListener((MotionStateManager.MotionStateListener) motionStatus -> {
            // Motion events are ignored unless virtual ignition checking is enabled in the VMS
            // config; notify has no such check.
            if (!ProtocolControl.get(IProtocolConfig.VMS.class).isIgnitionCheckByVirtual()) {
                return;
            }
            // "12" and "22" are the moving motion states
            boolean isMoving = ("12".equals(motionStatus)
                    || "22".equals(motionStatus));
            boolean isLastIGN = (mLastIgnStatus == 1 || mLastIgnStatus == 3);
            debugLog("MotionStateListener  motionStatus = " + motionStatus
                    + ", isMoving = " + isMoving
                    + ", isLastIGN = " + isLastIGN);

            // A check starts only when motion disagrees with the last ignition state, and when
            // they agree both timers are cancelled. Example: with last status 0, motion "12" opens
            // the on-window, and a later stationary event with the status still 0 clears it. With
            // real ignition on (1) and no motion, startVirtualCheck runs but has no branch for 1.
            if ((isLastIGN && !isMoving) || (!isLastIGN && isMoving)) {
                startVirtualCheck();
            } else {
                clearVGFSensorDebounce();
                clearVGNSensorDebounce();
            }
        });
    }

    public void notify(int ignStatus) {
        debugLog("--notify-- ignStatus = " + ignStatus);
        // Stored before branching, so startVirtualCheck and later motion events use the new value.
        mLastIgnStatus = ignStatus;

        // Real ignition on cancels both windows; 0, 2, 3 or any other value goes to
        // startVirtualCheck, which ignores values it has no branch for.
        if (ignStatus == 1) {
            noNeedVirtualCheck();
        } else {
            startVirtualCheck();
        }
    }

    /**
     * Synchronized, so concurrent notify and motion callbacks take this decision one at a time.
     */
    private synchronized void startVirtualCheck() {
        debugLog("startVirtualCheck mLastIgnStatus = " + mLastIgnStatus);
        if (mLastIgnStatus == 0
                || mLastIgnStatus == 2) {
            checkVirtualIgnitionOn();
        } else if (mLastIgnStatus == 3) {
            checkVirtualIgnitionOff();
        }
    }

    private void noNeedVirtualCheck() {
        clearVGFSensorDebounce();
        clearVGNSensorDebounce();
    }

    private void checkVirtualIgnitionOn() {
        clearVGFSensorDebounce();
        boolean isMoving = MotionStateManager.getInstance().isMoving();
        debugLog("1--checkVirtualIgnitionOn--isMoving = " + isMoving
                + ", mIsCheckVGNGSensorDebounce = " + mIsCheckVGNGSensorDebounce);

        // A pending on-window is cancelled if motion has stopped and left running while still
        // moving; with no window open, a new one opens only while moving.
        if (mIsCheckVGNGSensorDebounce) {
            if (!isMoving) {
                clearVGNSensorDebounce();
            }
        } else {
            debugLog("2--checkVirtualIgnitionOn--isMoving = " + isMoving
                    + ", mIsCheckVGNGSensorDebounce = " + mIsCheckVGNGSensorDebounce);
            if (isMoving) {
                checkVGNGSensorDebounce();
            }
        }
    }

    private void checkVGNGSensorDebounce() {
        mIsCheckVGNGSensorDebounce = true;
        mCheckVGNGSensorDebounceStartTime = SystemClock.elapsedRealtime();
        VGN_CHECK_DEBOUNCE_TIME = ProtocolControl.get(IProtocolConfig.VMS.class).getDetectVirtualIgnitionOnDuration();
        // When the on-window ends, motion is sampled once more, and only a device still moving
        // confirms virtual on and resets the window state.
        mCheckVGNGSensorDebounceDisposable = RxUtil.timer(VGN_CHECK_DEBOUNCE_TIME, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.trampoline()).subscribe(aLong -> {
                    boolean isMoving = MotionStateManager.getInstance().isMoving();
                    if (isMoving) {
                        debugLog("4--checkVGNGSensorDebounce--confirmVirtualStatus true");
                        confirmVirtualStatus(true);
                        mCheckVGNGSensorDebounceStartTime = -1;
                        mIsCheckVGNGSensorDebounce = false;
                    }
                });
    }

    private void clearVGNSensorDebounce() {
        debugLog("3--clearVGNGSensorDebounce--");
        if (mCheckVGNGSensorDebounceDisposable != null) {
            mCheckVGNGSensorDebounceDisposable.dispose();
            mCheckVGNGSensorDebounceDisposable = null;
        }
        mCheckVGNGSensorDebounceStartTime = -1;
        mIsCheckVGNGSensorDebounce = false;
    }

    private void checkVirtualIgnitionOff() {
        debugLog("61--checkVirtualIgnitionOff-- mIsCheckVGFSensorDebounce = " + mIsCheckVGFSensorDebounce);
        clearVGNSensorDebounce();

        // The off-window is armed only if none is pending, so repeated stationary events do not
        // restart the countdown; a pending window is cancelled if motion is seen.
        if (!mIsCheckVGFSensorDebounce) {
            checkVGFGSensorDebounce();
        } else {
            boolean isMoving = MotionStateManager.getInstance().isMoving();
            if (isMoving) {
                clearVGFSensorDebounce();
            }
        }
    }

    private void checkVGFGSensorDebounce() {
        mIsCheckVGFSensorDebounce = true;
        VGF_CHECK_DEBOUNCE_TIME = ProtocolControl.get(IProtocolConfig.VMS.class).getDetectVirtualIgnitionOffDuration();
        mCheckVGFSensorDebounceDisposable = RxUtil.timer(VGF_CHECK_DEBOUNCE_TIME, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.trampoline()).subscribe(aLong -> {
                    // At expiry, virtual off is confirmed only when there is no GNSS fix or its
                    // speed is below 1.67, and the motion manager reports no movement. The flag
                    // clears either way, so the next stationary event can open a new window.
                    GNSSLocation gnssLocation = GNSSManager.getLastLocation();
                    if ((gnssLocation == null || gnssLocation.getSpeed() < 1.67)
                            && !MotionStateManager.getInstance().isMoving()) {
                        debugLog("62--checkVGFGSensorDebounce--confirmVirtualStatus");
                        confirmVirtualStatus(false);
                    }
                    mIsCheckVGFSensorDebounce = false;
                });
    }

    private void clearVGFSensorDebounce() {
        debugLog("63--clearVGFSensorDebounce--");
        if (mCheckVGFSensorDebounceDisposable != null) {
            mCheckVGFSensorDebounceDisposable.dispose();
            mCheckVGFSensorDebounceDisposable = null;
        }
        mIsCheckVGFSensorDebounce = false;
    }

    /**
     * mLastIgnStatus is updated before the MCU side is told, so motion events arriving afterwards
     * compare against the new state; the same 3 or 2 goes to onIgnChanged and out as the VGN
     * message byte.
     */
    private void confirmVirtualStatus(boolean isVirtualIgnitionOn) {
        if (isVirtualIgnitionOn)  {
            mLastIgnStatus = 3;
            McuTaskControlManager.getInstance().onIgnChanged(3);
            McuMessageFactory.getVGNMessage().send(Byte.valueOf((byte) 3));
        } else {
            mLastIgnStatus = 2;
            McuTaskControlManager.getInstance().onIgnChanged(2);
            McuMessageFactory.getVGNMessage().send(Byte.valueOf((byte) 2));
        }
    }

    private void debugLog(String msg) {
        LoggerUtil.d("06",
                TAG, msg);
    }
}
