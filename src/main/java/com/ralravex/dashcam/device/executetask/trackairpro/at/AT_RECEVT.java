/*
 * Validates and reports event recording settings: event recording time, recording time after
 * ignition off, and four 16-bit masks for picture and video events and their uploads. Each setting
 * is kept in TrackAirProMMKV. As in the other recording commands, getParamsKeys and encodeParams
 * are parallel positional arrays with null in slots not stored here, and checkParams checks
 * lengths before ranges.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class AT_RECEVT extends BaseAT {

    private static final String KEY_EVENT_RECORDING_TIME = "KEY_TRACK_AIR_PRO_RECEVT_EVENT_RECORDING_TIME";
    private static final String KEY_RECORDING_TIME_AFTER_IGNITION_OFF = "KEY_TRACK_AIR_PRO_RECEVT_RECORDING_TIME_AFTER_IGNITION_OFF";
    private static final String KEY_PICTURE_EVENT_MASK = "KEY_TRACK_AIR_PRO_RECEVT_PICTURE_EVENT_MASK";
    private static final String KEY_VIDEO_EVENT_MASK = "KEY_TRACK_AIR_PRO_RECEVT_VIDEO_EVENT_MASK";
    private static final String KEY_PICTURE_UPLOAD_MASK = "KEY_TRACK_AIR_PRO_RECEVT_PICTURE_UPLOAD_MASK";
    private static final String KEY_VIDEO_UPLOAD_MASK = "KEY_TRACK_AIR_PRO_RECEVT_VIDEO_UPLOAD_MASK";

    @Override
    public String[] getParamsKeys() {
        // Ten slots that line up with encodeParams; a null slot has no stored key.
        return new String[]{null, KEY_EVENT_RECORDING_TIME, KEY_RECORDING_TIME_AFTER_IGNITION_OFF, null, KEY_PICTURE_EVENT_MASK, KEY_VIDEO_EVENT_MASK, KEY_PICTURE_UPLOAD_MASK, KEY_VIDEO_UPLOAD_MASK, null, null};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{null, getEventRecordingTimeStr(), getRecordingTimeAfterIgnitionOffStr(), null, getPictureEventMaskStr(), getVideoEventMaskStr(), getPictureUploadMaskStr(), getVideoUploadMaskStr(), null, null};
    }

    @Override
    public boolean checkParams(String[] newValues) {
        boolean checkResult = super.checkParams(newValues);
        // Index 2 must be two characters, index 3 one, and indices 5 to 8 four, or each may be
        // empty; a one-digit time such as "9" fails here.
        checkResult = checkResult && (newValues[2].length() == 2 || newValues[2].isEmpty()) && (newValues[3].length() == 1 || newValues[3].isEmpty()) && (newValues[5].length() == 4 || newValues[5].isEmpty()) && (newValues[6].length() == 4 || newValues[6].isEmpty()) && (newValues[7].length() == 4 || newValues[7].isEmpty()) && (newValues[8].length() == 4 || newValues[8].isEmpty());
        if (!checkResult) {
            return false;
        }
        // Index 2 must be a decimal in 10..30 and index 3 a decimal in 3..5, so "05" passes the
        // length check but fails here. Indices 5 to 8 are hex in 0..0xFFFF, which any four hex
        // digits such as "0B08" satisfy.
        checkResult = checkResult && MatcherUtil.matchesRangeDEC(newValues[2], 10, 30) && MatcherUtil.matchesRangeDEC(newValues[3], 3, 5) && MatcherUtil.matchesHexIntRange(newValues[5], 0, 0xFFFF) && MatcherUtil.matchesHexIntRange(newValues[6], 0, 0xFFFF) && MatcherUtil.matchesHexIntRange(newValues[7], 0, 0xFFFF) && MatcherUtil.matchesHexIntRange(newValues[8], 0, 0xFFFF);
        return checkResult;
    }

    /**
     * Defaults: 30 for event time, 3 after ignition off, "0000" for the picture masks and "0B08"
     * for the video masks, all inside the ranges checked above.
     */
    public static String getEventRecordingTimeStr() {
        return TrackAirProMMKV.instance().get(KEY_EVENT_RECORDING_TIME, "30");
    }

    public static String getRecordingTimeAfterIgnitionOffStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORDING_TIME_AFTER_IGNITION_OFF, "3");
    }

    public static String getPictureEventMaskStr() {
        return TrackAirProMMKV.instance().get(KEY_PICTURE_EVENT_MASK, "0000");
    }

    public static String getVideoEventMaskStr() {
        return TrackAirProMMKV.instance().get(KEY_VIDEO_EVENT_MASK, "0B08");
    }

    public static String getPictureUploadMaskStr() {
        return TrackAirProMMKV.instance().get(KEY_PICTURE_UPLOAD_MASK, "0000");
    }

    public static String getVideoUploadMaskStr() {
        return TrackAirProMMKV.instance().get(KEY_VIDEO_UPLOAD_MASK, "0B08");
    }
}
