/*
 * Holds per-event DSM settings in TrackAirProMMKV under keys that end in the event ID: trigger
 * speed, trigger duration, silent duration, and snapshot and upload flags. getMultipleEncodeParam
 * lists the event IDs 1–5. encodeParams builds an eleven-slot array for the ID held in the
 * inherited curEncodeParamValue. getPrimaryKeyIndexForMultiple points at params index 1, which
 * holds the event ID, and checkParams range-checks the other fields. AT_DSM checks its event
 * selection against EVENT_ID_LIST.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.CommandVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@CommandVersion(version = 7)
public class AT_DSMEVT extends BaseAT {


    private static final String KEY_EVENT_ID = "KEY_TRACK_AIR_PRO_DSMEVT_EVENT_ID";
    private static final String KEY_TRIGGER_SPEED = "KEY_TRACK_AIR_PRO_DSMEVT_TRIGGER_SPEED";
    private static final String KEY_TRIGGER_DURATION = "KEY_TRACK_AIR_PRO_DSMEVT_TRIGGER_DURATION";
    private static final String KEY_SILENT_DURATION = "KEY_TRACK_AIR_PRO_DSMEVT_SILENT_DURATION";

    private static final String KEY_SNAPSHOT = "KEY_TRACK_AIR_PRO_DSMEVT_SNAPSHOT";
    private static final String KEY_UPLOAD = "KEY_TRACK_AIR_PRO_DSMEVT_UPLOAD";


    /**
     * IDs "1" to "5" are the set that getMultipleEncodeParam hands out and that AT_DSM accepts.
     * They match the 1–5 values allowed at params[1], while the IDs 6–8 and 20–22 below fall
     * outside it.
     */
    public static final List<String> EVENT_ID_LIST = Arrays.asList(
            "1", // eye closure
            "2", // yawning
            "3", // distraction
            "4", // smoking
            "5" // phone calls
    );

    public static final List<String> EVENT_ID_LIST2 = Arrays.asList(
            "6", // driver abnormal
            "7", // IR blocking
            "8" // seatbelt unfastened
    );

    public static final List<String> ADAS_EVENT_ID_LIST = Arrays.asList(
            "20", // ADAS FCW
            "21", // ADAS PCW
            "22" // ADAS HMW
    );

    public static final String EVENT_ID_LENS_COVERED = "0";

    public static final String EVENT_ID_EYE_CLOSURE = "1";

    public static final String EVENT_ID_YAWNING = "2";

    public static final String EVENT_ID_DISTRACTION = "3";

    public static final String EVENT_ID_SMOKING = "4";

    public static final String EVENT_ID_PHONE_CALLS = "5";

    public static final String EVENT_ID_DRIVER_ABNORMAL = "6";

    public static final String EVENT_ID_IR_BLOCKING = "7";

    public static final String EVENT_ID_SEATBELT_UNFASTENED = "8";

    public static final String EVENT_ID_ADAS_FCW = "20";

    public static final String EVENT_ID_ADAS_PCW = "21";

    public static final String EVENT_ID_ADAS_HMW = "22";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_EVENT_ID,
                null,
                KEY_TRIGGER_SPEED,
                KEY_TRIGGER_DURATION,
                KEY_SILENT_DURATION,
                null,
                null,
                KEY_SNAPSHOT,
                KEY_UPLOAD,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        // The cast throws ClassCastException for a non-String value, although every value
        // getMultipleEncodeParam returns is a String.
        String eventID = ((String) curEncodeParamValue);
        return new String[]{
                getEventIDStr(eventID),
                null,
                getTriggerSpeedStr(eventID),
                getTriggerDurationStr(eventID),
                getSilentDurationStr(eventID),
                null,
                null,
                getSnapshotStr(eventID),
                getUploadStr(eventID),
                null,
                null
        };
    }

    @Override
    public List<Object> getMultipleEncodeParam() {
        // Copies the fixed-size Arrays.asList view into a new ArrayList, so changing the returned
        // list leaves EVENT_ID_LIST untouched.
        return new ArrayList<>(EVENT_ID_LIST);
    }

    @Override
    public Integer getPrimaryKeyIndexForMultiple() {
        // Index 1 of params holds the event ID, which checkParams restricts to 1–5.
        return 1;
    }

    @Override
    public boolean checkParams(String[] params) {
        // Indices sit one above the key slots. Trigger duration (params[4]) must be at least 1,
        // while silent duration (params[5]) may be 0. Snapshot (params[8]) and upload (params[9])
        // are 0/1, and params[6] and params[7] get only the base check.
        return super.checkParams(params)
                && (params[1].length() == 1 || params[1].isEmpty())
                && params[3].length() <= 3 // 触发速度 0 - 255
                && params[4].length() <= 5 // 触发持续时间
                && params[5].length() <= 5 // 静默时间
                && (params[8].length() == 1 || params[8].isEmpty())
                && (params[9].length() == 1 || params[9].isEmpty())
                && MatcherUtil.matcherArr(Arrays.asList(1, 2, 3, 4, 5), params[1])
                && MatcherUtil.matchesRangeDEC(params[3], 0, 255)
                && MatcherUtil.matchesRangeDEC(params[4], 1, 30000)
                && MatcherUtil.matchesRangeDEC(params[5], 0, 30000)
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[8])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[9]);
    }

    public static String getEventIDStr(String eventID) {
        // The key is the prefix plus the ID, so event "2" reads
        // KEY_TRACK_AIR_PRO_DSMEVT_EVENT_ID2. If nothing is stored, the ID itself comes back.
        return TrackAirProMMKV.instance().get(KEY_EVENT_ID + eventID, eventID);
    }

    public static String getTriggerSpeedStr(String eventID) {
        return TrackAirProMMKV.instance().get(KEY_TRIGGER_SPEED + eventID, "30");
    }

    public static String getTriggerDurationStr(String eventID) {
        // Yawning ("2") defaults to 2000 and every other event to 3000, both inside the 1–30000
        // range that checkParams enforces.
        return TrackAirProMMKV.instance().get(KEY_TRIGGER_DURATION + eventID, Objects.equals(eventID, EVENT_ID_YAWNING) ? "2000" : "3000");
    }

    public static String getSilentDurationStr(String eventID) {
        return TrackAirProMMKV.instance().get(KEY_SILENT_DURATION + eventID, "180");
    }

    public static String getSnapshotStr(String eventID) {
        return TrackAirProMMKV.instance().get(KEY_SNAPSHOT + eventID, "1");
    }

    public static String getUploadStr(String eventID) {
        return TrackAirProMMKV.instance().get(KEY_UPLOAD + eventID, "0");
    }

    public static boolean isUpload(String eventID) {
        // Only a stored "1" counts, and the default is "0", so upload stays off until it is set.
        return "1".equals(getUploadStr(eventID));
    }

    public static boolean isSnapshot(String eventID) {
        return "1".equals(getSnapshotStr(eventID));
    }
}
