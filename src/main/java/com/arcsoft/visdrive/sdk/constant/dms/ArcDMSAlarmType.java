/*
 * DMS alarm kinds, each carrying a fixed int code from 1 to 9 in declaration order. These codes
 * differ from the bit values in ArcDMSDetectMaskType: ALARM_DMS_DISTRACT is 5, while
 * MOD_DMS_DISTRACT is 0x10.
 */
package com.arcsoft.visdrive.sdk.constant.dms;

/**
 * DMS Alarm 类型
 */

public enum ArcDMSAlarmType {
    /**
     * 打电话
     */
    ALARM_DMS_CALL(1),
    /**
     * 抽烟
     */
    ALARM_DMS_SMOKE(2),
    /**
     * 闭眼
     */
    ALARM_DMS_CLOSE_EYE(3),
    /**
     * 打哈欠
     */
    ALARM_DMS_YAWN(4),
    /**
     * 分心
     */
    ALARM_DMS_DISTRACT(5),
    /**
     * 驾驶员异常
     */
    ALARM_DMS_DRIVER_ABNORMAL(6),
    /**
     * 红外阻断
     */
    ALARM_DMS_IR_BLOCKING(7),
    /**
     * 摄像头被遮挡
     */
    ALARM_DMS_LENS_COVERED(8),
    /**
     * 未系安全带
     */
    ALARM_DMS_SEATBELT_UNFASTENED(9);

    /**
     * Set once by the constructor; it can be read directly or through getValue.
     */
    public final int value;

    ArcDMSAlarmType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
