/*
 * ADAS initialization settings extending ArcInitParamBase. detectMask is built by OR-ing
 * ArcADASDetectMaskType flags, for example LDW | FCW = 0x1 | 0x2 = 0x3.
 */
package com.arcsoft.visdrive.sdk.model.adas;

import com.arcsoft.visdrive.sdk.model.common.ArcInitParamBase;

public class ArcADASInitParam extends ArcInitParamBase {
    /**
     * ADAS 初始化参数外参（标定结果）
     */
    public ArcADASCalibResult arcADASCalibResult;
    /**
     * 初始化需要的图像信息
     */
    public ArcADASImageInitInfo arcADASImageInitInfo;
    /**
     * 初始化模型路径
     */
    public String modelPath;
    /**
     * 初始化需要的内参数据
     */
    public ArcADASIntrinsicParam arcADASIntrinsicParam;
    /**
     * 初始化需要的标定信息
     */
    public ArcADASCalibInfo arcADASCalibInfo;
    /**
     * 算法检测类型，参考ArcADASDetectMaskType中的定义
     */
    public int detectMask;

    /**
     * Creates the image, intrinsic and calibration info objects but leaves arcADASCalibResult and
     * modelPath null.
     */
    public ArcADASInitParam() {
        arcADASImageInitInfo = new ArcADASImageInitInfo();
        arcADASIntrinsicParam = new ArcADASIntrinsicParam();
        arcADASCalibInfo = new ArcADASCalibInfo();
    }

}
