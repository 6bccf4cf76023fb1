/*
 * Integer turn-signal codes; setDrivingStatus accepts only these three values, 0 to 2.
 */
package com.arcsoft.visdrive.sdk.constant.common;

public final class ArcTurnSignal {
    /**
     * 无转向
     */
    public static final int TYPE_NONE = 0;
    /**
     * 向左转
     */
    public static final int TYPE_LEFT = 1;
    /**
     * 向右转
     */
    public static final int TYPE_RIGHT = 2;
}
