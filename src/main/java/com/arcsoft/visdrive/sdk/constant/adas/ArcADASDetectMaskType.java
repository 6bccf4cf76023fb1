package com.arcsoft.visdrive.sdk.constant.adas;

/**
 * ADAS 检测类型掩码，支持多选，如 0x00000001 | 0x00000002 | 0x00000004
 */
public class ArcADASDetectMaskType {
    /**
     * LDW（Lane Departure Warning）,车道线偏离预警
     */
    public static final int MOD_ADAS_LDW = 0x00000001;
    /**
     * FCW（Forward Collision Warning）,前向碰撞预警
     */
    public static final int MOD_ADAS_FCW = 0x00000002;
    /**
     * HMW（Headway Monitor and Warning）,车距过近预警
     */
    public static final int MOD_ADAS_HMW = 0x00000004;
    /**
     * PCW（Pedestrian Collision Warning）,行人碰撞预警
     */
    public static final int MOD_ADAS_PCW = 0x00000008;
}
