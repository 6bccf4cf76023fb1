/*
 * Holds DMS init settings, a model path and a bitwise detection mask, used as the module-specific
 * init parameter.
 */
package com.arcsoft.visdrive.sdk.model.dms;

import com.arcsoft.visdrive.sdk.model.common.ArcInitParamBase;

public class ArcDMSInitParam extends ArcInitParamBase {
    //最大长度为：256 字节
    public static final int DMS_MODEL_PATH_LENGTH_MAX = 256;
    //模型路径
    public String modelPath;
    //按位使用，疲劳驾驶检测配置
    public int detectMask;

}
