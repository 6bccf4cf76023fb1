/*
 * Plain holder of the ADAS calibration: two image coordinates and five millimetre distances, all
 * public and mutable, with no checks on range or units when set.
 */
package com.ralravex.dashcam.device.driverassistance;

/**
 * ADAS标定信息（与 ArcADASCalibInfo 对应，另有摄像头到车轴的距离）
 */
public class ADASCalibInfo {
    /**
     * 摄像头视频画面中水平线纵坐标
     */
    public int horizon;
    /**
     * 视频画面中车机中线横坐标
     */
    public int carMiddle;
    /**
     * 真实车身宽度，单位毫米
     */
    public int carWidth;
    /**
     * 摄像头到地面高度距离，单位毫米
     */
    public int cameraHeight;
    /**
     * 摄像头到前轴距离，单位毫米
     */
    public int cameraToAxle;
    /**
     * 摄像头到车头距离，单位毫米
     */
    public int cameraToBumper;
    /**
     * 摄像头到左轮胎距离，单位毫米
     */
    public int cameraToLeftWheel;

    /**
     * Lists all seven fields by name in declaration order, e.g. ADASCalibInfo{horizon=360,
     * carMiddle=640, carWidth=1800, ...}.
     */
    @Override
    public String toString() {
        return "ADASCalibInfo{" +
                "horizon=" + horizon +
                ", carMiddle=" + carMiddle +
                ", carWidth=" + carWidth +
                ", cameraHeight=" + cameraHeight +
                ", cameraToAxle=" + cameraToAxle +
                ", cameraToBumper=" + cameraToBumper +
                ", cameraToLeftWheel=" + cameraToLeftWheel +
                '}';
    }
}
