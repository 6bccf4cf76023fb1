/*
 * Pedestrian collision warning tuning: a brake time in milliseconds and two pixel margins. All are
 * floats that stay 0 until set, and toString prints them for logging.
 */
package com.arcsoft.visdrive.sdk.model.adas;

/**
 * PCW 算法工作参数
 */
public class ArcADASPCWParam {
    /**
     * 制动时间，单位为毫秒，误报较多可尝试增大，漏报较多可尝试减小。
     */
    public float brakeTime;
    /**
     * 底部距离，单位为像素，不建议修改，误报较多可尝试增大，漏报较多可尝试减小。
     */
    public float bottomExtraWidth;
    /**
     * 高度，单位为像素，不建议修改，误报较多可尝试减小，漏报较多可尝试增大。
     */
    public float extraHeight;

    @Override
    public String toString() {
        return "ArcADASPCWParam{" +
                "brakeTime=" + brakeTime +
                ", bottomExtraWidth=" + bottomExtraWidth +
                ", extraHeight=" + extraHeight +
                '}';
    }
}
