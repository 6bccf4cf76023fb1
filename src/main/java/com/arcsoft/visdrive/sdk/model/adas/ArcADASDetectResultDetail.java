/*
 * Holds detected objects and lane lines; the arrays are not allocated here, and objCount and
 * lineCount give how many entries to read. ARC_ADAS_MAX_ALARM_NUM is 10.
 */
package com.arcsoft.visdrive.sdk.model.adas;

public class ArcADASDetectResultDetail {
    /**
     * 最大报警数量
     */
    public final static int ARC_ADAS_MAX_ALARM_NUM = 10;
    /**
     * 检测到的对象,根据MaskType进行判定。
     */
    public ArcADASObjectInfo[] arcAdasObjectInfoArray;
    /**
     * 车道线
     */
    public ArcADASLaneLineInfo[] arcAdasLaneLineInfoArray;
    /**
     * objectInfoArray信息到object个数
     */
    public int objCount;
    /**
     * lineInfoArray信息到line个数
     */
    public int lineCount;
}
