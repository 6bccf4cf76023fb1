/*
 * Mounting geometry for calibration: pixel positions of the horizon and the car midline, plus
 * vehicle and camera distances in millimetres. All six are ints that default to 0.
 */
package com.arcsoft.visdrive.sdk.model.adas;

/**
 * 标定信息数据
 */
public class ArcADASCalibInfo {
    /**
     * 摄像头视频画面中水平线纵坐标,大于0，小于图像高度。
     */
    public int horizon;
    /**
     * 视频画面中车机中线横坐标,大于0，小于图像宽度。
     */
    public int carMiddle;
    /**
     * 真实车身宽度，单位为毫米，误报较多可尝试减小，漏报较多可尝试增大。
     */
    public int carWidth;
    /**
     * 摄像头到地面高度距离，单位毫米。
     */
    public int cameraHeight;
    /**
     * 摄像头到车头距离，单位毫米。
     */
    public int cameraToBumper;
    /**
     * 摄像头到左轮胎距离，单位毫米。
     */
    public int cameraToLeftWheel;

    @Override
    public String toString() {
        // Prints ArcADASCalibInfo{horizon=..., ...} with the fields in declaration order.
        return "ArcADASCalibInfo{" +
                "horizon=" + horizon +
                ", carMiddle=" + carMiddle +
                ", carWidth=" + carWidth +
                ", cameraHeight=" + cameraHeight +
                ", cameraToBumper=" + cameraToBumper +
                ", cameraToLeftWheel=" + cameraToLeftWheel +
                '}';
    }
}
