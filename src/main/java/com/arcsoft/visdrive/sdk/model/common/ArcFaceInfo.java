/*
 * Holds one detected face: its yaw, pitch and roll angles and its bounding box as an Android Rect.
 * toString prints all four fields.
 */
package com.arcsoft.visdrive.sdk.model.common;

import android.graphics.Rect;

//人脸检测结果
public class ArcFaceInfo {
    //人脸方向左右
    public float yaw;
    //人脸方向上下
    public float pitch;
    //人脸方向翻转
    public float roll;
    //人脸框
    public Rect faceRect;

    @Override
    public String toString() {
        return "ArcFaceInfo{" +
                "yaw=" + yaw +
                ", pitch=" + pitch +
                ", roll=" + roll +
                ", faceRect=" + faceRect +
                '}';
    }
}
