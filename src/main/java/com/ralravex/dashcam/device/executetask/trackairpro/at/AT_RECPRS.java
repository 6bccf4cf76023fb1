/*
 * Holds the periodic picture-snapshot settings for the AT+RECPRS command. These are the record
 * mode, camera source, snapshot interval, front and interior resolution and quality, and whether
 * captures are uploaded to FTP. Values are stored as strings in TrackAirProMMKV and read back by
 * static getters with defaults from Parameters. getParamsKeys and encodeParams produce
 * index-aligned arrays of keys and current values, and checkParams validates an incoming array in
 * the same field order.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

/**
 * AT+RECPRS 图片快照参数
 * Format: AT+RECPRS=<Record_mode>,<Camera_source>,<Snapshot_interval>,<Pictures_Resolution>,
 * <Snapshot_video_quality>,<Interior_Picture_resolution>,<Interior_Picture_quality>,
 * <Upload_photo_capture_photos_to_FTP_server>
 */
public class AT_RECPRS extends BaseAT {

    /**
     * These keys share field names with AT_RECPPC but use a RECPRS prefix, so the two commands
     * keep separate stored values.
     */
    private static final String KEY_RECORD_MODE = "KEY_TRACK_AIR_PRO_RECPRS_RECORD_MODE";
    private static final String KEY_CAMERA_SOURCE = "KEY_TRACK_AIR_PRO_RECPRS_CAMERA_SOURCE";
    private static final String KEY_SNAPSHOT_INTERVAL = "KEY_TRACK_AIR_PRO_RECPRS_SNAPSHOT_INTERVAL";
    private static final String KEY_FRONT_CAMERA_PICTURE_RESOLUTION =
            "KEY_TRACK_AIR_PRO_RECPRS_FRONT_CAMERA_PICTURE_RESOLUTION";
    private static final String KEY_FRONT_CAMERA_COMPRESSION_QUALITY =
            "KEY_TRACK_AIR_PRO_RECPRS_FRONT_CAMERA_COMPRESSION_QUALITY";
    private static final String KEY_INTERIOR_CAMERA_PICTURE_RESOLUTION =
            "KEY_TRACK_AIR_PRO_RECPRS_INTERIOR_CAMERA_PICTURE_RESOLUTION";
    private static final String KEY_INTERIOR_CAMERA_COMPRESSION_QUALITY =
            "KEY_TRACK_AIR_PRO_RECPRS_INTERIOR_CAMERA_COMPRESSION_QUALITY";
    private static final String KEY_UPLOAD_FTP = "KEY_TRACK_AIR_PRO_RECPRS_UPLOAD_FTP";


    @Override
    public String[] getParamsKeys() {
        // Slot 0 and the final slot 9 are null. Slots 1 to 8 are the eight stored fields in
        // command order, and encodeParams must mirror these positions.
        return new String[]{null, KEY_RECORD_MODE, KEY_CAMERA_SOURCE,
                KEY_SNAPSHOT_INTERVAL, KEY_FRONT_CAMERA_PICTURE_RESOLUTION, KEY_FRONT_CAMERA_COMPRESSION_QUALITY,
                KEY_INTERIOR_CAMERA_PICTURE_RESOLUTION, KEY_INTERIOR_CAMERA_COMPRESSION_QUALITY,
                KEY_UPLOAD_FTP, null};
    }

    @Override
    public String[] encodeParams() {
        // Built from the getters at call time, in the same slot order as getParamsKeys.
        return new String[]{null, getRecordModeStr(), getCameraSourceStr(),
                getSnapshotIntervalStr(), getFrontCameraPictureResolutionStr(), getFrontCameraCompressionQualityStr(),
                getInteriorCameraPictureResolutionStr(), getInteriorCameraCompressionQualityStr(),
                getUploadFTPStr(), null};
    }

    /**
     * Validation reads params[2] through params[9], with params[n] checked against the rule for
     * key slot n-1. Short-circuiting && keeps these reads behind super.checkParams.
     */
    @Override
    public boolean checkParams(String[] params) {
        // The snapshot interval in params[4] is the only multi-character field. It may be up to
        // four characters and is passed to matchesRangeDEC with bounds 60 and 3600, so "60" and
        // "3600" fit the length rule while "03600" is rejected by length alone. Camera source and
        // interior resolution accept 1 to 3, front resolution 0 to 3, the quality fields 0 to 2,
        // and the record mode and FTP upload 0 or 1.
        return super.checkParams(params)
                && (params[2].length() == 1 || params[2].isEmpty())
                && (params[3].length() == 1 || params[3].isEmpty()) && (params[4].length() <= 4)
                && (params[5].length() == 1 || params[5].isEmpty())
                && (params[6].length() == 1 || params[6].isEmpty())
                && (params[7].length() == 1 || params[7].isEmpty())
                && (params[8].length() == 1 || params[8].isEmpty())
                && (params[9].length() == 1 || params[9].isEmpty())
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[2]) && MatcherUtil.matcherArr(Arrays.asList(1, 2, 3), params[3])
                && MatcherUtil.matchesRangeDEC(params[4], 60, 3600)
                && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2, 3), params[5])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2), params[6]) && MatcherUtil.matcherArr(Arrays.asList(1, 2, 3), params[7])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2), params[8]) && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[9]);
    }

    /**
     * Defaults used when a key is absent. The interval default "60" equals the lower bound checked
     * for params[4], and camera source "1" is the lowest value its check admits.
     */
    private static final class Parameters {

        // default: 0
        private static final String RECORD_MODE = "0";

        // default: 1
        private static final String CAMERA_SOURCE = "1";

        // default: 60
        private static final String SNAPSHOT_INTERVAL = "60";

        // default: 1
        private static final String FRONT_CAMERA_PICTURE_RESOLUTION = "1";

        // default: 2
        private static final String FRONT_CAMERA_COMPRESSION_QUALITY = "2";

        // default: 2
        private static final String INTERIOR_CAMERA_PICTURE_RESOLUTION = "2";

        // default: 2
        private static final String INTERIOR_CAMERA_COMPRESSION_QUALITY = "2";

        // default: 0
        private static final String UPLOAD_FTP = "0";

    }

    /**
     * Every getter looks up its own key in the TrackAirProMMKV singleton and returns the
     * Parameters constant when nothing is stored.
     */
    public static String getRecordModeStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_MODE, Parameters.RECORD_MODE);
    }

    public static String getCameraSourceStr() {
        return TrackAirProMMKV.instance().get(KEY_CAMERA_SOURCE, Parameters.CAMERA_SOURCE);
    }

    public static String getSnapshotIntervalStr() {
        return TrackAirProMMKV.instance().get(KEY_SNAPSHOT_INTERVAL, Parameters.SNAPSHOT_INTERVAL);
    }

    public static String getFrontCameraPictureResolutionStr() {
        return TrackAirProMMKV.instance().get(KEY_FRONT_CAMERA_PICTURE_RESOLUTION, Parameters.FRONT_CAMERA_PICTURE_RESOLUTION);
    }

    public static String getFrontCameraCompressionQualityStr() {
        return TrackAirProMMKV.instance().get(KEY_FRONT_CAMERA_COMPRESSION_QUALITY, Parameters.FRONT_CAMERA_COMPRESSION_QUALITY);
    }

    public static String getInteriorCameraPictureResolutionStr() {
        return TrackAirProMMKV.instance().get(KEY_INTERIOR_CAMERA_PICTURE_RESOLUTION, Parameters.INTERIOR_CAMERA_PICTURE_RESOLUTION);
    }

    public static String getInteriorCameraCompressionQualityStr() {
        return TrackAirProMMKV.instance().get(KEY_INTERIOR_CAMERA_COMPRESSION_QUALITY, Parameters.INTERIOR_CAMERA_COMPRESSION_QUALITY);
    }

    public static String getUploadFTPStr() {
        return TrackAirProMMKV.instance().get(KEY_UPLOAD_FTP, Parameters.UPLOAD_FTP);
    }

}
