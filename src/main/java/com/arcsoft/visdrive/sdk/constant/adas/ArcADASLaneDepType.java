package com.arcsoft.visdrive.sdk.constant.adas;

/**
 * 主车道偏离类型
 */

public class ArcADASLaneDepType {
    /**
     * 无偏离
     */
    public static final int TYPE_NONE = 0;
    /**
     * 向左侧偏离
     */
    public static final int TYPE_LEFT_SIDE = 1;
    /**
     * 向右侧偏离
     */
    public static final int TYPE_RIGHT_SIDE = 2;
}
