package com.arcsoft.visdrive.sdk.constant.adas;

/**
 * ADAS Alarm 类型
 */

public enum ArcADASAlarmType {
    /**
     * LDW（Lane Departure Warning）,车道线偏离预警
     */
    ALARM_ADAS_LDW(1),
    /**
     * FCW（Forward Collision Warning）,前向碰撞预警
     */
    ALARM_ADAS_FCW(2),
    /**
     * HMW（Headway Monitor and Warning）,车距过近预警
     */
    ALARM_ADAS_HMW(3),
    /**
     * PCW（Pedestrian Collision Warning）,行人碰撞预警
     */
    ALARM_ADAS_PCW(4);

    /**
     * Codes 1 to 4 follow the order of the ArcADASDetectMaskType bits, so code n matches mask 1 <<
     * (n - 1); PCW 4 matches 0x8.
     */
    public final int value;

    ArcADASAlarmType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
