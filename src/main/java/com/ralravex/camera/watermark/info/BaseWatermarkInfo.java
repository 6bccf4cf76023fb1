/*
 * Holds the pixel offset shared by all watermark infos; its equals and hashCode throw, so each
 * subclass used as a map key must override both.
 */
package com.ralravex.camera.watermark.info;

import androidx.annotation.Nullable;

public abstract class BaseWatermarkInfo {
    public int offsetX;
    public int offsetY;

    public BaseWatermarkInfo(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        throw new RuntimeException("不需要调用父类方法");
    }

    @Override
    public int hashCode() {
        throw new RuntimeException("不需要调用父类方法");
    }
}
