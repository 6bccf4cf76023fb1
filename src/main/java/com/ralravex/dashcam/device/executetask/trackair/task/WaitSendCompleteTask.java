/*
 * A singleton timed task that, while the ignition is off, keeps polling until the TrackAir and QMS
 * send buffers are both empty. getNextTriggerTime picks the delay. It returns three seconds while
 * a firmware or config update runs, null once both buffers are empty, three seconds for the first
 * five minutes with a network and three minutes after that, and thirty minutes with no network.
 * The five-minute window is measured from mIgnOffTime, which is reset on ignition off and on both
 * screen-off and screen-on.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.device.executetask.qms.QmsBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateCfgManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

public class WaitSendCompleteTask extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {
    /**
     * Registers this task for ignition changes and adds a screen listener, so each of these events
     * can restart the five-minute fast-retry window.
     */
    private WaitSendCompleteTask() {
        IgnitionManager.getInstance().addListener(this);
        ScreenOnOffManager.getInstance().addListener(new ScreenOnOffManager.ScreenListener() {
            @Override
            public void onScreenOff() {
                mIgnOffTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void onScreenOn() {
                // Screen-on reuses the screen-off handler, so both events reset mIgnOffTime.
                onScreenOff();
            }
        });
    }

    private static class SingleHolder {
        private final static WaitSendCompleteTask INSTANCE = new WaitSendCompleteTask();
    }

    public static WaitSendCompleteTask getInstance() {
        return WaitSendCompleteTask.SingleHolder.INSTANCE;
    }

    /**
     * Uses elapsedRealtime, which counts from boot and does not move when the wall clock is
     * changed, so the five-minute comparison cannot jump; it starts at the moment the instance is
     * created.
     */
    private long mIgnOffTime = SystemClock.elapsedRealtime();

    public static final String TAG = "WaitSendCompleteTask";
    private static final String KEY_WAIT_SEND_COMPLETE_LAST_TRIGGER_TIME = "KEY_WAIT_SEND_COMPLETE_LAST_TRIGGER_TIME";
    private static final String KEY_WAIT_SEND_COMPLETE_INTERVAL = "KEY_WAIT_SEND_COMPLETE_INTERVAL";

    @Override
    public void onIgnitionOff() {
        mIgnOffTime = SystemClock.elapsedRealtime();
    }

    @Override
    public Long getInterval() {
        return 6048200000000L;
    }

    @Override
    protected void execute() {
    }

    @Override
    protected void refreshParameter() {
    }

    @Override
    public Long getNextTriggerTime() {
        Long interval = 3 * 1000L;
        // The update checks come before the buffer check, so polling goes on during an update even
        // when nothing is left to send.
        if (UpdateManager.isUpdating()){
            LoggerUtil.f("0903", getName(), "Updating, no sleep.");
            return interval;
        }
        if (UpdateCfgManager.isUpdating()) {
            LoggerUtil.f("0903", getName(), "UPC Updating, no sleep.");
            return interval;
        }
        // Both buffers must be empty to stop; if either one still holds data, the network branch
        // below picks the delay.
        if (TrackAirBufferManager.getInstance().isEmpty() && QmsBufferManager.getInstance().isEmpty()) {
            return null;
        }
        final NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        if (networkType != NetworkUtils.NetworkType.NETWORK_NO) {
            // Example: 4 minutes after the last reset this returns 3000 ms, and 6 minutes after it
            // returns 180000 ms.
            if (SystemClock.elapsedRealtime() - mIgnOffTime > 5 * 60 * 1000) {
                LoggerUtil.f("0903", getName(), "Network=" + networkType + ", retry time > 5min");
                return 3 * 60 * 1000L;
            } else {
                return interval;
            }
        } else {
            // With no network the five-minute window does not matter; the delay is always 30
            // minutes.
            LoggerUtil.f("0903", getName(), "Network Unavailable. network=" + networkType);
            // 正常如果网络不可用的时候，每半小时重试一次
            return 30 * 60 * 1000L;
        }
    }

    @Override
    public Long getLastTriggerTime() {
        // Always reports the current wall-clock time as the last trigger time.
        return System.currentTimeMillis();
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_WAIT_SEND_COMPLETE_LAST_TRIGGER_TIME;
    }

    @Override
    public String getIntervalKey() {
        return KEY_WAIT_SEND_COMPLETE_INTERVAL;
    }

    @Override
    public void stop() {

    }

    @Override
    public void triggerResp(Object... objects) {

    }

    @Override
    public String getName() {
        return TAG;
    }
}
