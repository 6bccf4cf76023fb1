/*
 * Singleton registry that the device uses for scheduling and sleep decisions. init rebuilds a
 * fixed task list and can run each task. The dynamic list, guarded by this object's monitor, lets
 * external tasks join. getValidTaskList merges tasks that have both an interval and a last trigger
 * time. Callers get these sorted by next trigger time, or get a tri-state answer on whether the
 * device may sleep.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.qms.task.DMRTask;
import com.ralravex.dashcam.device.executetask.qms.task.UPCTask;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirHBDManager;
import com.ralravex.dashcam.device.executetask.trackairpro.task.TemperatureTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimedTaskManager {
    private static final String TAG = "TimedTaskManager";

    /**
     * Rebuilt only by init and read without a lock. Only the dynamic list is guarded.
     */
    private final List<BaseTimedWhenIgnOffTask> mTaskList = new ArrayList<>();

    // 动态任务列表，外部任务注册进来后一并检查
    private final List<BaseTimedWhenIgnOffTask> mDynamicTaskList = new ArrayList<>();

    private TimedTaskManager() {
    }

    public static TimedTaskManager getInstance() {
        return TimedTaskManagerHolder.INSTANCE;
    }

    /**
     * Clearing first lets repeated calls rebuild the list without duplicates, and DMRTask is left
     * out on TrackAirPro. With runTask true, a task runs only if its isRunTaskWhenIgnition returns
     * true.
     */
    public void init(boolean runTask) {
        mTaskList.clear();
        mTaskList.add(OSITask.getInstance());
        mTaskList.add(FRITask.getInstance());
        mTaskList.add(DOGTask.getInstance());
        mTaskList.add(CANReportTask.getInstance());
        if (!ProtocolControl.INSTANCE.isTrackAirPro()) {
            mTaskList.add(DMRTask.getInstance());
        }
        mTaskList.add((TemperatureTask.INSTANCE));
        mTaskList.add(WaitRecordingCompleteTask.getInstance());
        mTaskList.add(WaitSendCompleteTask.getInstance());
        mTaskList.add(WaitOtherCompleteTask.getInstance());
        mTaskList.add(UPCTask.getInstance());
        mTaskList.add(TrackAirHBDManager.getInstance());

        if (runTask) {
            for (BaseTimedWhenIgnOffTask task : mTaskList) {
                if (task.isRunTaskWhenIgnition()) {
                    task.runTask();
                } else {
                    LoggerUtil.i("0903", TAG, "task=" + task + " don't need run task.");
                }
            }
        }
    }

    // 有间隔且有上次触发时间的任务
    public List<BaseTimedWhenIgnOffTask> getValidTaskList() {
        // A new list is returned each call. Fixed tasks are scanned without the lock and dynamic
        // tasks under it.
        List<BaseTimedWhenIgnOffTask> validTaskList = new ArrayList<>();
        for (BaseTimedWhenIgnOffTask task : mTaskList) {
            if (task.getInterval() != null && task.getLastTriggerTime() != null) {
                validTaskList.add(task);
            }
        }
        synchronized (this) {
            for (BaseTimedWhenIgnOffTask task : mDynamicTaskList) {
                if (task.getInterval() != null && task.getLastTriggerTime() != null) {
                    validTaskList.add(task);
                }
            }
        }
        return validTaskList;
    }

    public synchronized void addDynamicTask(BaseTimedWhenIgnOffTask task) {
        // Duplicates are ignored by the contains check, so adding the same task twice keeps one
        // entry.
        if (mDynamicTaskList.contains(task)) return;

        mDynamicTaskList.add(task);
    }

    public synchronized void removeDynamicTask(BaseTimedWhenIgnOffTask task) {
        mDynamicTaskList.remove(task);
    }

    // 获取有效任务列表，按照下次触发时长 排序
    private TreeMap<Long, List<BaseTimedWhenIgnOffTask>> getTaskSortMap() {
        // TreeMap keys are next trigger times in ascending order, and tasks sharing a key share
        // one list. Example: OSI 30000, FRI 30000 and DOG 120000 give {30000:[OSI,FRI],
        // 120000:[DOG]}. Tasks whose next trigger time is null are skipped.
        TreeMap<Long, List<BaseTimedWhenIgnOffTask>> taskSortMap = null;

        List<BaseTimedWhenIgnOffTask> validTaskList = getValidTaskList();
        if (!validTaskList.isEmpty()) {
            taskSortMap = new TreeMap<>();
            for (BaseTimedWhenIgnOffTask task : validTaskList) {
                Long nextTriggerTime = task.getNextTriggerTime();
                if (nextTriggerTime == null) {
                    continue;
                }
                List<BaseTimedWhenIgnOffTask> tasks = taskSortMap.get(nextTriggerTime);
                if (tasks == null) {
                    tasks = new ArrayList<>();
                    taskSortMap.put(nextTriggerTime, tasks);
                }
                tasks.add(task);
            }
            // 没有需要触发的任务时返回 null
            if (taskSortMap.isEmpty()) taskSortMap = null;
        }

        return taskSortMap;
    }


    /**
     * 获取多个任务中，下次触发时长最小的那个。
     */
    public Triple<Long, List<BaseTimedWhenIgnOffTask>, TreeMap<Long, List<BaseTimedWhenIgnOffTask>>> getNextValidTaskList() {
        // Returns the smallest key, the tasks at that key, and the whole map, or null when no task
        // has a next trigger time.
        TreeMap<Long, List<BaseTimedWhenIgnOffTask>> taskSortMap = getTaskSortMap();
        if (taskSortMap == null || taskSortMap.isEmpty()) return null;

        Iterator<Map.Entry<Long, List<BaseTimedWhenIgnOffTask>>> iterator = taskSortMap.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<Long, List<BaseTimedWhenIgnOffTask>> entry = iterator.next();
            return new Triple<>(entry.getKey(), entry.getValue(), taskSortMap);
        }
        return null;
    }

    /**
     * 是否可以休眠；点火关闭且没有有效任务时返回 null
     */
    public Boolean isCanSleep() {
        // Returns false to stay awake, true to sleep, and null when ignition is off with no valid
        // task. Checks run in order: any interval of 80000 ms or less blocks sleep (exactly 80000
        // included), then power-saving mode 0, then FCT mode. After that the answer is true only
        // if ignition is off.
        List<BaseTimedWhenIgnOffTask> validTaskList = getValidTaskList();
        if (validTaskList.isEmpty()) {
            if (IgnitionManager.getInstance().isIgnitionOn()) {
                return false;
            }

            LoggerUtil.i("0903", TAG, "Ignition off, no task, sleep as you can.");
            return null;
        }

        // 间隔不超过 80 秒的任务，不休眠
        for (BaseTimedWhenIgnOffTask task : validTaskList) {
            Long interval = task.getInterval();
            if (interval != null && interval <= 80_000L) {
                LoggerUtil.w("0903", TAG, "Task=" + task.getName() + ", interval=" + interval + ", no need to sleep.");
                return false;
            }
        }

        if (ProtocolControl.get(IProtocolConfig.CFG.class).getPowerSavingMode() == 0) {
            LoggerUtil.w("0903", TAG, "Power saving mode has been turned off, no need to sleep.");
            return false;
        }

        if (FctUtil.isFctMode()) {
            LoggerUtil.w("0903", TAG, "in FCT mode, no need to sleep.");
            return false;
        }

        return !IgnitionManager.getInstance().isIgnitionOn();
    }

    /**
     * Holder idiom, so the manager is created on the first getInstance call.
     */
    private static class TimedTaskManagerHolder {
        private static final TimedTaskManager INSTANCE = new TimedTaskManager();
    }
}
