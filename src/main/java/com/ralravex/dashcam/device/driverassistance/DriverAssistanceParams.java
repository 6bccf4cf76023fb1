/*
 * Bundles ADAS calibration input, calibration result and camera intrinsics into one object, paired
 * with a String key in the Pair lists passed to IDriverAssistance init and release.
 */
package com.ralravex.dashcam.device.driverassistance;

public class DriverAssistanceParams {

    /**
     * ADAS校准信息
     */
    public ADASCalibInfo adasCalibInfo;

    /**
     * ADAS校准结果参数
     */
    public ADASCalibResult adasCalibResult;

    /**
     * ADAS相机内参
     */
    public ADASIntrinsicParam adasIntrinsicParam;

    public DriverAssistanceParams(ADASCalibInfo adasCalibInfo, ADASCalibResult adasCalibResult, ADASIntrinsicParam adasIntrinsicParam) {
        this.adasCalibInfo = adasCalibInfo;
        this.adasCalibResult = adasCalibResult;
        this.adasIntrinsicParam = adasIntrinsicParam;
    }
}
