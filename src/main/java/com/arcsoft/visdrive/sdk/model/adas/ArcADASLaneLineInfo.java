/*
 * One detected lane line: sample points in arcLine, a position index from 0 (left outer) to 3
 * (right outer), type and colour codes from ArcADASLaneLineType and ArcADASLaneLineColorType, and
 * its distance to the car.
 */
package com.arcsoft.visdrive.sdk.model.adas;

import com.arcsoft.visdrive.sdk.model.common.ArcLine;

public class ArcADASLaneLineInfo {
    /**
     * 样本点的坐标数组指针(0表示车道线左侧点，1表示右侧点）。
     */
    public ArcLine arcLine;
    /**
     * 主车道线标示(车身两侧各两条)0：左侧外车道1：左侧内车道2：右侧内车道3：右侧外车道
     */
    public int main;
    /**
     * 车道线类型，如实/虚线。
     */
    public int laneLineType;
    /**
     * 车道线颜色信息。
     */
    public int laneLineColor;
    /**
     * 车道线到车的距离
     */
    public float distance;

    @Override
    public String toString() {
        // arcLine comes last and is joined by string concatenation, so it uses ArcLine's own
        // toString, or prints null when unset.
        return "ArcADASLaneLineInfo{" +
                "main=" + main +
                ", laneLineType=" + laneLineType +
                ", laneLineColor=" + laneLineColor +
                ", distance=" + distance +
                ", arcLine=" + arcLine +
                '}';
    }
}
