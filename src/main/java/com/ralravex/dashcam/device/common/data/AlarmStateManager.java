/*
 * Persists one dog-task status integer in the default MMKV store through a singleton created when
 * the class loads. saveDogTaskStatus logs the value and writes it under KEY_DOG_TASK_EXECUTE, and
 * getDogTaskStatus reads it back, so the status outlives the process as long as the store does.
 */
package com.ralravex.dashcam.device.common.data;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlarmStateManager {
    public static final String KEY_DOG_TASK_EXECUTE = "KEY_DOG_TASK_EXECUTE";

    /**
     * The annotation is kept only in source, so any int can still be passed; it adds no runtime
     * check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotifyType {
        int DEFAULT = 0;
        int DOG_TASK = 1;
    }

    private static final String TAG = "AlarmStateManager";
    private static final AlarmStateManager INSTANCE = new AlarmStateManager();

    private AlarmStateManager() {
    }

    public static AlarmStateManager getInstance() {
        return INSTANCE;
    }

    public void saveDogTaskStatus(@NotifyType int type) {
        LoggerUtil.f("0110", TAG, "saveDogTaskStatus type = " + type);
        DefMMKV.instance().saveInt(KEY_DOG_TASK_EXECUTE, type);
    }

    public int getDogTaskStatus() {
        // Yields DEFAULT (0) when no status was ever saved or the key was removed.
        return DefMMKV.instance().getInt(KEY_DOG_TASK_EXECUTE, NotifyType.DEFAULT);
    }
}
