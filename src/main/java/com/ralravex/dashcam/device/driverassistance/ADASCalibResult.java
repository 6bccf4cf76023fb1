/*
 * Mutable holder for an ADAS calibration result: three rotation and three translation components
 * plus pitch, yaw and roll Euler angles. Fields are public and default to 0 until set, and
 * toString prints each one for logging.
 */
package com.ralravex.dashcam.device.driverassistance;

/**
 * ADAS校准结果参数
 *
 */
public class ADASCalibResult {

    /**
     * 旋转矩阵参数
     */
    public double r1;
    public double r2;
    public double r3;

    /**
     * 平移向量参数
     */
    public double t1;
    public double t2;
    public double t3;

    /**
     * 欧拉角参数
     */
    public double pitch;
    public double yaw;
    public double roll;

    @Override
    public String toString() {
        return "ADASCalibResult{" +
                "r1=" + r1 +
                ", r2=" + r2 +
                ", r3=" + r3 +
                ", t1=" + t1 +
                ", t2=" + t2 +
                ", t3=" + t3 +
                ", pitch=" + pitch +
                ", yaw=" + yaw +
                ", roll=" + roll +
                '}';
    }
}
