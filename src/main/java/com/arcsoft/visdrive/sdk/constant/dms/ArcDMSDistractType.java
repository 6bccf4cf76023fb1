package com.arcsoft.visdrive.sdk.constant.dms;

/**
 * 分心检测类型
 */
public final class ArcDMSDistractType {
    /**
     * 无分心
     */
    public static final int TYPE_NONE = 0;
    /**
     * 向左
     */
    public static final int TYPE_LEFT = 1;
    /**
     * 向右
     */
    public static final int TYPE_RIGHT = 2;
    /**
     * 向上
     */
    public static final int TYPE_UP = 3;
    /**
     * 向下
     */
    public static final int TYPE_DOWN = 4;
}
