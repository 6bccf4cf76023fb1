/*
 * Tracks whether the vehicle is idling and reports idling start (IDN) and end (IDF) through the
 * protocol report channel. A rest motion status ("21") starts a timer that sends IDN after the
 * configured idling minutes. While idling, a motion status ("22") starts a timer that sends IDF.
 * Ignition off, the feature being disabled, or moving farther than the debounce distance also end
 * idling. The idling flag and entry time are kept in DefMMKV so they survive a restart, and a
 * virtual ignition status makes every reporting path return early.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.TimestampManager;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageIDL;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_IDLE;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_54;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.BaseDistanceManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IDLManager implements IgnitionManager.IgnitionListener, BaseDistanceManager.DistanceListener, MotionStateManager.MotionStateListener {
    private static final String TAG = "IDLManager";

    /**
     * Restored from KEY_IDL_STATUS in the constructor, so a restart resumes the idling state. It
     * is cleared inside a synchronized block in sendIDF but set without a lock in sendIDN.
     */
    private boolean mIsIdling;       // current idling status

    /**
     * Written by TimestampManager when IDN is sent, read by getIdlingDuration, and removed after
     * IDF is reported.
     */
    private final static String KEY_IDL_ENTER_IDLING_TIME = "KEY_IDL_ENTER_IDLING_TIME";  // 进入idling状态的时间点
    private final static String KEY_IDL_STATUS = "KEY_IDL_STATUS";   // idling 状态

    private Disposable mIdlingDisposable;     // idling timer
    private Disposable mMovementDisposable;   // movement timer
    private Disposable mIntervalDisposable;   // IDL interval timer

    /**
     * Fetched once for TAG so that every setExact and cancel call targets the same pending
     * ignition-off alarm.
     */
    private final int requestCodeForIgnOff;   // for the ignition off timer

    private IDLManager() {
        mIsIdling = DefMMKV.instance().get(KEY_IDL_STATUS, false);

        requestCodeForIgnOff = AlarmManagerControl.RequestCode.get(TAG);
    }

    private static class SingleHolder {
        private final static IDLManager INSTANCE = new IDLManager();
    }

    public static IDLManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * First wires listeners to match the current configuration without forcing a motion re-check.
     * While idling, this also restarts the interval timer after a restart. The isRegistered check
     * keeps repeated init calls from registering with EventBus twice.
     */
    public void init() {
        handleEvent(false, false);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * AT_IDLE and MessageIDL.At are both handled as configuration changes, so the ignition and
     * motion state is re-evaluated with forced timers.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onIdleEvent(AT_IDLE event) {
        handleEvent(true, false);
    }

    /**
     * Only restarts the interval timer when parameter 8 of the record changed. Ignition and motion
     * are not re-evaluated.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRecord54Event(RecordCfg_54 event) {
        handleEvent(false, event.isParamChanged(8));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onIdlEvent(MessageIDL.At event) {
        handleEvent(true, false);
    }

    /**
     * When disabled, detaches from all three sources, cancels a pending idling timer, and reports
     * IDF only if currently idling. When enabled, attaches the listeners and refreshes the
     * distance tracker before any re-evaluation.
     */
    public void handleEvent(boolean cfgChanged, boolean isIdlingIntervalChanged) {
        if (!ProtocolControl.get(IProtocolConfig.IDL.class).isEnable()) {
            IdlDistanceManager.getInstance().setListener(null);

            IgnitionManager.getInstance().removeListener(this);

            MotionStateManager.getInstance().removeListener(this);

            disposeIdling();

            sendIDF();
        } else {
            MotionStateManager.getInstance().addListener(this);

            IdlDistanceManager.getInstance().setListener(this);

            IgnitionManager.getInstance().addListener(this);

            IdlDistanceManager.getInstance().onConfigChanged();

            // A configuration change re-runs the ignition-off logic, or else forces handleMotion
            // with the current status so any running timer restarts with the new durations.
            if (cfgChanged) {
                if (!IgnitionManager.getInstance().isIgnitionOn()) {
                    onIgnitionOff();
                } else {
                    handleMotion(MotionStateManager.getInstance().getMotionStatus().equals("22"), true);
                }
            }

            // The interval timer is restarted when its period changed or when none is running, for
            // example after idling was restored at startup.
            if (isIdling()) {
                if (isIdlingIntervalChanged || mIntervalDisposable == null) {
                    startIdlingInterval();
                }
            } else {
                disposeIdlingInterval();
            }
        }
    }

    /**
     * Cancels a pending delayed IDF so that it does not fire after ignition has come back.
     */
    @Override
    public void onIgnitionOn() {
        AlarmManagerControl.cancel(requestCodeForIgnOff);
    }

    @Override
    public void onIgnitionOff() {
        if (IgnitionManager.getInstance().isVirtualIgnStatus()) {
            return;
        }

        disposeIdling();

        // The value is in minutes. For example, 5 gives an alarm at now + 5*60*1000 = 300000 ms. A
        // byte of at most 127 keeps the int product at 7620000 or below.
        byte timeIgf = ProtocolControl.get(IProtocolConfig.IDL.class).getTimeToIgnitionOff();

        if (timeIgf > 0 && isIdling()) {
            AlarmManagerControl.cancel(requestCodeForIgnOff);

            LoggerUtil.i("010C", TAG, "start ign off timer");

            AlarmManagerControl.setExact(TAG, requestCodeForIgnOff, System.currentTimeMillis() + timeIgf * 60 * 1000, i -> {
                LoggerUtil.i("010C", TAG, "send IDF by ign off");

                sendIDF();
            });
        } else {
            // With no delay configured, or when not idling, sendIDF runs at once and only logs
            // when there is no idling to end.
            sendIDF();
        }
    }

    /**
     * The flag is read and cleared under the lock, so when the movement timer, the alarm and the
     * distance check race, only one of them reports IDF.
     */
    private void sendIDF() {
        if (IgnitionManager.getInstance().isVirtualIgnStatus()) {
            return;
        }

        boolean wasIdling;
        synchronized (this) {
            wasIdling = isIdling();
            mIsIdling = false;
        }

        if (wasIdling) {
            AlarmManagerControl.cancel(requestCodeForIgnOff);

            LoggerUtil.i("010C", TAG, "send IDF");

            DefMMKV.instance().save(KEY_IDL_STATUS, false);

            // The duration must be computed before the entry time is removed. Once the key is
            // gone, getIdlingDuration falls back to the current time and returns 0.
            ProtocolControl.INSTANCE.REPORT.sendIDF(getIdlingDuration());

            DefMMKV.instance().remove(KEY_IDL_ENTER_IDLING_TIME);

            disposeIdlingInterval();

            // Refreshing after the flag is cleared lets the distance tracker see that isIdling is
            // now false.
            IdlDistanceManager.getInstance().onConfigChanged();
        } else {
            LoggerUtil.i("010C", TAG, "Not send IDF");
        }
    }

    private void disposeIdlingInterval() {
        if (mIntervalDisposable != null) {
            LoggerUtil.i("010C", TAG, "cancel interval timer");

            mIntervalDisposable.dispose();
            mIntervalDisposable = null;
        }
    }

    private void sendIDN() {
        if (IgnitionManager.getInstance().isVirtualIgnStatus()) {
            return;
        }

        if (isIdling()) {
            LoggerUtil.i("010C", TAG, "Not send IDN");
        } else {
            LoggerUtil.i("010C", TAG, "send IDN");

            mIsIdling = true;
            DefMMKV.instance().save(KEY_IDL_STATUS, mIsIdling);

            DefMMKV.instance().remove(KEY_IDL_ENTER_IDLING_TIME);

            // An argument of 0 marks the idling-start report, while the interval timer sends 2 for
            // periodic reports. The new entry time is saved right after this call.
            ProtocolControl.INSTANCE.REPORT.sendIDN(0);

            TimestampManager.getInstance().saveLong(DefMMKV.instance(), KEY_IDL_ENTER_IDLING_TIME);

            startIdlingInterval();

            // Now that isIdling is true, the distance tracker can enable itself if a debounce
            // distance is set.
            IdlDistanceManager.getInstance().onConfigChanged();
        }
    }

    /**
     * Returns whole seconds since the stored entry time. For example, entering 90500 ms ago gives
     * 90. With no stored time the default is the current time, so the result is 0.
     */
    public int getIdlingDuration() {
        long enterIdlingTime = DefMMKV.instance().getLong(KEY_IDL_ENTER_IDLING_TIME, System.currentTimeMillis());

        return (int) ((System.currentTimeMillis() - enterIdlingTime) / 1000);
    }

    /**
     * Any running interval is disposed first so that only one periodic IDN stream exists. The
     * period is in seconds, and a value of 0 or less disables periodic reports.
     */
    private void startIdlingInterval() {
        if (IgnitionManager.getInstance().isVirtualIgnStatus()) {
            return;
        }

        disposeIdlingInterval();

        short timeIdl = ProtocolControl.get(IProtocolConfig.IDL.class).getTimeInterval();

        if (timeIdl > 0) {
            LoggerUtil.i("010C", TAG, "start interval timer");

            mIntervalDisposable = RxUtil.interval(timeIdl, TimeUnit.SECONDS).subscribe(l -> {
                LoggerUtil.i("010C", TAG, "send in IDN");

                ProtocolControl.INSTANCE.REPORT.sendIDN(2);
            });
        }
    }

    public boolean isIdling() {
        return mIsIdling;
    }

    /**
     * Ends idling only when both conditions hold: the accumulated distance exceeds the debounce
     * distance and MotionStateManager reports moving. It returns true exactly in that case.
     */
    @Override
    public boolean onDistanceChanged(double distance) {
        if (distance > ProtocolControl.get(IProtocolConfig.IDL.class).getDebounceDistance() &&
                MotionStateManager.getInstance().isMoving()) {
            LoggerUtil.i("010C", TAG, "over distance");

            sendIDF();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Statuses other than "21" and "22" leave all timers untouched.
     */
    @Override
    public void onMotionStateChanged(String motionStatus) {
        switch (motionStatus) {
            case "21":
                LoggerUtil.i("010C", TAG, "IGNITION_ON_REST");

                handleMotion(false, false);
                break;

            case "22":
                LoggerUtil.i("010C", TAG, "IGNITION_ON_MOTION");

                handleMotion(true, false);
                break;

            default:
                break;
        }
    }

    /**
     * Converts the last fix speed from m/s to km/h and treats 2 km/h or more as moving. It returns
     * false when the fix is lost or no location exists.
     */
    private boolean isGpsMove() {
        GNSSLocation lastLocation = GNSSManager.getLastLocation();

        boolean loss = LocationFailedManager.getInstance().isLoss();

        if (!loss && lastLocation != null) {
            double speed = GNSSManager.m_sToKm_h(lastLocation.getSpeed());

            LoggerUtil.i("010C", TAG, "Is GNSS loss=" + loss + ", speed=" + speed + "km/h");

            return speed >= 2;
        } else {
            return false;
        }
    }

    /**
     * Non-forced repeat events do not restart a running timer, so the countdown is not reset by
     * each status update. The forced flag from handleEvent restarts it with fresh configuration.
     */
    private synchronized void handleMotion(boolean isMovement, boolean isForced) {
        if (IgnitionManager.getInstance().isVirtualIgnStatus()) {
            return;
        }

        if (!isMovement) {
            disposeMovement();

            // A rest event never starts an idling timer while already idling, because IDN would be
            // a duplicate.
            if (mIdlingDisposable == null || isForced) {
                if (isIdling()) {
                    return;
                }

                disposeIdling();

                LoggerUtil.i("010C", TAG, "start idling timer");

                mIdlingDisposable = RxUtil.timer(ProtocolControl.get(IProtocolConfig.IDL.class).getTimeToIdling(), TimeUnit.MINUTES)
                        .subscribe(l -> {
                            sendIDN();

                            // Clears the timer reference after IDN so that a later rest period can
                            // start a new idling timer. This callback runs outside the
                            // synchronized method.
                            disposeIdling();
                        });
            }
        } else {
            disposeIdling();

            // The movement timer is only started while idling and while MotionStateManager still
            // reports moving.
            if (mMovementDisposable == null || isForced) {
                if (!isIdling()) {
                    return;
                }

                if (!MotionStateManager.getInstance().isMoving()) {
                    return;
                }

                disposeMovement();

                LoggerUtil.i("010C", TAG, "start movement timer");

                // The reference is not cleared when the timer fires, so further "22" events do not
                // start another timer until a rest event disposes it or a forced call arrives.
                mMovementDisposable = RxUtil.timer(ProtocolControl.get(IProtocolConfig.IDL.class).getTimeToMovement(), TimeUnit.MINUTES).subscribe(l -> {
                    sendIDF();
                });
            }
        }
    }

    private void disposeMovement() {
        if (mMovementDisposable != null) {
            mMovementDisposable.dispose();
            mMovementDisposable = null;

            LoggerUtil.i("010C", TAG, "cancel movement timer");
        }
    }

    private void disposeIdling() {
        if (mIdlingDisposable != null) {
            mIdlingDisposable.dispose();
            mIdlingDisposable = null;

            LoggerUtil.i("010C", TAG, "cancel idling timer");
        }
    }

}
