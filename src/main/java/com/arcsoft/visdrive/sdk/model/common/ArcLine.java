/*
 * Describes a line segment by two pixel points, and prints them in toString.
 */
package com.arcsoft.visdrive.sdk.model.common;

import android.graphics.Point;

//线段
public class ArcLine {
    //线段对应的像素坐标点
    public Point startPoint;
    public Point endPoint;

    //复制传入的坐标点
    public ArcLine(Point startPoint, Point endPoint) {
        // Passing null for either point throws NullPointerException here. Because new Points are
        // built, later changes to the caller's objects do not move the segment.
        this.startPoint = new Point(startPoint.x,startPoint.y);
        this.endPoint = new Point(endPoint.x,endPoint.y);
    }

    @Override
    public String toString() {
        return "ArcLine{" +
                "startPoint=" + startPoint +
                ", endPoint=" + endPoint +
                '}';
    }
}
