/*
 * Display contract for a watermark content: whether it shows, and how to reload its display
 * settings.
 */
package com.ralravex.dashcam.device.carrecorder.camera.watermark.content;

public interface IWatermarkContentDisplayParameter {

    /**
     * 是否显示
     */
    boolean isShow();

    /**
     * 更新水印显示参数
     */
    void refreshParameter();
}
