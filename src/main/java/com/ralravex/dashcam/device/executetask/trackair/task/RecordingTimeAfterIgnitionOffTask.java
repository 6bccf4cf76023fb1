/*
 * Arms a timer that lasts for the configured recording time once ignition goes from on to off. It
 * only does this when the recording mode is nonzero. mLastIgnitionOn keeps the previous ignition
 * state so execute can detect that transition. getNextTriggerTime reports a fixed 10 s delay while
 * the last trigger is within the interval plus 5 s, and null otherwise. TimedTaskManager skips any
 * task whose next trigger time is null. triggerResp does nothing, so the task only holds an
 * interval for the timing logic.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

/**
 * 点火关闭后录制设定的时长，然后关闭
 */
public class RecordingTimeAfterIgnitionOffTask extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {
    private static final String TAG = "RecordingTimeAfterIgnitionOffTask";

    private static final String KEY_RECORDING_TIME_AFTER_IGF_INTERVAL = "KEY_RECORDING_TIME_AFTER_IGF_INTERVAL";
    private static final String KEY_RECORDING_TIME_AFTER_IGF_LAST_TRIGGER_TIME = "KEY_RECORDING_TIME_AFTER_IGF_LAST_TRIGGER_TIME";

    /**
     * Previous ignition state. It is written after execute in onIgnitionOff, so execute still sees
     * true on the on-to-off transition.
     */
    private boolean mLastIgnitionOn;

    private RecordingTimeAfterIgnitionOffTask() {
        mLastIgnitionOn = IgnitionManager.getInstance().isIgnitionOn();

        IgnitionManager.getInstance().addListener(this, false);
    }

    public static RecordingTimeAfterIgnitionOffTask getInstance() {
        return RecordingTimeAfterIgnitionOffTaskHolder.INSTANCE;
    }

    @Override
    public void onIgnitionOn() {
        mLastIgnitionOn = true;
    }

    @Override
    public void onIgnitionOff() {
        execute();

        mLastIgnitionOn = false;
    }

    @Override
    protected void execute() {
        stop();

        if (mLastIgnitionOn && !IgnitionManager.getInstance().isIgnitionOn()) {
            if (ProtocolControl.get(IProtocolConfig.REC.class).getRecordMode() != 0) {
                long time = (long) (ProtocolControl.get(IProtocolConfig.REC.class).getRecordingTimeAfterIgnitionOff() * 60 * 1000);
                setInterval(time);
            }
        }
    }

    @Override
    public void stop() {
        setInterval(null);
    }

    @Override
    public Long getNextTriggerTime() {
        if (ProtocolControl.get(IProtocolConfig.REC.class).getRecordMode() == 0) {
            return null;
        }

        Long lastTriggerTime = getLastTriggerTime();
        if (lastTriggerTime == null) return null;

        Long interval = getInterval();
        if (interval == null) return null;

        if (System.currentTimeMillis() - lastTriggerTime >= interval + 5_000) {
            return null;
        }

        long result = 10_000;
        LoggerUtil.f("0903", getName(),
                "result=" + result +
                        ", interval=" + interval +
                        ", last=" + DateTimeUtil.getYyyyMMdd_HHmmss(lastTriggerTime));
        return result;
    }

    @Override
    public String getIntervalKey() {
        return KEY_RECORDING_TIME_AFTER_IGF_INTERVAL;
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_RECORDING_TIME_AFTER_IGF_LAST_TRIGGER_TIME;
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void triggerResp(Object... payload) {

    }

    private static class RecordingTimeAfterIgnitionOffTaskHolder {
        private static final RecordingTimeAfterIgnitionOffTask INSTANCE = new RecordingTimeAfterIgnitionOffTask();
    }
}
