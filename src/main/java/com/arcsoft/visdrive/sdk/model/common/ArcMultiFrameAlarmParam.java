/*
 * Holds the time window and duty duration for alarms judged over several frames, with inclusive
 * bound constants that nothing here checks.
 */
package com.arcsoft.visdrive.sdk.model.common;

//多帧报警参数
public class ArcMultiFrameAlarmParam{
    /**
     * 0x1e is 30. These bounds are ints while timeWindow is a float, so a value such as 1.5 still
     * falls inside [1,30].
     */
    public static final int TIME_WINDOW_MAX = 0x1e;
    public static final int TIME_WINDOW_MIN = 1;
    public static final int DUTY_DURATION_MAX = 100;
    public static final int DUTY_DURATION_MIN = 1;
    //时间窗，范围:[1,30]
    public float timeWindow;
    //占空时长，范围:[1,100]
    public int dutyDuration;

    @Override
    public String toString() {
        return "ArcMultiFrameAlarmParam{" +
                "timeWindow=" + timeWindow +
                ", dutyDuration=" + dutyDuration +
                '}';
    }
}
