/*
 * Mutable holder for an ADAS camera's intrinsic calibration: focal lengths, principal point, skew,
 * five distortion coefficients, output image width and height, a fisheye flag and a checksum.
 * Fields are public and keep Java defaults (0, false) until set, and toString lists every field
 * for logs.
 */
package com.ralravex.dashcam.device.driverassistance;

/**
 * ADAS相机内参
 *
 */
public class ADASIntrinsicParam {

    /**
     * fx，fy表示焦距、cx，cy表示光圈中心、skew表示x轴和y轴的误差
     */
    public double fx;
    public double fy;
    public double cx;
    public double cy;
    public double skew;

    /**
     * k1/k2/k3/p1/p2 Camera畸变参数
     */
    public double k1;
    public double k2;
    public double k3;
    public double p1;
    public double p2;

    /**
     * 摄像头输出的图片宽度、图片输出的图片高度
     */
    public int width;
    public int height;

    /**
     * 是否为鱼眼相机
     */
    public boolean fisheye;

    /**
     * 校验和
     */
    public double checksum;

    @Override
    public String toString() {
        return "ADASIntrinsicParam{" +
                "fx=" + fx +
                ", fy=" + fy +
                ", cx=" + cx +
                ", cy=" + cy +
                ", skew=" + skew +
                ", k1=" + k1 +
                ", k2=" + k2 +
                ", k3=" + k3 +
                ", p1=" + p1 +
                ", p2=" + p2 +
                ", width=" + width +
                ", height=" + height +
                ", fisheye=" + fisheye +
                ", checksum=" + checksum +
                '}';
    }
}
