/*
 * Stores the camera id and photo resolution in TrackAirMMKV at key slots 0 and 3 of an eight-slot
 * layout whose other slots are null. checkParams validates them at params[1] and params[4], one
 * position ahead of their key slots.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessageTAP extends BaseAtMessage {
    private static final String KEY_CAMERA_ID = "AT+GTTAPCAMERA_ID";
    private static final String KEY_PHOTO_RESOLUTION = "AT+GTTAPPHOTO_RESOLUTION";

    @Override
    public boolean isNeedPost() {
        return true;
    }

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_CAMERA_ID, // 0
                null,
                null,
                KEY_PHOTO_RESOLUTION, // 3
                null,
                null,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        String cameraId = getCameraIdStr();
        String photoResolution = getPhotoResolutionStr();
        return new String[]{
                cameraId, null, null, photoResolution, null, null, null, null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        if (!super.checkParams(params)) {
            return false;
        }
        // Camera id must be 0-3 and resolution 1-3; the stored defaults "0" and "2" fall inside
        // those ranges.
        return (MatcherUtil.matchesRange0_3(params[1]) &&
                MatcherUtil.matchesRange1_3(params[4]));
    }

    public static String getCameraIdStr() {
        return TrackAirMMKV.instance().get(KEY_CAMERA_ID, "0");
    }

    public static String getPhotoResolutionStr() {
        return TrackAirMMKV.instance().get(KEY_PHOTO_RESOLUTION, "2");
    }
}
