/*
 * Identifies a frame by camera id, width and height in pixels; WatermarkManager keys its per-frame
 * placement lists by it.
 */
package com.ralravex.camera.watermark.info;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * 帧的信息：帧的宽高
 */
public class FrameInfo {

    /**
     * 帧宽度，单位px
     */
    public int frameWidth;
    /**
     * 帧高度，单位px
     */
    public int frameHeight;

    public String cameraId;


    public FrameInfo(String cameraId, int frameWidth, int frameHeight) {
        this.cameraId = cameraId;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * All three fields must match with an exact class match, so a fresh FrameInfo built for each
     * call finds the list stored under an earlier equal one.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FrameInfo frameInfo = (FrameInfo) o;
        return frameWidth == frameInfo.frameWidth && frameHeight == frameInfo.frameHeight && Objects.equals(cameraId, frameInfo.cameraId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cameraId, frameWidth, frameHeight);
    }

    /**
     * Compact form used in WatermarkManager log lines.
     */
    @Override
    public String toString() {
        return "{id='" + cameraId + "',w=" + frameWidth + ",h=" + frameHeight + '}';
    }
}
