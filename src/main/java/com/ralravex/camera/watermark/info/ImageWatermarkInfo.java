/*
 * Describes an image watermark that is read from a file path.
 */
package com.ralravex.camera.watermark.info;

import androidx.annotation.Nullable;

import java.util.Objects;

public class ImageWatermarkInfo extends BaseWatermarkInfo {
    public String imagePath;

    public ImageWatermarkInfo(int offsetX, int offsetY, String imagePath) {
        super(offsetX, offsetY);
        this.imagePath = imagePath;
    }

    /**
     * Equality and hash use only imagePath, so infos with one path but different offsets share a
     * single Watermark in WatermarkManager, each drawn at its own offset.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImageWatermarkInfo image = (ImageWatermarkInfo) o;
        return Objects.equals(imagePath, image.imagePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imagePath);
    }

    @Override
    public String toString() {
        return "Image{" +
                "x=" + offsetX +
                ",y=" + offsetY +
                ",path='" + imagePath + '\'' +
                '}';
    }
}
