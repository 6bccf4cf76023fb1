/*
 * Holds the picture-capture settings carried by the GTPRS AT command and reads them back from
 * TrackAirMMKV, with a fixed default for any key never written. getParamsKeys and encodeParams
 * list the same seven settings in the same order, so slot i of the encoded array holds the stored
 * value for key i. checkParams validates an incoming parameter array field by field after the base
 * class check. The static typed getters turn the stored strings into byte, int or boolean values
 * for callers elsewhere.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessagePRS {

    /**
     * Source-retained byte codes for the camera source setting; 0 to 3 is exactly the range
     * checkParams accepts for that field.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraSource {
        byte DISABLE = 0;
        byte FRONT_CAMERA = 1;
        byte INTERIOR_CAMERA = 2;
        byte BOTH = 3;
    }

    public static class At extends BaseAtMessage {

        @Override
        public boolean isNeedPost() {
            return true;
        }

        @Override
        public String[] getParamsKeys() {
            // Storage keys in wire order; each string is repeated literally in its getter below,
            // so a key changed here must be changed there too or the two read different entries.
            return new String[]{
                    "AT+GTPRSCAMERA_SOURCE",
                    "AT+GTPRSPICTURE_INTERVAL",
                    "AT+GTPRSFRONT_CAMERA_PICTURE_RESOLUTION",
                    "AT+GTPRSFRONT_CAMERA_COMPRESSION_QUALITY",
                    "AT+GTPRSINTERIOR_CAMERA_PICTURE_RESOLUTION",
                    "AT+GTPRSINTERIOR_CAMERA_COMPRESSION_QUALITY",
                    "AT+GTPRSUPLOAD_BY_FTP"
            };
        }

        @Override
        public String[] encodeParams() {
            // Eight slots against seven keys: the first seven are the current stored values in key
            // order and the last is left null.
            return new String[]{getCameraSourceStr(), getPictureIntervalStr(),
                    getFrontCameraPictureResolutionStr(), getFrontCameraCompressionQualityStr(),
                    getInteriorCameraPictureResolutionStr(), getInteriorCameraCompressionQualityStr(),
                    getUploadByFTPStr(), null};
        }

        @Override
        public boolean checkParams(String[] params) {
            // The incoming array is read from index 1, so params[i] lines up with key i - 1; the
            // array must hold at least eight entries or these reads throw
            // ArrayIndexOutOfBoundsException.
            String cameraSource = params[1];
            String pictureInterval = params[2];
            String frontCameraPictureResolution = params[3];
            String frontCameraCompressionQuality = params[4];
            String interiorCameraPictureResolution = params[5];
            String interiorCameraCompressionQuality = params[6];
            String uploadByFtp = params[7];
            // The && chain stops at the first failing field; the interval must be a decimal from
            // 60 to 3600, and the interior resolution range starts at 1 while the front one starts
            // at 0.
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_3(cameraSource)
                    && MatcherUtil.matchesRangeDEC(pictureInterval, 60, 3600)
                    && MatcherUtil.matchesRange0_3(frontCameraPictureResolution)
                    && MatcherUtil.matchesRange0_2(frontCameraCompressionQuality)
                    && MatcherUtil.matchesRange1_3(interiorCameraPictureResolution)
                    && MatcherUtil.matchesRange0_2(interiorCameraCompressionQuality)
                    && MatcherUtil.matchesRange0_1(uploadByFtp);
        }

        public static String getCameraSourceStr() {
            return TrackAirMMKV.instance().get("AT+GTPRSCAMERA_SOURCE", "0");
        }

        public static String getPictureIntervalStr() {
            // The default of 60 sits on the lower bound checkParams enforces for the interval.
            return TrackAirMMKV.instance().get("AT+GTPRSPICTURE_INTERVAL", "60");
        }

        public static String getFrontCameraPictureResolutionStr() {
            return TrackAirMMKV.instance().get("AT+GTPRSFRONT_CAMERA_PICTURE_RESOLUTION", "1");
        }

        public static String getFrontCameraCompressionQualityStr() {
            return TrackAirMMKV.instance().get("AT+GTPRSFRONT_CAMERA_COMPRESSION_QUALITY", "2");
        }

        public static String getInteriorCameraPictureResolutionStr() {
            return TrackAirMMKV.instance().get("AT+GTPRSINTERIOR_CAMERA_PICTURE_RESOLUTION", "2");
        }

        public static String getInteriorCameraCompressionQualityStr() {
            return TrackAirMMKV.instance().get("AT+GTPRSINTERIOR_CAMERA_COMPRESSION_QUALITY", "2");
        }

        public static String getUploadByFTPStr() {
            return TrackAirMMKV.instance().get("AT+GTPRSUPLOAD_BY_FTP", "0");
        }

        public static byte getCameraSource() {
            // With nothing stored this parses the default "0", the CameraSource.DISABLE code.
            return NumberUtils.parseByte(getCameraSourceStr());
        }

        public static int getPictureInterval() {
            return NumberUtils.parseInt(getPictureIntervalStr());
        }

        public static boolean isUploadByFTP() {
            // Only the exact text "1" counts as enabled; the default "0" and any other stored text
            // give false.
            return "1".equals(getUploadByFTPStr());
        }

        public static byte getFrontCameraPictureResolution() {
            return NumberUtils.parseByte(getFrontCameraPictureResolutionStr());
        }

        public static byte getFrontCameraCompressionQuality() {
            return NumberUtils.parseByte(getFrontCameraCompressionQualityStr());
        }

        public static byte getInteriorCameraPictureResolution() {
            return NumberUtils.parseByte(getInteriorCameraPictureResolutionStr());
        }

        public static byte getInteriorCameraCompressionQuality() {
            return NumberUtils.parseByte(getInteriorCameraCompressionQualityStr());
        }

    }
}
