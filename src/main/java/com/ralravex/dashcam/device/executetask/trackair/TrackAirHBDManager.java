/*
 * Drives the TrackAir heartbeat (HBD). execute(Boolean) reads the HBD interval and mode, the SRI
 * report mode and the connection state, then either stays stopped or starts a periodic Rx timer.
 * Each tick goes through triggerResp, which sends an HBD and arms an exact alarm that waits for an
 * acknowledgement. If that alarm fires before check() clears it, the HBD is resent up to the
 * configured count, and after that a reconnect is started. EventBus events and ignition changes
 * all lead back into execute, which is synchronized, as are stop and check.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTimedWhenIgnOffTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_HBD;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.CountNumberManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class TrackAirHBDManager extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {

    private static final String TAG = "TrackAirHBD";
    private static final TrackAirHBDManager INSTANCE = new TrackAirHBDManager();
    /**
     * The alarm request code is derived from TAG; the acknowledgement timer is set and cancelled
     * under it.
     */
    private static final int REQUEST_CODE = AlarmManagerControl.RequestCode.get(TAG);
    private static final String KEY_TRACK_AIR_HBD_INTERVAL = "KEY_TRACK_AIR_HBD_INTERVAL";
    private static final String KEY_TRACK_AIR_HBD_LAST_TRIGGER_TIME = "KEY_TRACK_AIR_HBD_LAST_TRIGGER_TIME";
    private Disposable mHeartbeatDisposable;
    /**
     * Counts resends since the last acknowledgement. It is cleared by check() and when the code
     * gives up and reconnects.
     */
    private final AtomicInteger mCurResendingTime = new AtomicInteger(0);
    private TrackAirHBDManager() {
        EventBus.getDefault().register(this);
        IgnitionManager.getInstance().addListener(this, false);
    }

    public static TrackAirHBDManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String getIntervalKey() {
        return KEY_TRACK_AIR_HBD_INTERVAL;
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_TRACK_AIR_HBD_LAST_TRIGGER_TIME;
    }

    @Override
    protected void execute() {

    }

    /**
     * A profile event is handled the same way as an HBD command, through execute(true).
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ProfileManager event) {
        onHbdEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onHbdEvent(AT_HBD event) {
        execute(true);
    }

    public void checkIfNeedToResetTime() {
        String mode = ProtocolControl.get(IProtocolConfig.HBD.class).getMode();
        // Only HBD mode "2" restarts the timer with a full interval on this call; other modes keep
        // the current schedule.
        if ("2".equals(mode)) {
            LoggerUtil.f("010A", TAG, "reset timer");
            execute(null);
        }
    }

    public void resetCountNumber() {
        // The numbers are passed to CountNumberManager as they stand; the REPORT HBD counter is
        // reset as well.
        CountNumberManager.reset(4, 0, false);
        ProtocolControl.INSTANCE.REPORT.resetHBDCountNumber();
    }

    /**
     * @param tellHbdModeChanged
     * - null: restart the timer with a full interval
     * - true: from hbd mode changed
     * - false: from ignition status changed
     */
    public synchronized void execute(Boolean tellHbdModeChanged) {
        // next and last are read before stop(), because stop() calls setInterval(null).
        Long next = getNextTriggerTime();
        Long last = getLastTriggerTime();
        stop();

        String mode = ProtocolControl.get(IProtocolConfig.HBD.class).getMode();
        int heartbeat = ProtocolControl.get(IProtocolConfig.HBD.class).getInterval();
        byte reportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();

        LoggerUtil.f("010A", TAG, "start: heartbeat="+heartbeat+
                ", isConnected="+TrackAirConnectionManager.getInstance().mIsConnected+
                ", reportMode="+reportMode+
                ", HBD mode="+mode);

        // Because stop() already ran, a zero interval, no connection or mode "0" leaves no timer
        // and no acknowledgement alarm running. Report modes other than 3, 4 and 7 end the same
        // way.
        if (heartbeat == 0 || !TrackAirConnectionManager.getInstance().mIsConnected || "0".equals(mode)) {
            return;
        }

        if (reportMode == 3 || reportMode == 4 || reportMode == 7) {
            // Minutes become milliseconds, so an interval of 5 gives 300000 ms.
            long heartbeatMS = heartbeat * 60 * 1000L;
            // A null argument restarts from scratch, so no previous trigger time is passed on.
            // Otherwise the last trigger time is kept.
            setInterval(heartbeatMS, tellHbdModeChanged == null ? null : last);
            if (IgnitionManager.getInstance().isIgnitionOn()) {
                if (tellHbdModeChanged == null) next = heartbeatMS;
                else if (tellHbdModeChanged) next = 0L;
                else {
                    // On an ignition change a pending time is kept if it fits in the interval. For
                    // example, next=120000 with a 300000 ms interval stays 120000, while
                    // next=400000 becomes 0 and the heartbeat sends at once.
                    if (next == null) next = 0L;
                    else if (next > heartbeatMS)  next = 0L;
                }
                interval(next, heartbeatMS);
            } else {
                // With ignition off no periodic timer runs; only an HBD mode change sends one
                // heartbeat right away.
                if (tellHbdModeChanged != null && tellHbdModeChanged) {
                    triggerResp();
                }
            }
        }
    }

    private void interval(Long heartbeat, long total) {
        // The old subscription is disposed first, so only one heartbeat stream exists at a time.
        stopHeartbeat();
        // next is passed as the first argument and the full interval as the second; each emission
        // sends one HBD.
        mHeartbeatDisposable = RxUtil.interval(heartbeat, total, TimeUnit.MILLISECONDS).subscribe(aLong -> triggerResp());
    }

    /**
     * Handles an HBD acknowledgement. seq is only logged. The resend count is cleared and the
     * pending acknowledgement alarm is cancelled.
     */
    public synchronized void check(int seq) {
        LoggerUtil.f("010A", TAG, "check: "+seq);
        ProtocolControl.INSTANCE.REPORT.onSHBD();
        mCurResendingTime.set(0);

        stopReconnect();
    }

    @Override
    public synchronized void stop() {
        LoggerUtil.f("010A", TAG, "stop");

        setInterval(null);
        stopHeartbeat();
        stopReconnect();
    }

    private void startReconnect() {
        stopReconnect();

        // When SHBD is disabled no acknowledgement is awaited, so missing acks never cause a
        // resend or a reconnect.
        if (!ProtocolControl.get(IProtocolConfig.HBD.class).isSHBDEnable()) {
            LoggerUtil.f("010A", TAG, "SHBD disable");
            return;
        }

        // The timeout is in seconds, so 30 arms the alarm 30000 ms from now.
        long triggerTime = System.currentTimeMillis() + ProtocolControl.get(IProtocolConfig.HBD.class).timeout() * 1000L;
        AlarmManagerControl.setExact(TAG, REQUEST_CODE, triggerTime, code -> {

            int resendingTime = ProtocolControl.get(IProtocolConfig.HBD.class).resendingTime();
            // With resendingTime=2, the first two expiries resend (the count becomes 1, then 2)
            // and the third starts a reconnect. triggerResp re-arms the alarm and so does
            // startReconnect; each call cancels first, so one alarm stays pending.
            if (resendingTime > 0 && mCurResendingTime.get() < resendingTime) {
                mCurResendingTime.incrementAndGet();
                triggerResp();
                startReconnect();
            } else {
                LoggerUtil.f("010A", TAG, "startReconnect: from hbd, "+ DateTimeUtil.getYyyyMMdd_HHmmss());
                mCurResendingTime.set(0);
                TrackAirConnectionManager.getInstance().startConnectInWorkerThread(true);
            }
        });
    }

    private void stopHeartbeat() {
        if (mHeartbeatDisposable != null) {
            mHeartbeatDisposable.dispose();
            mHeartbeatDisposable = null;
            LoggerUtil.f("010A", TAG, "stopHeartbeat");
        }
    }

    private void stopReconnect() {
        if (AlarmManagerControl.cancel(REQUEST_CODE)) {
            LoggerUtil.f("010A", TAG, "stopReconnect");
        }
    }

    @Override
    public void triggerResp(Object...objs) {
        LoggerUtil.f("010A", TAG, "send HBD");
        // A heartbeat that fires after the connection drops tears down every timer instead of
        // sending.
        if (!TrackAirConnectionManager.getInstance().mIsConnected) {
            LoggerUtil.f("010A", TAG, "not connected");
            stop();
            return;
        }
        long seq = ProtocolControl.INSTANCE.REPORT.sendHBD();
        // Every sent HBD arms its own acknowledgement timeout.
        startReconnect();
        super.triggerResp(seq);
    }

    @Override
    public void onIgnitionOff() {
        // Ignition changes pass false so a pending trigger time within the interval is kept; see
        // execute.
        execute(false);
    }

    @Override
    public void onIgnitionOn() {
        execute(false);
    }
}
