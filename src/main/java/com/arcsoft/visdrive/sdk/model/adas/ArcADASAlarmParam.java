/*
 * Wrapper for ADAS alarm settings whose constructor creates a non-null ArcAlarmParam to fill in.
 */
package com.arcsoft.visdrive.sdk.model.adas;

import com.arcsoft.visdrive.sdk.model.common.ArcAlarmParam;

/**
 * ADAS 报警参数
 */

public class ArcADASAlarmParam {
    public ArcAlarmParam arcAlarmParam;

    public ArcADASAlarmParam() {
        arcAlarmParam = new ArcAlarmParam();
    }
}
