/*
 * Handles a grouped CAN alarm configuration command with up to 20 groups, numbered 0 to MAX_ID,
 * each stored under its own set of keys. Every storage key is the base key with the group id
 * appended, so group 3's mode is read from KEY_MODE + "3". The base class walks the ids from
 * getMultipleEncodeParam and, for each id, sets curEncodeParamValue, which encodeParams reads back
 * to build that group's parameter row. checkParams validates an incoming row, and params[1] is
 * both the primary key and the value echoed in the acknowledgement. The typed getters turn the
 * stored strings into numbers, scaling the RPM thresholds and reading the alarm masks as
 * hexadecimal.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageCLT extends BaseAtMessage {
    /**
     * Upper bound of the group ids, inclusive; it matches the 0..19 range that checkParams accepts
     * for params[1].
     */
    public static final byte MAX_ID = 19;
    private static final String KEY_GROUP_ID = "AT+GTCLTGROUP_ID";
    private static final String KEY_MODE = "AT+GTCLTMODE";
    private static final String KEY_DEBOUNCE_TIME = "AT+GTCLTDEBOUNCE_TIME";
    private static final String KEY_CAN_DATA_MASK = "AT+GTCLTCAN_DATA_MASK";
    private static final String KEY_ALARM_MASK_1 = "AT+GTCLTALARM_MASK_1";
    private static final String KEY_ALARM_MASK_2 = "AT+GTCLTALARM_MASK_2";
    private static final String KEY_ALARM_MASK_3 = "AT+GTCLTALARM_MASK_3";
    private static final String KEY_HIGH_RPM_THRESHOLD = "AT+GTCLTHIGH_RPM_THRESHOLD";
    private static final String KEY_LOW_RPM_THRESHOLD = "AT+GTCLTLOW_RPM_THRESHOLD";
    private static final String KEY_CAN_REPORT_EXPANSION_MASK = "AT+GTCLTCAN_REPORT_EXPANSION_MASK";
    private static final String KEY_VEHICLE_SPEED_HIGH_THRESHOLD = "AT+GTCLTVEHICLE_SPEED_HIGH_THRESHOLD";
    private static final String KEY_VEHICLE_SPEED_LOW_THRESHOLD = "AT+GTCLTVEHICLE_SPEED_LOW_THRESHOLD";
    private static final String KEY_OUTPUT_ID = "AT+GTCLTOUTPUT_ID";
    private static final String KEY_OUTPUT_STATUS = "AT+GTCLTOUTPUT_STATUS";
    private static final String KEY_DURATION = "AT+GTCLTDURATION";
    private static final String KEY_TOGGLE_TIMES = "AT+GTCLTTOGGLE_TIMES";

    /**
     * Position 10 has no storage key; in checkParams the matching field, params[11], is the one
     * index that is not validated.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_GROUP_ID,
                KEY_MODE,
                KEY_DEBOUNCE_TIME,
                KEY_CAN_DATA_MASK,
                KEY_ALARM_MASK_1,
                KEY_ALARM_MASK_2,
                KEY_ALARM_MASK_3,
                KEY_HIGH_RPM_THRESHOLD,
                KEY_LOW_RPM_THRESHOLD,
                KEY_CAN_REPORT_EXPANSION_MASK,
                null,
                KEY_VEHICLE_SPEED_HIGH_THRESHOLD,
                KEY_VEHICLE_SPEED_LOW_THRESHOLD,
                KEY_OUTPUT_ID,
                KEY_OUTPUT_STATUS,
                KEY_DURATION,
                KEY_TOGGLE_TIMES
        };
    }

    @Override
    public String[] encodeParams() {
        // The base class is expected to set this to one group id string from
        // getMultipleEncodeParam before it calls encodeParams. That id becomes the first field,
        // and it selects the key suffix for every getter below.
        String curEncodeParamValue = (String) this.curEncodeParamValue;
        return new String[]{
                curEncodeParamValue,
                getModeStr(curEncodeParamValue),
                getDebounceTimeStr(curEncodeParamValue),
                getCANDataMaskStr(curEncodeParamValue),
                getAlarmMask1Str(curEncodeParamValue),
                getAlarmMask2Str(curEncodeParamValue),
                getAlarmMask3Str(curEncodeParamValue),
                getHighRPMThresholdStr(curEncodeParamValue),
                getLowRPMThresholdStr(curEncodeParamValue),
                getCANReportExpansionMaskStr(curEncodeParamValue),
                null,
                getVehicleSpeedHighThresholdStr(curEncodeParamValue),
                getVehicleSpeedLowThresholdStr(curEncodeParamValue),
                getOutputIDStr(curEncodeParamValue),
                getOutputStatusStr(curEncodeParamValue),
                getDurationStr(curEncodeParamValue),
                getToggleTimesStr(curEncodeParamValue)
        };
    }

    /**
     * Fields are offset by one from getParamsKeys, so params[1] is the group id and params[17] the
     * toggle times. Hexadecimal fields (params[4] to params[7] and params[10]) allow up to eight
     * digits, that is up to FFFFFFFF. The RPM fields, params[8] in 1..100 and params[9] in 0..99,
     * are stored in hundreds. The speed fields allow 1..455 and 0..454.
     */
    @Override
    public boolean checkParams(String[] params) {
        return super.checkParams(params)
                && params[1].length() <= 2
                && (params[2].length() == 1 || params[2].isEmpty())
                && params[3].length() <= 3
                && params[4].length() <= 8
                && params[5].length() <= 8
                && params[6].length() <= 8
                && params[7].length() <= 8
                && params[8].length() <= 3
                && params[9].length() <= 3
                && params[10].length() <= 8
                && params[12].length() <= 3
                && params[13].length() <= 3
                && (params[14].length() == 1 || params[14].isEmpty())
                && (params[15].length() == 1 || params[15].isEmpty())
                && params[16].length() <= 3
                && params[17].length() <= 3
                && MatcherUtil.matchesRange0_19(params[1])
                && MatcherUtil.matchesRange0_1(params[2])
                && MatcherUtil.matchesRange0_255(params[3])
                && MatcherUtil.matchesRange0_FFFFFFFF(params[4])
                && MatcherUtil.matchesRange0_FFFFFFFF(params[5])
                && MatcherUtil.matchesRange0_FFFFFFFF(params[6])
                && MatcherUtil.matchesRange0_FFFFFFFF(params[7])
                && MatcherUtil.matchesRange1_100(params[8])
                && MatcherUtil.matchesRangeDEC(params[9], 0, 99)
                && MatcherUtil.matchesRange0_FFFFFFFF(params[10])
                && MatcherUtil.matchesRangeDEC(params[12], 1, 455)
                && MatcherUtil.matchesRangeDEC(params[13], 0, 454)
                && MatcherUtil.matchesRange0_1(params[14])
                && MatcherUtil.matchesRange0_1(params[15])
                && MatcherUtil.matchesRange0_255(params[16])
                && MatcherUtil.matchesRange0_255(params[17])
                ;
    }

    @Override
    public boolean isNeedPost() {
        return true;
    }

    @Override
    public boolean isCacheInstance() {
        return false;
    }

    @Override
    public Integer getPrimaryKeyIndexForMultiple() {
        // Index 1 of an incoming row, the group id, decides which group's keys the row updates.
        return 1;
    }

    @Override
    public boolean isNeedEncodeMultipleParamsWhenReset() {
        return false;
    }

    @Override
    public List<Object> getMultipleEncodeParam() {
        // Produces "0" through "19", 20 entries. A byte counter is enough because MAX_ID is far
        // below 127.
        List<Object> list = new ArrayList<>();
        for (byte i = 0; i <= MAX_ID; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    @Override
    public String[] getExtraAckParams() {
        // The ack repeats the group id so the receiver can tell which group was set.
        return new String[]{params[1]};
    }

    ///////
    ///// Get Param
    ///////

    public static String getModeStr(String groupID) {
        // Each getter appends the group id to its base key, so the groups never share stored
        // values; a group with nothing stored gets the defaults.
        return TrackAirMMKV.instance().get(KEY_MODE + groupID, "0");
    }

    public static String getDebounceTimeStr(String groupID) {
        return TrackAirMMKV.instance().get(KEY_DEBOUNCE_TIME + groupID, "0");
    }

    public static String getCANDataMaskStr(String groupID) {
        // These hex mask defaults are stored and encoded as text only; no shown getter parses
        // them.
        return TrackAirMMKV.instance().get(KEY_CAN_DATA_MASK + groupID, "000FFFFF");
    }

    public static String getAlarmMask1Str(String groupID) {
        return TrackAirMMKV.instance().get(KEY_ALARM_MASK_1 + groupID, "0");
    }

    public static String getAlarmMask2Str(String groupID) {
        return TrackAirMMKV.instance().get(KEY_ALARM_MASK_2 + groupID, "0");
    }

    public static String getAlarmMask3Str(String groupID) {
        return TrackAirMMKV.instance().get(KEY_ALARM_MASK_3 + groupID, "0");
    }

    public static String getHighRPMThresholdStr(String groupID) {
        return TrackAirMMKV.instance().get(KEY_HIGH_RPM_THRESHOLD + groupID, "30");
    }

    public static String getLowRPMThresholdStr(String groupID) {
        return TrackAirMMKV.instance().get(KEY_LOW_RPM_THRESHOLD + groupID, "8");
    }

    public static String getCANReportExpansionMaskStr(String groupID) {
        return TrackAirMMKV.instance().get(KEY_CAN_REPORT_EXPANSION_MASK + groupID, "001FFFFF");
    }

    public static String getVehicleSpeedHighThresholdStr(String groupID) {
        return TrackAirMMKV.instance().get(KEY_VEHICLE_SPEED_HIGH_THRESHOLD + groupID, "60");
    }

    public static String getVehicleSpeedLowThresholdStr(String groupID) {
        return TrackAirMMKV.instance().get(KEY_VEHICLE_SPEED_LOW_THRESHOLD + groupID, "15");
    }

    public static String getOutputIDStr(String groupID) {
        return TrackAirMMKV.instance().get(KEY_OUTPUT_ID + groupID, "0");
    }

    public static String getOutputStatusStr(String groupID) {
        return TrackAirMMKV.instance().get(KEY_OUTPUT_STATUS + groupID, "0");
    }

    public static String getDurationStr(String groupID) {
        return TrackAirMMKV.instance().get(KEY_DURATION + groupID, "0");
    }

    public static String getToggleTimesStr(String groupID) {
        return TrackAirMMKV.instance().get(KEY_TOGGLE_TIMES + groupID, "0");
    }

    /**
     * Only mode "1" enables a group; the default "0" and any other stored value leave it disabled.
     */
    public static boolean isEnable(String groupID) {
        return "1".equals(getModeStr(groupID));
    }

    public static int getDebounceTime(String groupID) {
        return NumberUtils.parseInt(getDebounceTimeStr(groupID));
    }

    public static int getHighRPMThreshold(String groupID) {
        // The stored value counts hundreds of RPM: the default "30" gives 3000, and the low
        // threshold's default "8" gives 800.
        return NumberUtils.parseInt(getHighRPMThresholdStr(groupID)) * 100;
    }

    public static int getLowRPMThreshold(String groupID) {
        return NumberUtils.parseInt(getLowRPMThresholdStr(groupID)) * 100;
    }

    public static int getVehicleSpeedHighThreshold(String groupID) {
        return NumberUtils.parseInt(getVehicleSpeedHighThresholdStr(groupID));
    }

    public static int getVehicleSpeedLowThreshold(String groupID) {
        return NumberUtils.parseInt(getVehicleSpeedLowThresholdStr(groupID));
    }

    public static long getAlarmMask1(String groupID) {
        // The mask is parsed as base-16 into a long because values up to FFFFFFFF do not fit in a
        // signed int; for example "FFFFFFFF" becomes 4294967295.
        return NumberUtils.parseLong(getAlarmMask1Str(groupID), 16);
    }

    public static long getAlarmMask2(String groupID) {
        return NumberUtils.parseLong(getAlarmMask2Str(groupID), 16);
    }

    public static long getAlarmMask3(String groupID) {
        return NumberUtils.parseLong(getAlarmMask3Str(groupID), 16);
    }

    public static int getOutputStatus(String groupID) {
        return NumberUtils.parseInt(getOutputStatusStr(groupID));
    }

    public static int getDuration(String groupID) {
        return NumberUtils.parseInt(getDurationStr(groupID));
    }

    public static int getToggleTimes(String groupID) {
        return NumberUtils.parseInt(getToggleTimesStr(groupID));
    }

}
