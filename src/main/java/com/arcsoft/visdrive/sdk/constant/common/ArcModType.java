package com.arcsoft.visdrive.sdk.constant.common;

/**
 * Mod 类型枚举
 */

public enum ArcModType {
    /**
     * DMS(Driver Monitor System) 驾驶员监控系统
     */
    TYPE_DMS(2),
    /**
     * ADAS(Advanced Driver Assistance System) 高级辅助驾驶系统
     */
    TYPE_ADAS(4);

    /**
     * Use value, not ordinal(). TYPE_DMS has ordinal 0 but value 2.
     */
    public final int value;

    ArcModType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
