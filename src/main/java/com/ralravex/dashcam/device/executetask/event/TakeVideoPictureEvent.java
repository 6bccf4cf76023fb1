/*
 * Mutable parameter holder for a video or picture capture request. It is mostly strings, with a
 * byte request type and two source-only annotation types that hold named byte constants.
 */
package com.ralravex.dashcam.device.executetask.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @Description 描述：拍摄视频图片参数封装
 */
public class TakeVideoPictureEvent {
    public String inputVideoSource;
    /**
     * Expected to be one of the TakeVideoPictureType values, 0 for a normal-interval capture or 1
     * for an RTO picture, though nothing here enforces that range.
     */
    public byte takeVideoPictureType;
    public String queryType;
    public String pictureSource;
    public String pictureTime;
    public String pictureCount;
    public String frontCameraResolution;
    public String frontCameraQuality;
    public String interiorCameraResolution;
    public String interiorCameraQuality;
    //0 表示 FTP 1 表示 report
    public String uploadType;
    public String serialNumber;

    /**
     * SOURCE retention drops the annotation after compilation; only its constants stay usable, and
     * they compile to plain byte values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TakeVideoPictureType {
        byte BY_NORMAL_INTERVAL = 0;
        byte BY_RTO_PIC = 1;
    }

    /**
     * Byte constants for the upload target. The uploadType field above is a String, so comparing
     * it with these constants needs a conversion.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PictureUploadType {
        byte FTP = 0;
        byte REPORT = 1;
    }

    @Override
    public String toString() {
        return "TakeVideoPictureEvent{" +
                "inputVideoSource='" + inputVideoSource + '\'' +
                ", takeVideoPictureType=" + takeVideoPictureType +
                ", queryType='" + queryType + '\'' +
                ", pictureSource='" + pictureSource + '\'' +
                ", pictureTime='" + pictureTime + '\'' +
                ", pictureCount='" + pictureCount + '\'' +
                ", frontCameraResolution='" + frontCameraResolution + '\'' +
                ", frontCameraQuality='" + frontCameraQuality + '\'' +
                ", interiorCameraResolution='" + interiorCameraResolution + '\'' +
                ", interiorCameraQuality='" + interiorCameraQuality + '\'' +
                ", uploadType='" + uploadType + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
