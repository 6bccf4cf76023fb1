// Stand-in for the ArcSoft VisDrive SDK's rectangle, absent from the tree.
package com.arcsoft.visdrive.sdk.model.common;

/**
 * 矩形区域（像素坐标）
 */
public class ArcRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    @Override
    public String toString() {
        return "ArcRect{" +
                "left=" + left +
                ", top=" + top +
                ", right=" + right +
                ", bottom=" + bottom +
                '}';
    }
}
