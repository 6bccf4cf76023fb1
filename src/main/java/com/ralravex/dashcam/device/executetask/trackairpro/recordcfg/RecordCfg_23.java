/*
 * Holds record configuration 23: a record ID, mode, action and data-ID list read from
 * TrackAirProMMKV through static getters. getParamsKeys and encodeParams emit these at matching
 * indices with slot 1 null. checkParams validates an incoming array, getDataIDs splits the ID
 * string, and EventCode defines four byte codes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class RecordCfg_23 extends BaseRecordCfg {

    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_23_RECORD_ID";
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECORD_CFG_23_MODE";
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_23_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_23_DATA_IDS";

    @Override
    public String[] getParamsKeys() {
        // Slot 1 is null in both this array and encodeParams, so values keep the same index as
        // their keys.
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
        // with {0, 1}. params[4] must be one character or empty and pass matchesRangeDEC with
        // bounds 0 and 2. Short-circuiting skips the later tests once one fails.
        return super.checkParams(params) &&
                (params[1].length() == 2 || params[1].isEmpty())
                && params[3].length() <= 2
                && (params[4].length() == 1 || params[4].isEmpty()) &&
                MatcherUtil.matcherArr(Arrays.asList(0, 1), params[3]) &&
                MatcherUtil.matchesRangeDEC(params[4], 0, 2);
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID,"23");
    }

    public static String getModeStr() {
        // The default "1" passes the {0, 1} mode check.
        return TrackAirProMMKV.instance().get(KEY_MODE, "1");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        // A single default ID with no pipe, so getDataIDs returns {"87"}.
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "87");
    }

    @Override
    public String[] getDataIDs() {
        return getDataIDsStr().split("\\|");
    }

    /**
     * SOURCE retention discards the annotation after compilation, so only its byte constants
     * matter. The codes are not consecutive: START_SUPPLYING is 0x11, above STOP_SUPPLYING at
     * 0x10, while NORMAL and LOW are 0x00 and 0x01.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventCode {

        byte NORMAL = (byte) 0x00;
        byte LOW = (byte) 0x01;
        byte START_SUPPLYING = (byte) 0x11;
        byte STOP_SUPPLYING = (byte) 0x10;

    }

}
