/*
 * Holds an alarm's speed threshold and interval, with public MIN/MAX constants that callers can
 * check values against. Nothing in this class enforces those bounds.
 */
package com.arcsoft.visdrive.sdk.model.common;

//报警参数
public class ArcAlarmParam {
    /**
     * Inclusive bounds, as in the field comments: 0xff is 255 and 0x7ffe is 32766.
     */
    public static final int SPEED_THRESHOLD_MAX = 0xff;
    public static final int SPEED_THRESHOLD_MIN = 0;
    public static final int INTERVAL_MAX = 0x7ffe;
    public static final int INTERVAL_MIN = 1;
    //速度阈值，范围[0,255]
    public int speedThreshold;
    //报警间隔，范围[1,32766]
    public int interval;

    @Override
    public String toString() {
        return "ArcAlarmParam{" +
                "speedThreshold=" + speedThreshold +
                ", interval=" + interval +
                '}';
    }
}
