/*
 * Decides when the vehicle has started or stopped and sends the matching start, stop and long-stop
 * reports after configurable delays. init loads the settings from MessageSSR.At. GNSSLossTime then
 * picks the input: GNSS speed through onLocation while a fix is present, or MotionStateManager
 * codes once the fix has been missing for 150 s or more. Both inputs end in handleEvent, which
 * arms a start timer while moving and a stop timer otherwise, and each of these cancels the other.
 * A timer that fires stores the status in DefMMKV, sends its report when PDSManager allows it, and
 * notifies the StartStopListener set.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSSR;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLossManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Start/Stop Report (SSR): sends STR, STP and LSP reports depending on speed and motion state.
 */
public final class SSRManager extends BaseStateManager<SSRManager.StartStopListener> implements GNSSManager.LocationChangeListener {
    private static final String TAG = "SSRManager";

    /**
     * Holds the last start/stop status as "true" or "false" text, so that init can restore it
     * after a restart.
     */
    private static final String KEY_SSR_STATUS = "KEY_SSR_STATUS";
    /**
     * Only the presence of this key matters: isInitStatus stays true until the first start timer
     * has fired and saved it.
     */
    private static final String KEY_SSR_IS_INIT = "KEY_SSR_IS_INIT";

    /**
     * Pending timers. A non-null value means that timer is armed, and that is what stops
     * handleEvent from arming it twice.
     */
    private volatile Disposable mStartDisposable;
    private volatile Disposable mStopDisposable;
    private volatile Disposable mLongStopDisposable;

    /**
     * Generation counter for the stop timer, bumped on each creation and each cancel. A stop
     * callback that was already blocked on the lock when its timer was disposed sees a newer
     * number and does nothing.
     */
    private int mStopTimerSeq;

    /**
     * Start and stop delays are in mTimeUnit. The long-stop delay is in minutes, and 0 turns it
     * off.
     */
    private int mTimeLongStop, mTimeToStart, mTimeToStop;
    private byte mStartSpeed;
    /**
     * Null while SSR is disabled or before init, which makes handleSpeed ignore every location.
     */
    private TimeUnit mTimeUnit;

    /**
     * Null means unknown, so neither guard in handleEvent blocks and the first timer of either
     * kind may be armed.
     */
    private volatile Boolean mIsStarted = null;

    private SSRManager() {
    }

    public static SSRManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * Registers GNSSLossTime with GNSSLossManager even when SSR is disabled. Because the loss
     * listener is set only later in this method, GNSS or motion input begins at the first
     * fix-failure callback, which always reports.
     */
    public void init() {
        GNSSLossTime.getInstance().init();

        int mode = MessageSSR.At.getMode();
        // Mode 0 detaches the loss listener so no input source gets registered, and clearing
        // mTimeUnit keeps handleSpeed inert.
        if (mode == 0) {
            GNSSLossTime.getInstance().setListener(null);

            this.mStartSpeed = 0;
            this.mTimeUnit = null;

            LoggerUtil.i("0103", TAG, "SSR is disabled");

            return;
        }

        String isStarted = DefMMKV.instance().get(KEY_SSR_STATUS);
        if (isStarted != null) {
            this.mIsStarted = Boolean.valueOf(isStarted);
        }

        GNSSLossTime.getInstance().setListener(this.mLossListener);

        this.mTimeToStart = MessageSSR.At.getTimeToStart();
        this.mTimeToStop = MessageSSR.At.getTimeToStop();

        this.mStartSpeed = MessageSSR.At.getStartSpeed();
        this.mTimeLongStop = MessageSSR.At.getLongStop();

        // Unit code 0 selects minutes and any other value selects seconds. With code 1 and a start
        // time of 3, the start timer waits 3 s.
        this.mTimeUnit = MessageSSR.At.getTimeUnit() == 0 ? TimeUnit.MINUTES : TimeUnit.SECONDS;
    }

    @Override
    protected void onAddListener(StartStopListener startStopListener) {
        // Replays the known status to a listener added late. Nothing is replayed while the status
        // is unknown.
        if (startStopListener != null && this.mIsStarted != null) {
            if (this.mIsStarted) startStopListener.onStarted();
            else startStopListener.onStopped();
        }
    }

    private final MotionStateManager.MotionStateListener mMotionStateListener = motionState -> {
        LoggerUtil.i("0103", TAG, "motion status: " + motionState);
        // Only "22" counts as moving. "11", "12" and "21" request a stop, and any other code is
        // ignored.
        switch (motionState) {
            case "11":
            case "12":
            case "21":
                this.handleEvent(false);
                break;
            case "22":
                this.handleEvent(true);
                break;
        }
    };

    private final GNSSLossTime.LossListener mLossListener = (status -> {
        LoggerUtil.i("0103", TAG, "gnss loss: " + status);

        // On loss, GNSS speed input is swapped for motion-state codes, and on recovery the
        // reverse, so only one source drives handleEvent at a time.
        if (status) {
            GNSSManager.removeListener(SSRManager.this);

            MotionStateManager.getInstance().addListener(SSRManager.this.mMotionStateListener);
        } else {
            MotionStateManager.getInstance().removeListener(this.mMotionStateListener);

            GNSSManager.addListener(SSRManager.this);
        }
    });

    private void changeInitStatus() {
        DefMMKV.instance().save(KEY_SSR_IS_INIT, "");
    }

    private boolean isInitStatus() {
        return DefMMKV.instance().get(KEY_SSR_IS_INIT, null) == null;
    }

    public Boolean isStarted() {
        return this.mIsStarted;
    }

    @Override
    public synchronized void onLocation(GNSSLocation gnssLocation) {
        if (gnssLocation != null) {
            this.handleSpeed(GNSSManager.m_sToKm_h(gnssLocation.getSpeed()));
        } else {
            LoggerUtil.i("0103", TAG, "Location is null");
        }
    }

    /**
     * Receives only non-null locations. It is skipped while ignition is off, so no start or stop
     * is derived from speed then.
     */
    private void handleSpeed(double speedKmH) {
        if (this.mTimeUnit == null) {
            LoggerUtil.i("0103", TAG, "Time unit is null");
            return;
        }

        if (!IgnitionManager.getInstance().isIgnitionOn()) {
            return;
        }

        // The comparison is strictly greater: with a start speed of 5, 5.0 km/h counts as stopped
        // and 5.1 km/h as moving.
        this.handleEvent(speedKmH > this.mStartSpeed);
    }

    private synchronized void handleEvent(boolean move) {
        if (IgnitionManager.getInstance().isVirtualIgnStatus()) {
            return;
        }

        // Moving needs both the input flag and MotionStateManager.isMoving. High GNSS speed
        // without that state is handled as a stop.
        if (move && MotionStateManager.getInstance().isMoving()) {
            if (this.mStopDisposable != null) {
                this.mStopDisposable.dispose();
                this.mStopDisposable = null;
                this.mStopTimerSeq++;

                LoggerUtil.i("0103", TAG, "cancel (stop & long stop) timer");
            }

            this.stopLongDisposable();

            // No new start timer is armed if one is pending or the status is already started.
            if (this.mStartDisposable != null || (this.mIsStarted != null && this.mIsStarted)) {
                return;
            }

            LoggerUtil.i("0103", TAG, "create started timer");

            this.mStartDisposable = RxUtil.timer(this.mTimeToStart, this.mTimeUnit).subscribe(ignored -> {
                this.saveSSRStatus(true);

                // Records that a start has happened, which later lets stop timers send STP.
                this.changeInitStatus();

                if (PDSManager.isSendSSR()) {
                    LoggerUtil.i("0103", TAG, "send STR");
                    ProtocolControl.INSTANCE.REPORT.sendSTR();
                } else {
                    LoggerUtil.f("0105", TAG, "PDS not allow send STR");
                }

                this.forEach(StartStopListener::onStarted);
            });

            return;
        }

        // Any non-moving event cancels a pending start, so the vehicle must keep moving for the
        // whole mTimeToStart delay.
        if (this.mStartDisposable != null) {
            this.mStartDisposable.dispose();
            this.mStartDisposable = null;

            LoggerUtil.i("0103", TAG, "cancel started timer");
        }

        // No new stop timer is armed if one is pending or the status is already stopped.
        if (this.mStopDisposable != null || (this.mIsStarted != null && !this.mIsStarted)) {
            return;
        }

        LoggerUtil.i("0103", TAG, "create stop timer");

        final int stopTimerSeq = ++this.mStopTimerSeq;
        this.mStopDisposable = RxUtil.timer(this.mTimeToStop, this.mTimeUnit).subscribe(ignored -> {
            synchronized (this) {
                if (stopTimerSeq != this.mStopTimerSeq) {
                    return;
                }

                this.saveSSRStatus(false);

                if (PDSManager.isSendSSR()) {
                    // Before any start has ever fired, the stop is stored and announced to
                    // listeners, but no STP is sent and no long-stop timer is armed.
                    if (this.isInitStatus()) {
                        this.stopLongDisposable();

                        LoggerUtil.i("0103", TAG, "init status, not allow send STP");
                    } else {
                        LoggerUtil.i("0103", TAG, "send STP");

                        // The long-stop timer is armed only after an STP is actually sent.
                        this.createLongStopTimer();

                        ProtocolControl.INSTANCE.REPORT.sendSTP();
                    }
                } else {
                    LoggerUtil.f("0105", TAG, "PDS not allow send STP, LSP");

                    this.stopLongDisposable();
                }

                this.forEach(StartStopListener::onStopped);
            }
        });
    }

    private void createLongStopTimer() {
        if (this.mTimeLongStop == 0) {
            LoggerUtil.i("0103", TAG, "do not create long stop timer");
            return;
        }

        LoggerUtil.i("0103", TAG, "create long stop timer");

        // Always counted in minutes, regardless of mTimeUnit. It is cancelled as soon as moving
        // resumes.
        this.mLongStopDisposable = RxUtil.timer(this.mTimeLongStop, TimeUnit.MINUTES).subscribe(ignored -> {
            this.saveSSRStatus(false);

            LoggerUtil.i("0103", TAG, "send LSP");

            ProtocolControl.INSTANCE.REPORT.sendLSP();
        });
    }

    private void saveSSRStatus(boolean isStarted) {
        this.mIsStarted = isStarted;
        DefMMKV.instance().save(KEY_SSR_STATUS, this.mIsStarted.toString());
    }

    private void stopLongDisposable() {
        if (this.mLongStopDisposable != null) {
            this.mLongStopDisposable.dispose();
            this.mLongStopDisposable = null;
        }
    }

    public interface StartStopListener {
        void onStarted();

        void onStopped();
    }

    private static class SingleHolder {
        @SuppressWarnings("SpellCheckingInspection")
        private static final SSRManager INSTANCE = new SSRManager();
    }

    /**
     * Reports whether the GNSS fix has been lost for at least 150 s.
     */
    private static class GNSSLossTime implements GNSSLossManager.Listener {
        private Boolean mIsLoss = null;
        private LossListener mListener;

        public static GNSSLossTime getInstance() {
            return SingleHolder.INSTANCE;
        }

        public void setListener(LossListener listener) {
            this.mListener = listener;
        }

        public void init() {
            GNSSLossManager.getInstance().addListener(this);
        }

        /**
         * Treats the value as milliseconds: 149999 means not lost and 150000 means lost. It
         * reports on the first callback and afterwards only on a change, so the listener sees each
         * transition once.
         */
        @Override
        public void onFixFailedTime(long fixFailedTime) {
            // 150s
            boolean isLoss = fixFailedTime >= 150 * 1000;

            // check changed
            if (this.mIsLoss == null || isLoss != this.mIsLoss) {
                // post change
                if (this.mListener != null) this.mListener.onStatusChanged(isLoss);
            }

            this.mIsLoss = isLoss;
        }

        public interface LossListener {
            void onStatusChanged(boolean isLossGnss);
        }

        private static class SingleHolder {
            @SuppressWarnings("SpellCheckingInspection")
            private static final GNSSLossTime INSTANCE = new GNSSLossTime();
        }
    }
}
