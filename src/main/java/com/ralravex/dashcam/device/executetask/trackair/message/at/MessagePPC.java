/*
 * Stores five picture settings in TrackAirMMKV: a mode flag, and the resolution and compression
 * quality for both the front and the interior camera. checkParams validates an incoming command
 * field by field. encodeParams reports the stored strings, and the typed getters parse the same
 * strings into bytes for other code to use.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessagePPC {
    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    "AT+GTPPCKEY_PICTURE_PARAMETER_CONF_MODE",
                    "AT+GTPPCFRONT_CAMERA_PICTURE_RESOLUTION",
                    "AT+GTPPCFRONT_CAMERA_COMPRESSION_QUALITY",
                    "AT+GTPPCINTERIOR_CAMERA_PICTURE_RESOLUTION",
                    "AT+GTPPCINTERIOR_CAMERA_COMPRESSION_QUALITY"
            };
        }

        @Override
        public String[] encodeParams() {
            // Eight slots, of which only the first five are filled; the rest stay null.
            String[] encodeParams = new String[8];
            encodeParams[0] = getModeStr();
            encodeParams[1] = getFrontCameraPictureResolutionStr();
            encodeParams[2] = getFrontCameraCompressionQualityStr();
            encodeParams[3] = getInteriorCameraPictureResolutionStr();
            encodeParams[4] = getInteriorCameraCompressionQualityStr();
            return encodeParams;
        }

        @Override
        public boolean checkParams(String[] params) {
            // params[1] to params[5] follow the key order. The interior resolution alone has a
            // range starting at 1, while front resolution allows 0 to 3 and both quality fields
            // allow 0 to 2.
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_1(params[1])
                    && MatcherUtil.matchesRange0_3(params[2])
                    && MatcherUtil.matchesRange0_2(params[3])
                    && MatcherUtil.matchesRange1_3(params[4])
                    && MatcherUtil.matchesRange0_2(params[5]);
        }

        public static String getModeStr() {
            // Defaults are mode 0, front resolution 1, and 2 for each of the other three, so a
            // fresh device reports "0,1,2,2,2".
            return TrackAirMMKV.instance().get("AT+GTPPCKEY_PICTURE_PARAMETER_CONF_MODE", "0");
        }

        public static String getFrontCameraPictureResolutionStr() {
            return TrackAirMMKV.instance().get("AT+GTPPCFRONT_CAMERA_PICTURE_RESOLUTION", "1");
        }

        public static String getFrontCameraCompressionQualityStr(){
            return TrackAirMMKV.instance().get("AT+GTPPCFRONT_CAMERA_COMPRESSION_QUALITY", "2");
        }

        public static String getInteriorCameraPictureResolutionStr(){
            return TrackAirMMKV.instance().get("AT+GTPPCINTERIOR_CAMERA_PICTURE_RESOLUTION", "2");
        }

        public static String getInteriorCameraCompressionQualityStr(){
           return  TrackAirMMKV.instance().get("AT+GTPPCINTERIOR_CAMERA_COMPRESSION_QUALITY", "2");
        }

        public static boolean isModeEnable(){
            // Only the exact string "1" enables the mode.
            return "1".equals(getModeStr());
        }

        public static byte getFrontCameraPictureResolution(){
            // Each byte getter parses the stored string, or its default when nothing is saved,
            // through NumberUtils.parseByte.
            return NumberUtils.parseByte(getFrontCameraPictureResolutionStr());
        }

        public static byte getFrontCameraCompressionQuality(){
            return NumberUtils.parseByte(getFrontCameraCompressionQualityStr());
        }

        public static byte getInteriorCameraPictureResolution(){
            return NumberUtils.parseByte(getInteriorCameraPictureResolutionStr());
        }

        public static byte getInteriorCameraCompressionQuality(){
            return NumberUtils.parseByte(getInteriorCameraCompressionQualityStr());
        }
    }
}
