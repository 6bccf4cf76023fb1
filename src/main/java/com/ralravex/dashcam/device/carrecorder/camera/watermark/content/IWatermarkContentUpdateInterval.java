/*
 * Builds fresh watermark text and gives how often, in milliseconds, to rebuild it.
 */
package com.ralravex.dashcam.device.carrecorder.camera.watermark.content;

public interface IWatermarkContentUpdateInterval {

    String updateContent();

    /**
     * 单位:ms
     */
    long getInterval();

}
