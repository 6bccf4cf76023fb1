/*
 * Holds vehicle speed and turn-signal state, with bound constants for speed that nothing here
 * enforces.
 */
package com.arcsoft.visdrive.sdk.model.common;

//车辆状态信息
public class ArcDrivingStatus {
    public static final int DRIVING_SPEED_MAX = 0xff;
    public static final int DRIVING_SPEED_MIN = 0;
    //车速（0-255）
    public int speed;
    //转向灯
    public int turnSignal;
}
