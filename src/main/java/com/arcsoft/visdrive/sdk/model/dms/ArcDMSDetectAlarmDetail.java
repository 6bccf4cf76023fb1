/*
 * Holds the distraction type reported with a DMS alarm, and prints it in toString.
 */
package com.arcsoft.visdrive.sdk.model.dms;

//疲劳检测检测结果值
public class ArcDMSDetectAlarmDetail {
    //分心类型
    public int distractType;

    @Override
    public String toString() {
        return "ArcDMSDetectAlarmDetail{" +
                "distractType=" + distractType +
                '}';
    }
}
