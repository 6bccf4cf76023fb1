package com.arcsoft.visdrive.sdk.constant.adas;

/**
 * 车道线类型
 */

public class ArcADASLaneLineType {
    /**
     * 未知
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * 白色/黄色实线
     */
    public static final int TYPE_SINGLE_SOLID = 1;
    /**
     * 白色/黄色虚线
     */
    public static final int TYPE_SINGLE_DASHED = 2;
    /**
     * 双线实线
     */
    public static final int TYPE_DOUBLE_SOLID = 3;
    /**
     * 双线虚线
     */
    public static final int TYPE_DOUBLE_DASHED = 4;
    /**
     * 左虚右实线
     */
    public static final int TYPE_DASHED_SOLID = 5;
    /**
     * 左实右虚线
     */
    public static final int TYPE_SOLID_DASHED = 6;
}
