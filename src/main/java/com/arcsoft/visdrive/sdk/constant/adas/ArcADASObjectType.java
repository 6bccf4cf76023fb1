package com.arcsoft.visdrive.sdk.constant.adas;

/**
 * 视觉对象类型
 */

public class ArcADASObjectType {
    /**
     * 主车辆
     */
    public static final int TYPE_MAIN_VEHICLE = 0;
    /**
     * 侧方车辆1
     */
    public static final int TYPE_SUB_VEHICLE_1 = 1;
    /**
     * 侧方车辆2
     */
    public static final int TYPE_SUB_VEHICLE_2 = 2;
    /**
     * 侧方行人
     */
    public static final int TYPE_MAIN_PEDESTRIAN = 3;
}
