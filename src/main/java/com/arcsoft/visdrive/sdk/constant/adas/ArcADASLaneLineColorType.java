package com.arcsoft.visdrive.sdk.constant.adas;

/**
 * 车道线颜色类型
 */

public class ArcADASLaneLineColorType {
    /**
     * 未知
     */
    public static final int TYPE_COLOR_UNKNOWN = 0;
    /**
     * 白色
     */
    public static final int TYPE_COLOR_WHITE = 1;
    /**
     * 黄色
     */
    public static final int TYPE_COLOR_YELLOW = 2;
    /**
     * 橙色
     */
    public static final int TYPE_COLOR_ORANGE = 3;
    /**
     * 蓝色
     */
    public static final int TYPE_COLOR_BLUE = 4;
}
