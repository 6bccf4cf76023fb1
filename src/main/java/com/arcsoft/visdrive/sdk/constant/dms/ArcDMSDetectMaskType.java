package com.arcsoft.visdrive.sdk.constant.dms;

/**
 * DMS 检测开关掩码，支持单开，可使用“|”组合多个检测类型
 */
public final class ArcDMSDetectMaskType {
    /**
     * 打电话
     */
    public static final int MOD_DMS_CALL = 0x00000001;
    /**
     * 抽烟
     */
    public static final int MOD_DMS_SMOKE = 0x00000002;
    /**
     * 闭眼
     */
    public static final int MOD_DMS_CLOSE_EYE = 0x00000004;
    /**
     * 打哈欠
     */
    public static final int MOD_DMS_YAWN = 0x00000008;
    /**
     * 分心
     */
    public static final int MOD_DMS_DISTRACT = 0x00000010;
    /**
     * 驾驶员异常
     */
    public static final int MOD_DMS_DRIVER_ABNORMAL = 0x00000020;
    /**
     * 红外阻断
     */
    public static final int MOD_DMS_IR_BLOCKING = 0x00000040;
    /**
     * 摄像头被遮挡
     */
    public static final int MOD_DMS_LENS_COVERED = 0x00000080;
    /**
     * 未系安全带
     */
    public static final int MOD_DMS_SEATBELT_UNFASTENED = 0x00000100;
}
