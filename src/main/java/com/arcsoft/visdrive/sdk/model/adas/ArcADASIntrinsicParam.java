package com.arcsoft.visdrive.sdk.model.adas;

/**
 * 内参数据
 */
public class ArcADASIntrinsicParam {
    /**
     * 焦距，单位为像素
     */
    public double fx;
    /**
     * 焦距，单位为像素
     */
    public double fy;
    /**
     * fx与fy的比值。
     */
    public double skew;
    /**
     * 视频画面中心点横坐标。
     */
    public double cx;
    /**
     * 视频画面中心点纵坐标。
     */
    public double cy;
    /**
     * 镜头分布，鱼眼镜头或普通镜头，true为鱼眼镜头。
     */
    public boolean fisheye;
    /**
     * K1参数，如果是鱼眼相机，则该参数为鱼眼系数。
     */
    public double k1;
    /**
     * K2参数。
     */
    public double k2;
    /**
     * K3参数。
     */
    public double k3;
    /**
     * P1参数。
     */
    public double p1;
    /**
     * P2参数。
     */
    public double p2;
    /**
     * 算法内部内存校验使用的校验码，不使用可设置为0。
     */
    public double checksum;
    /**
     * 图像宽度，一般使用720P的图像（1280*720）。
     */
    public int width;
    /**
     * 图像高度，一般使用720P的图像（1280*720）。
     */
    public int height;
}
