/*
 * Groups single-frame and multi-frame alarm settings for DMS. Both parts start as new objects
 * whose fields stay zero until set, so callers fill them in place.
 */
package com.arcsoft.visdrive.sdk.model.dms;

import com.arcsoft.visdrive.sdk.model.common.ArcAlarmParam;
import com.arcsoft.visdrive.sdk.model.common.ArcMultiFrameAlarmParam;

public class ArcDMSAlarmParam {
    //报警参数
    public ArcAlarmParam arcAlarmParam = new ArcAlarmParam();
    //多帧报警参数
    public ArcMultiFrameAlarmParam multiFrameAlarmParam = new ArcMultiFrameAlarmParam();

    @Override
    public String toString() {
        return "ArcDMSAlarmParam{" +
                "arcAlarmParam=" + arcAlarmParam +
                ", multiFrameAlarmParam=" + multiFrameAlarmParam +
                '}';
    }
}
