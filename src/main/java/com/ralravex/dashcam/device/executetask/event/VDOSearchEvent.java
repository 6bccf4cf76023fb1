/*
 * Mutable holder of string parameters for a query asking whether a video exists, with a toString
 * that quotes each value.
 */
package com.ralravex.dashcam.device.executetask.event;

/**
 * @Description 描述：AF会调用这个回复查询视频是否存在
 */
public class VDOSearchEvent {

    /**
     * Every field stays null until it is set, and toString then prints it as 'null' inside quotes.
     */
    public String queryType;
    public String videoSource;
    public String videoTime;
    public String preDuration;
    public String postDuration;
    public String duration;
    public String serialNumber;

    @Override
    public String toString() {
        return "VDOSearchEvent{" +
                "queryType='" + queryType + '\'' +
                ", videoSource='" + videoSource + '\'' +
                ", videoTime='" + videoTime + '\'' +
                ", preDuration='" + preDuration + '\'' +
                ", postDuration='" + postDuration + '\'' +
                ", duration='" + duration + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
