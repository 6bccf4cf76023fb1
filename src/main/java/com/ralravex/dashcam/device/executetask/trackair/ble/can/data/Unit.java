/*
 * Unit suffixes as DoubleLongUnitEntity splits them off; isUnit compares against these exactly, so
 * case and spelling must match.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can.data;

public class Unit {
    // 公里
    public static final String KM = "km";
    // 英里
    public static final String MI = "mi";
    // 升每小时
    public static final String L_H = "l/h";
    // 升每百公里
    public static final String L_100KM = "l/100km";
    // 小时
    public static final String H = "h";
    // 秒
    public static final String S = "s";
    public static final String IMP = "imp";
}
