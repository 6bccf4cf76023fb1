/*
 * Validates and reports recording settings: record mode, interior camera, audio, recording beep
 * and the video quality of each camera. Each setting is stored in TrackAirProMMKV with its own
 * default. getParamsKeys and encodeParams are parallel 11-slot arrays in which null marks a
 * position with no stored key. checkParams first requires six fields to be one character or empty,
 * then requires each to be one of its allowed digits.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

public class AT_REC extends BaseAT {

    private static final String KEY_RECORD_MODE = "KEY_TRACK_AIR_PRO_REC_RECORD_MODE";
    private static final String KEY_INTERIOR_CAMERA_ON = "KEY_TRACK_AIR_PRO_REC_INTERIOR_CAMERA_ON";
    private static final String KEY_RECORD_AUDIO = "KEY_TRACK_AIR_PRO_REC_RECORD_AUDIO";
    private static final String KEY_RECORDING_BEEP = "KEY_TRACK_AIR_PRO_REC_RECORDING_BEEP";
    private static final String KEY_VIDEO_QUALITY_OF_FRONT_CAMERA = "KEY_TRACK_AIR_PRO_REC_VIDEO_QUALITY_OF_FRONT_CAMERA";
    private static final String KEY_VIDEO_QUALITY_OF_INTERIOR_CAMERA = "KEY_TRACK_AIR_PRO_REC_VIDEO_QUALITY_OF_INTERIOR_CAMERA";

    @Override
    public String[] getParamsKeys() {
        // Slots are positional, and each null here pairs with the null in the same slot of
        // encodeParams. A new field must be added at the same index in both arrays.
        return new String[]{null, KEY_RECORD_MODE, KEY_INTERIOR_CAMERA_ON, KEY_RECORD_AUDIO, KEY_RECORDING_BEEP, null, KEY_VIDEO_QUALITY_OF_FRONT_CAMERA, KEY_VIDEO_QUALITY_OF_INTERIOR_CAMERA, null, null, null};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{null, getRecordModeStr(), getInteriorCameraOnStr(), getRecordAudioStr(), getRecordingBeepStr(), null, getVideoQualityOfFrontCameraStr(), getVideoQualityOfInteriorCameraStr(), null, null, null};
    }

    @Override
    public boolean checkParams(String[] newValues) {
        boolean checkResult = super.checkParams(newValues);
        // Lengths are checked first; the value checks below run only when every length passes.
        checkResult = checkResult && (newValues[2].length() == 1 || newValues[2].isEmpty()) && (newValues[3].length() == 1 || newValues[3].isEmpty()) && (newValues[4].length() == 1 || newValues[4].isEmpty()) && (newValues[5].length() == 1 || newValues[5].isEmpty()) && (newValues[7].length() == 1 || newValues[7].isEmpty()) && (newValues[8].length() == 1 || newValues[8].isEmpty());
        if (!checkResult) {
            return false;
        }
        // Indices 2 to 5 accept 0 or 1, and indices 7 and 8 accept 0, 1 or 2; for example "2" at
        // index 3 fails.
        checkResult = checkResult && MatcherUtil.matcherArr(Arrays.asList(0, 1), newValues[2]) && MatcherUtil.matcherArr(Arrays.asList(0, 1), newValues[3]) && MatcherUtil.matcherArr(Arrays.asList(0, 1), newValues[4]) && MatcherUtil.matcherArr(Arrays.asList(0, 1), newValues[5]) && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2), newValues[7]) && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2), newValues[8]);
        return checkResult;
    }

    /**
     * Defaults when nothing is stored: record mode "1", interior camera "0", audio "1", beep "0",
     * and "2" for both video qualities.
     */
    public static String getRecordModeStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_MODE, "1");
    }

    public static String getInteriorCameraOnStr() {
        return TrackAirProMMKV.instance().get(KEY_INTERIOR_CAMERA_ON, "0");
    }

    public static String getRecordAudioStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_AUDIO, "1");
    }

    public static String getRecordingBeepStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORDING_BEEP, "0");
    }

    public static String getVideoQualityOfFrontCameraStr() {
        return TrackAirProMMKV.instance().get(KEY_VIDEO_QUALITY_OF_FRONT_CAMERA, "2");
    }

    public static String getVideoQualityOfInteriorCameraStr() {
        return TrackAirProMMKV.instance().get(KEY_VIDEO_QUALITY_OF_INTERIOR_CAMERA, "2");
    }
}
