/*
 * A singleton timed task that, while the ignition is off, keeps asking to run again every five
 * seconds until neither the front nor the back camera is recording. getNextTriggerTime makes that
 * decision, and execute does nothing. A screen-off resets a round counter. With the ignition off,
 * the first two polls after that reset return five seconds whatever the recording flags say, and
 * only later polls look at the flags.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

public class WaitRecordingCompleteTask extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {

    /**
     * Registers a screen-off listener that zeroes the round counter, so the two-round minimum wait
     * starts over after every screen-off.
     */
    private WaitRecordingCompleteTask() {
        ScreenOnOffManager.getInstance().addListener(new ScreenOnOffManager.ScreenListener() {
            @Override
            public void onScreenOff() {
                mCurMinWaitTime = 0;
            }
        });
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and the JVM's class
     * initialisation makes that happen exactly once.
     */
    private static class SingleHolder {
        private final static WaitRecordingCompleteTask INSTANCE = new WaitRecordingCompleteTask();
    }

    public static WaitRecordingCompleteTask getInstance() {
        return WaitRecordingCompleteTask.SingleHolder.INSTANCE;
    }

    private static final Long REAL_INTERVAL = 5 * 1000L;
    /**
     * Rounds already spent in the minimum wait since the last screen-off; it only grows while the
     * ignition is off and stops at MIN_WAIT_TIME.
     */
    private int mCurMinWaitTime = 0;
    private static final int MIN_WAIT_TIME = 2;

    private static final String TAG = "WaitRecordingCompleteTask";
    private static final String KEY_WAIT_RECORDING_LAST_TRIGGER_TIME = "KEY_WAIT_RECORDING_LAST_TRIGGER_TIME";
    private static final String KEY_WAIT_RECORDING_INTERVAL = "KEY_WAIT_RECORDING_INTERVAL";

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
        LoggerUtil.f("0903", getName(), "front recording=" + TaskContants.sIsFrontRecording
                + ",back recording=" + TaskContants.sIsBackRecording + ",wait times="+mCurMinWaitTime);

        // With ignition off, wait at least MIN_WAIT_TIME rounds before checking the recording state
        if (!IgnitionManager.getInstance().isIgnitionOn() && mCurMinWaitTime<MIN_WAIT_TIME) {
            // Trace with the ignition off: counter 0 returns 5000 and becomes 1, counter 1 returns
            // 5000 and becomes 2, and from then on the recording flags decide.
            mCurMinWaitTime++;
            return REAL_INTERVAL;
        } else if (TaskContants.sIsFrontRecording || TaskContants.sIsBackRecording) {
            // With the ignition on, the counter is skipped and this recording check is reached
            // straight away.
            return REAL_INTERVAL;
        } else {
            // Reached once the minimum wait is over (or the ignition is on) and neither camera is
            // recording.
            return null;
        }
    }


    @Override
    public Long getLastTriggerTime() {
        // Always reports the current wall-clock time as the last trigger time.
        return System.currentTimeMillis();
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_WAIT_RECORDING_LAST_TRIGGER_TIME;
    }

    @Override
    public String getIntervalKey() {
        return KEY_WAIT_RECORDING_INTERVAL;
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
