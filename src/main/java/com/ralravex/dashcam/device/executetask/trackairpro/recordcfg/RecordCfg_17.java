/*
 * Holds record configuration 17: a record ID, action, data-ID list and a flag keyed for ignoring
 * events when a geo fence is initialed. Each value is read from TrackAirProMMKV through a static
 * getter. getParamsKeys and encodeParams place them at matching indices with slots 1 and 2 null.
 * checkParams validates an incoming array, and EventCode lists two int codes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RecordCfg_17 extends BaseRecordCfg {

    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_17_RECORD_ID";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_17_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_17_DATA_IDS";
    private static final String KEY_IGNORE_EVENT_WHEN_GEO_FENCE_INITIALED = "KEY_TRACK_AIR_PRO_RECORD_CFG_17_IGNORE_EVENT_WHEN_GEO_FENCE_INITIALED";

    @Override
    public String[] getParamsKeys() {
        // Slots 1 and 2 are null because no key exists for them; the flag key sits at slot 5, and
        // encodeParams puts its value at the same index.
        return new String[]{
                KEY_RECORD_ID,
                null,
                null,
                KEY_ACTION,
                KEY_DATA_IDS,
                KEY_IGNORE_EVENT_WHEN_GEO_FENCE_INITIALED
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getRecordIDStr(),
                null,
                null,
                getActionStr(),
                getDataIDsStr(),
                getIgnoreEventWhenGeofenceInitialedStr()
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // The base check runs first. params[1] must be two characters or empty. params[4] and
        // params[6] must each be one character or empty, with matchesRangeDEC bounds 0 to 2 and 0
        // to 1. The last test holds the flag to a single digit.
        return super.checkParams(params) &&
                (params[1].length() == 2 || params[1].isEmpty())
                && (params[4].length() == 1 || params[4].isEmpty())
                && (params[6].length() == 1 || params[6].isEmpty())
                && MatcherUtil.matchesRangeDEC(params[4], 0, 2)
                && MatcherUtil.matchesRangeDEC(params[6],0,1);
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"17");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "92|82");
    }

    public static String getIgnoreEventWhenGeofenceInitialedStr() {
        // The default "0" lies inside the 0 to 1 bounds checkParams applies to params[6].
        return TrackAirProMMKV.instance().get(KEY_IGNORE_EVENT_WHEN_GEO_FENCE_INITIALED, "0");
    }

    @Override
    public String[] getDataIDs() {
        // The default "92|82" splits into {"92", "82"}.
        return getDataIDsStr().split("\\|");
    }

    /**
     * SOURCE retention drops the annotation at compile time, and its int fields are implicitly
     * public static final constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventCode {

        int ENTERS_THE_GEO = 1;
        int EXITS_THE_GEO = 2;

    }

}
