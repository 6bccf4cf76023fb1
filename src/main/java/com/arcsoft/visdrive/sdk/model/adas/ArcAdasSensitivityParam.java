/*
 * Per-feature ADAS sensitivity with defaults of -0.3 for LDW and 1.0 for FCW, HMW and PCW. The
 * ranges are only documented; nothing here clamps a value. FCW_SEN_MIN and FCW_SEN_MAX give the
 * 0.0 to 2.0 bounds of the FCW range.
 */
package com.arcsoft.visdrive.sdk.model.adas;

/**
 * ADAS 检测灵敏度参数
 */

public class ArcAdasSensitivityParam {
    /**
     * FCW检测灵敏度的最大值
     */
    public static final float FCW_SEN_MAX = 2.0f;
    /**
     * FCW检测灵敏度的最小值
     */
    public static final float FCW_SEN_MIN = 0.0f;
    /**
     * LDW检测灵敏度，范围[-1.0 - 1.0]，默认：-0.3f
     */
    public float ldwSensitivity = -0.3f;
    /**
     * FCW检测灵敏度，范围[0.0 - 2.0]，默认：1.0f
     */
    public float fcwSensitivity = 1.0f;
    /**
     * HMW检测灵敏度范围[0.0 - 2.0]，默认：1.0f
     */
    public float hmwSensitivity = 1.0f;
    /**
     * PCW检测灵敏度范围[0.0 - 2.0]，默认：1.0f
     */
    public float pcwSensitivity = 1.0f;

    @Override
    public String toString() {
        // Prints all four sensitivities in declaration order, LDW first.
        return "ArcAdasSensitivityParam{" +
                "ldwSensitivity=" + ldwSensitivity +
                ", fcwSensitivity=" + fcwSensitivity +
                ", hmwSensitivity=" + hmwSensitivity +
                ", pcwSensitivity=" + pcwSensitivity +
                '}';
    }
}
