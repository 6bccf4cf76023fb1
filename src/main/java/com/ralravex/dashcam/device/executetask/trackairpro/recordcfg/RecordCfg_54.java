/*
 * Keeps record configuration 54 in the TrackAirProMMKV store. Each setting has a key constant and
 * a static getter that returns the stored string, or a default when nothing is stored.
 * getParamsKeys and encodeParams return arrays that match slot by slot, keys against current
 * values, so the two must be edited together. checkParams adds length and range tests to the base
 * check, and getDataIDs splits the pipe-joined data ID string into its parts.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class RecordCfg_54 extends BaseRecordCfg {
    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_54_RECORD_ID";// 54

    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECORD_CFG_54_MODE";

    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_54_ACTION";

    /**
     * [可能是多个值的组合]
     */
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_54_DATA_IDS";
    private static final String KEY_ENTER_IDLING_REPORT = "KEY_TRACK_AIR_PRO_RECORD_CFG_54_ENTER_IDLING_REPORT";
    private static final String KEY_LEAVE_IDLING_REPORT = "KEY_TRACK_AIR_PRO_RECORD_CFG_54_LEAVE_IDLING_REPORT";
    private static final String KEY_TIME_INTERVAL = "KEY_TRACK_AIR_PRO_RECORD_CFG_54_TIME_INTERVAL";

    /**
     * SOURCE retention drops this annotation from the class files, so it only marks byte values
     * while compiling and enforces nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventCode {
        byte ENTER_IDL = 0;    //进入空转
        byte EXIT_IDL = 1;    //退出空转
        byte IN_IDL = 2;    //进入空转[连续]
    }

    @Override
    public String[] getParamsKeys() {
        // Slot 1 is null here and in encodeParams, so no key is paired with a value there; all
        // other slots must keep the same order in both arrays.
        return new String[]{
                KEY_RECORD_ID,
                null,
                KEY_MODE,
                KEY_ACTION,
                KEY_DATA_IDS,
                KEY_ENTER_IDLING_REPORT,
                KEY_LEAVE_IDLING_REPORT,
                KEY_TIME_INTERVAL,
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getRecordIDStr(),
                null,
                getModeStr(),
                getActionStr(),
                getDataIDsStr(),
                getEnterIdlingReportStr(),
                getLeaveIdlingReportStr(),
                getTimeIntervalStr(),
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // && short-circuits, so the base check runs first and each length cap passes before the
        // matcher that follows it runs. params[3] has at most two characters and is matched
        // against 0, 1, 11 and 12. params[8] has at most four characters and is bounded by 10 and
        // 60 * 60 = 3600, which just fits that cap. Empty strings pass every length test.
        return super.checkParams(params)
                && (params[1].length() == 2 || params[1].isEmpty())
                && params[3].length() <= 2
                && (params[4].length() == 1 || params[4].isEmpty())
                && (params[6].length() == 1 || params[6].isEmpty())
                && (params[7].length() == 1 || params[7].isEmpty())
                && params[8].length() <= 4

                && MatcherUtil.matcherArr(Arrays.asList(0, 1, 11, 12), params[3])
                && MatcherUtil.matchesRangeDEC(params[4], 0, 2)
                && MatcherUtil.matchesRangeDEC(params[6], 0, 1)
                && MatcherUtil.matchesRangeDEC(params[7], 0, 1)
                && MatcherUtil.matchesRangeDEC(params[8], 10, 60 * 60, 0)
                ;
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID, "54");
    }

    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, "1");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "98");
    }

    public static String getEnterIdlingReportStr() {
        return TrackAirProMMKV.instance().get(KEY_ENTER_IDLING_REPORT, "0");
    }

    public static String getLeaveIdlingReportStr() {
        return TrackAirProMMKV.instance().get(KEY_LEAVE_IDLING_REPORT, "0");
    }

    public static String getTimeIntervalStr() {
        return TrackAirProMMKV.instance().get(KEY_TIME_INTERVAL, "0");
    }

    public static short getTimeInterval() {
        // A short reaches 32767, well above the 3600 upper bound that checkParams accepts for
        // params[8].
        return NumberUtils.parseShort(getTimeIntervalStr());
    }

    @Override
    public String[] getDataIDs() {
        // The pipe is escaped because split takes a regular expression, and a bare | would split
        // "98" into "9" and "8"; an empty stored string gives one empty element.
        return getDataIDsStr().split("\\|");
    }
}
