// Stand-in for the ArcSoft VisDrive SDK's image format constant, absent from the tree: the values
// are the SDK's ASVL pixel-array formats for NV12 and NV21.
package com.arcsoft.visdrive.sdk.constant.common;

/**
 * 图像格式枚举
 */
public enum ArcImageFormat {
    ARC_IMAGE_FORMAT_NV12(0x801),
    ARC_IMAGE_FORMAT_NV21(0x802);

    public final int value;

    ArcImageFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
