/*
 * One detected object in an ADAS frame: an Android Rect bounding box, an ArcADASObjectType code,
 * lateral and longitudinal distance in millimetres, relative speed in mm/s where positive means
 * approaching, and time to collision in seconds.
 */
package com.arcsoft.visdrive.sdk.model.adas;

import android.graphics.Rect;

public class ArcADASObjectInfo {
    /**
     * 矩形框坐标。
     */
    public Rect rect;
    /**
     * 对象类型，参考 ArcADASObjectType
     */
    public int objType;
    /**
     * 对象和相机的横向距离，单位毫米。
     */
    public float xDistance;
    /**
     * 对象和相机的纵向距离，单位毫米。
     */
    public float yDistance;
    /**
     * 对象和相机的相对横向速度，负数为远离，正数为接近，单位为毫米/秒。
     */
    public float xSpeed;
    /**
     * 对象和相机的相对纵向速度，负数为远离，正数为接近，单位为毫米/秒。
     */
    public float ySpeed;
    /**
     * 潜在碰撞时间，单位为秒。
     */
    public float ttc;

    @Override
    public String toString() {
        // rect is joined by string concatenation, so an unset Rect prints as null rather than
        // throwing.
        return "ArcADASObjectInfo{" +
                "objType=" + objType +
                ", rect=" + rect +
                ", xDistance=" + xDistance +
                ", yDistance=" + yDistance +
                ", xSpeed=" + xSpeed +
                ", ySpeed=" + ySpeed +
                ", ttc=" + ttc +
                '}';
    }
}
