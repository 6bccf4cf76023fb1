/*
 * Extrinsic calibration output: a Rodrigues rotation vector r1 to r3, a translation t1 to t3, and
 * pitch, yaw and roll in radians. All are doubles that default to 0.0, and ArcADASInitParam holds
 * one as its extrinsic input.
 */
package com.arcsoft.visdrive.sdk.model.adas;

/**
 * 标定数据
 */
public class ArcADASCalibResult {
    /**
     * Rodrigues变换（罗德里格斯旋转公式）中使用旋转向量矩阵z轴数据
     */
    public double r1;
    /**
     * Rodrigues变换(罗德里格斯旋转公式)中使用旋转向量矩阵x轴数据
     */
    public double r2;
    /**
     * Rodrigues变换(罗德里格斯旋转公式)中使用旋转向量矩阵y轴数据
     */
    public double r3;
    /**
     * 平移向量第一个数据
     */
    public double t1;
    /**
     * 平移向量第二个数据
     */
    public double t2;
    /**
     * 平移向量第三个数据
     */
    public double t3;
    /**
     * 俯仰角，单位为弧度。
     */
    public double pitch;
    /**
     * 方位角，单位为弧度
     */
    public double yaw;
    /**
     * 旋转角，单位为弧度
     */
    public double roll;

    @Override
    public String toString() {
        // By the field comments, r1 holds the z-axis component, so the rotation vector prints in
        // z, x, y order rather than x, y, z.
        return "ArcADASCalibResult{" +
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
