/*
 * Describes a text watermark by its content source, font size in pixels, color and intervalSecond
 * on top of the inherited offset, and defines when two descriptions share one Watermark.
 */
package com.ralravex.camera.watermark.info;

import androidx.annotation.Nullable;

import com.ralravex.camera.watermark.content.ITextWatermarkContent;

import java.util.Objects;

public class TextWatermarkInfo extends BaseWatermarkInfo {

    public final int intervalSecond;
    /**
     * 水印内容
     */
    public final ITextWatermarkContent textContentType;
    /**
     * 字体大小
     */
    public final int sizeInPx;
    /**
     * 字体颜色
     */
    public final int color;

    public TextWatermarkInfo(int offsetX, int offsetY, int sizeInPx, int color, int intervalSecond, ITextWatermarkContent textContentType) {
        super(offsetX, offsetY);
        this.intervalSecond = intervalSecond;
        this.textContentType = textContentType;
        this.sizeInPx = sizeInPx;
        this.color = color;
    }


    public ITextWatermarkContent getTextWatermarkContent() {
        return textContentType;
    }

    /**
     * Two infos are equal when their content objects are of the same class and size, color and
     * intervalSecond match; offsets and the content instance are ignored. Example: the same
     * randomContent at (0,40) twice, or two instances of one anonymous class, compare equal.
     * textContentType must be non-null, since equals and hashCode call getClass on it.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextWatermarkInfo that = (TextWatermarkInfo) o;
        return textContentType.getClass() == that.textContentType.getClass() && sizeInPx == that.sizeInPx && color == that.color && intervalSecond == that.intervalSecond;
    }

    @Override
    public int hashCode() {
        return Objects.hash(textContentType.getClass(), sizeInPx, color, intervalSecond);
    }


    @Override
    public String toString() {
        return "Text{" +
                "x=" + offsetX +
                ",y=" + offsetY +
                ",type=" + textContentType +
                ",sizeInPx=" + sizeInPx +
                ",color=" + color +
                ",interval=" + intervalSecond +
                '}';
    }
}
