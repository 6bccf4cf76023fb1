/*
 * A static registry that builds the GEO task (except on TrackAir Pro) and the PEO task, then runs
 * every stored task. Each new task replaces and stops any task already stored under the same key,
 * so calling start again swaps in fresh tasks instead of running the old and new ones side by
 * side.
 */
package com.ralravex.dashcam.device.executetask.trackair.task.gps;

import android.content.Context;

import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.Collection;
import java.util.HashMap;

public class GpsTaskGroup {

    private final static String TAG = "GpsTaskGroup";

    /**
     * Keyed by task name and static, so it lasts for the process and survives repeated start
     * calls.
     */
    private static HashMap<String, BaseTask> mGpsTaskMap = new HashMap<>();

    public static void start(Context context) {
        if (!ProtocolControl.INSTANCE.isTrackAirPro()) {
            // GEO
            addGpsScheduleTask(GEOTask.KEY_GEO_TASK, new GEOTask(context));
        }
        // PEO
        addGpsScheduleTask("PEOTask", new PEOTask(context));
        // 立马开始执行所有的任务
        runAllTask();
    }

    private static void addGpsScheduleTask(final String key, final BaseTask task) {
        if (mGpsTaskMap == null) {
            mGpsTaskMap = new HashMap<>();
        }
        // The old task is stopped before it is replaced, so its running checks do not go on next
        // to the new task's.
        if (mGpsTaskMap.containsKey(key)) {
            mGpsTaskMap.get(key).stop();
        }
        mGpsTaskMap.put(key, task);
    }

    private static void runAllTask() {
        if (mGpsTaskMap != null && mGpsTaskMap.size() > 0) {
            Collection<BaseTask> values = mGpsTaskMap.values();
            for (BaseTask task : values) {
                // Runs every stored task, including any left from earlier start calls under keys
                // not used this time.
                task.runTask();
            }
        }
    }
}
