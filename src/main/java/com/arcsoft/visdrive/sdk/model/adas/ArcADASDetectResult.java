/*
 * Per-frame ADAS output: a detail object created by the constructor, an alarm mask, and a
 * departure type whose values 0 to 2 match ArcADASLaneDepType.
 */
package com.arcsoft.visdrive.sdk.model.adas;

public class ArcADASDetectResult {
    public ArcADASDetectResultDetail arcAdasDetectResultDetail;
    /**
     * Alarm Mask，报警信息
     */
    public int alarmMask;
    /**
     * 车道线偏离类型
     * 0: 不偏离 1: 向左偏离 2: 向右偏离
     */
    public int departureType;

    public ArcADASDetectResult() {
        arcAdasDetectResultDetail = new ArcADASDetectResultDetail();
    }
}
