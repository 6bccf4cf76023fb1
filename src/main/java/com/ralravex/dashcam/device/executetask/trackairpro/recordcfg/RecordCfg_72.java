/*
 * Keeps record configuration 72: an action and a pipe-joined data ID list in TrackAirProMMKV. It
 * also maps raw report types to harsh-driving event codes. getParamsKeys and encodeParams match
 * slot by slot. Slots 1 and 2 are null in both arrays.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RecordCfg_72 extends BaseRecordCfg {
    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_72_RECORD_ID";// 72

    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_72_ACTION";

    /**
     * [可能是多个值的组合]
     */
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_72_DATA_IDS";

    /**
     * SOURCE retention means these codes exist only as byte constants after compiling. UNKNOWN is
     * -1, outside the 1 to 3 event range.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventCode {
        byte UNKNOWN = -1;
        byte HARSH_ACCEL_EVENT = 1;
        byte HARSH_DECEL_EVENT = 2;
        byte HARSH_CORNER_EVENT = 3;
    }

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_RECORD_ID,
                null,
                null,
                KEY_ACTION,
                KEY_DATA_IDS,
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
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // The base check runs first. params[4] must be a single digit from 0 to 2, or empty.
        return super.checkParams(params)
                && (params[1].length() == 2 || params[1].isEmpty())
                && (params[4].length() == 1 || params[4].isEmpty())
                && MatcherUtil.matchesRangeDEC(params[4], 0, 2)
                ;
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID, "72");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "82|140");
    }

    @Override
    public String[] getDataIDs() {
        // The default "82|140" splits into "82" and "140"; the escape stops | being read as a
        // regex alternation.
        return getDataIDsStr().split("\\|");
    }

    /**
     * @param reportType report type, mapped by its last decimal digit
     * @return {@link EventCode#HARSH_ACCEL_EVENT}、{@link EventCode#HARSH_DECEL_EVENT}、{@link EventCode#HARSH_CORNER_EVENT}、{@link EventCode#UNKNOWN}
     */
    public static @EventCode
    byte getEventCodeByReportType(byte reportType) {
        // % promotes the byte to int, hence the cast back. Java's remainder keeps the dividend's
        // sign: 21 gives 1 (accel), 30 gives 0 (decel) and 12 gives 2 (corner), while -11 gives -1
        // and becomes UNKNOWN. Remainder 0 maps to decel code 2 and remainder 1 to accel code 1,
        // so the mapping is not a plain offset.
        switch ((byte) (reportType % 10)) {
            case 0:
                return EventCode.HARSH_DECEL_EVENT;
            case 1:
                return EventCode.HARSH_ACCEL_EVENT;
            case 2:
                return EventCode.HARSH_CORNER_EVENT;
            default:
                return EventCode.UNKNOWN;
        }
    }
}
