package com.arcsoft.visdrive.sdk.model.adas;

/**
 * 初始化需要的图像信息:
 * 图像格式。
 * 图像宽度。
 * 图像高度。
 */
public class ArcADASImageInitInfo {
    /**
     * Plain holder with no defaults, so all three ints start at 0.
     */
    public int imageFormat;
    public int width;
    public int height;
}
