package com.arcsoft.visdrive.sdk.model.adas;

/**
 * 车道线数据
 */
public class ArcADASLaneLineRange {
    /**
     * 车道线检测到的最大距离
     */
    public float lineRange;
}
