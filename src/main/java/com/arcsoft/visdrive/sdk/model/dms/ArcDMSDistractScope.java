/*
 * Holds four integer head-angle limits for judging distraction: left and right yaw, and up and
 * down pitch. toString prints all four.
 */
package com.arcsoft.visdrive.sdk.model.dms;

//分心角度阈值
public class ArcDMSDistractScope {
    //左偏角度阈值
    public int leftYaw;
    //右偏角度阈值
    public int rightYaw;
    //上仰角度阈值
    public int upPitch;
    //下俯角度阈值
    public int downPitch;
    @Override
    public String toString() {
        return "ArcDMSDistractScope{" +
                "leftYaw=" + leftYaw +
                ", rightYaw=" + rightYaw +
                ", upPitch=" + upPitch +
                ", downPitch=" + downPitch +
                '}';
    }
}
