/*
 * Runs one repeating send per (uniqueId, ruleNo) pair. Instances are kept in a static map and each
 * is registered with TimedTaskManager and IgnitionManager when first created. With ignition on,
 * the task runs its own Rx interval timer. With ignition off, it stores the interval in the
 * timed-task base class and wakes the screen instead. Each trigger calls the base triggerResp and
 * then the consumer given at creation. remove undoes the registrations and stops the task.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import androidx.collection.ArrayMap;
import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class DynamicIntervalSendingTask extends BaseTimedWhenIgnOffTask implements IgnitionManager.IgnitionListener {
    private static final ArrayMap<String, DynamicIntervalSendingTask> ARRAY_MAP = new ArrayMap<>();
    /**
     * Every name and storage key ends with "uniqueId-ruleNo"; for example "A" with rule 2 gives
     * TAG "DynamicIntervalTask-A-2". This keeps the stored times of each rule separate.
     */
    private final String TAG, KEY_DYNAMIC_INTERVAL_SENDING_LAST_TRIGGER_TIME, KEY_DYNAMIC_INTERVAL_SENDING_INTERVAL;
    private final Consumer<Void> triggerConsumer;
    /**
     * The last interval given to execute, reused when ignition changes. It starts at 0, so an
     * ignition change before the first positive execute just leaves the task stopped.
     */
    private int lastIntervalSecond;

    private DynamicIntervalSendingTask(String uniqueId, int ruleNo, final Consumer<Void> triggerConsumer) {
        TAG = "DynamicIntervalTask-" + getKey(uniqueId, ruleNo);
        KEY_DYNAMIC_INTERVAL_SENDING_LAST_TRIGGER_TIME = "KEY_DYNAMIC_INTERVAL_SENDING_LAST_TRIGGER_TIME" + "-" + getKey(uniqueId, ruleNo);
        KEY_DYNAMIC_INTERVAL_SENDING_INTERVAL = "KEY_DYNAMIC_INTERVAL_SENDING_INTERVAL" + "-" + getKey(uniqueId, ruleNo);
        this.triggerConsumer = triggerConsumer;
        IgnitionManager.getInstance().addListener(this, false);
    }

    public static DynamicIntervalSendingTask get(String uniqueId, int ruleNo, final Consumer<Void> triggerConsumer) {
        final String key = getKey(uniqueId, ruleNo);
        DynamicIntervalSendingTask task;
        // This is a double-checked lookup under the class lock. Only the first caller for a key
        // creates the task, and a consumer passed later for an existing key is ignored.
        synchronized (DynamicIntervalSendingTask.class) {
            task = ARRAY_MAP.get(key);
        }
        if (task == null) {
            synchronized (DynamicIntervalSendingTask.class) {
                task = ARRAY_MAP.get(key);
                if (task == null) {
                    task = new DynamicIntervalSendingTask(uniqueId, ruleNo, triggerConsumer);
                    TimedTaskManager.getInstance().addDynamicTask(task);
                    ARRAY_MAP.put(key, task);
                }
            }
        }
        return task;
    }

    private static String getKey(String uniqueId, int ruleNo) {
        return uniqueId + "-" + ruleNo;
    }

    public static void remove(String uniqueId, int ruleNo) {
        final String key = getKey(uniqueId, ruleNo);
        DynamicIntervalSendingTask remove;
        synchronized (DynamicIntervalSendingTask.class) {
            remove = ARRAY_MAP.remove(key);
        }
        if (remove != null) {
            remove.stop();
            TimedTaskManager.getInstance().removeDynamicTask(remove);
            IgnitionManager.getInstance().removeListener(remove);
        }
    }

    @Override
    protected void refreshParameter() {
    }

    @Override
    protected void execute() {
        execute(false, lastIntervalSecond);
    }

    public void execute(boolean isChange, int intervalSecond) {
        lastIntervalSecond = intervalSecond;
        // The pending time and last trigger time are read before stop(), because stop clears the
        // stored interval.
        final Long interval = getNextTriggerTime();
        final Long lastTIme = getLastTriggerTime();
        stop();
        if (intervalSecond <= 0) return;
        // The 1_000L literal makes the multiplication long, so large second counts cannot overflow
        // an int.
        final long intervalMS = intervalSecond * 1_000L;
        setInterval(intervalMS, lastTIme);
        if (!IgnitionManager.getInstance().isIgnitionOn()) {
            // With ignition off, the timing is left to the base class schedule just stored. A
            // changed rule fires once at once.
            ScreenOnOffManager.getInstance().tryScreenOn();
            if (isChange) {
                triggerResp();
            }
            return;
        }
        // The first tick comes at once for a changed rule, when nothing was pending, or when the
        // pending wait exceeds the period. Otherwise it keeps the pending wait. For example, a 60
        // s period with 20,000 ms pending first fires after 20 s and then every 60 s.
        final long delay = isChange ? 0 : interval == null ? 0 : interval > intervalMS ? 0 : interval;
        LoggerUtil.i("F0", TAG, "create interval");
        mDisposable = RxUtil.interval(delay, intervalMS, TimeUnit.MILLISECONDS)
                .subscribe(aLong -> {
                    LoggerUtil.i("F0", TAG, "Send");
                    triggerResp();
                });
    }

    @Override
    public void triggerResp(Object... objects) {
        super.triggerResp(objects);
        if (triggerConsumer != null) {
            LoggerUtil.i("F0", TAG, "trigger");
            triggerConsumer.accept(null);
        }
    }

    /**
     * This handle is set only on the ignition-on path and holds the Rx interval subscription.
     */
    private Disposable mDisposable;

    @Override
    public synchronized void stop() {
        LoggerUtil.i("F0", TAG, "stop");
        setInterval(null);
        dispose();
    }

    private void dispose() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_DYNAMIC_INTERVAL_SENDING_LAST_TRIGGER_TIME;
    }

    @Override
    public String getIntervalKey() {
        return KEY_DYNAMIC_INTERVAL_SENDING_INTERVAL;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onIgnitionOn() {
        // Both ignition edges call execute with the last interval and no change flag, which moves
        // the task between the Rx timer and the stored schedule.
        execute();
    }

    @Override
    public void onIgnitionOff() {
        execute();
    }
}
