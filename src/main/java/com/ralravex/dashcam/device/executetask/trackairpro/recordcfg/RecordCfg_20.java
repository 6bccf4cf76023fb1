/*
 * Holds record configuration 20: a record ID, mode, action and data-ID list read from
 * TrackAirProMMKV through static getters. getParamsKeys and encodeParams return them at matching
 * indices, with slot 1 null. checkParams screens incoming values, getDataIDs splits the ID string,
 * and EventCode defines five byte codes from 0x00 to 0x04.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class RecordCfg_20 extends BaseRecordCfg {

    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_20_RECORD_ID";
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECORD_CFG_20_MODE";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_20_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_20_DATA_IDS";

    @Override
    public String[] getParamsKeys() {
        // Slot 1 is null and has no getter; encodeParams mirrors this so each key keeps the same
        // index as its value.
        return new String[]{
                KEY_RECORD_ID,
                null,
                KEY_MODE,
                KEY_ACTION,
                KEY_DATA_IDS
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getRecordIDStr(),
                null,
                getModeStr(),
                getActionStr(),
                getDataIDsStr()
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // The base check runs first. params[3] must be at most two characters and pass matcherArr
        // with the list {0, 1}. params[4] must be one character or empty and pass matchesRangeDEC
        // with bounds 0 and 2. The && chain returns false at the first failed test.
        return super.checkParams(params) &&
                (params[1].length() == 2 || params[1].isEmpty())
                && params[3].length() <= 2
                && (params[4].length() == 1 || params[4].isEmpty()) &&
                MatcherUtil.matcherArr(Arrays.asList(0, 1), params[3]) &&
                MatcherUtil.matchesRangeDEC(params[4], 0, 2);
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"20");
    }

    public static String getModeStr() {
        // The default "1" satisfies the {0, 1} mode check.
        return TrackAirProMMKV.instance().get(KEY_MODE, "1");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        // The default "81|10" becomes {"81", "10"} in getDataIDs.
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "81|10");
    }

    @Override
    public String[] getDataIDs() {
        return getDataIDsStr().split("\\|");
    }

    /**
     * SOURCE retention means the annotation is not kept past compilation; its fields serve as byte
     * constants. The explicit casts keep each value typed as byte: charge start 0x00, full 0x01,
     * stop before full 0x02, and two alarms 0x03 and 0x04.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventCode {

        byte STARTED_CHARGE = (byte) 0x00;
        byte FULLY_CHARGED = (byte) 0x01;
        byte STOPPED_CHARGING_BUT_NOT_FULLY_CHARGED = (byte) 0x02;
        byte ALARM_1 = (byte) 0x03;
        byte ALARM_2 = (byte) 0x04;

    }

}
