/*
 * Holds the report-sending policy for the AT+RPS command, which is a priority mode and a
 * buffered-report count, both stored as strings in TrackAirProMMKV. getParamsKeys, encodeParams
 * and checkParams follow the shared slot layout. decodeParams switches the SRI protocol into
 * buffer mode when the stored priority is automatic.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * AT+RPS 上报时发送的策略
 * Format: AT+RPS=<Report priority>, <Number_of_buffer_reports>
 */
public class AT_RPS extends BaseAT {

    private static final String KEY_REPORT_PRIORITY = "KEY_TRACK_AIR_PRO_RPS_REPORT_PRIORITY";
    private static final String KEY_NUMBER_OF_BUFFER_REPORTS = "KEY_TRACK_AIR_PRO_RPS_NUMBER_OF_BUFFER_REPORTS";

    @Override
    public String[] getParamsKeys() {
        // Slots 1 and 2 hold the two stored fields, and slots 0, 3 and 4 are null in both this
        // array and encodeParams.
        return new String[]{null, KEY_REPORT_PRIORITY, KEY_NUMBER_OF_BUFFER_REPORTS,
                null, null};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{null, getReportPriorityStr(), getNumberOfBufferReportsStr(),
                null, null};
    }

    @Override
    public boolean checkParams(String[] params) {
        // params[2] is the priority (one character, 0 to 2) and params[3] is the buffer count (at
        // most three characters, 9 to 999). A count of "1000" therefore fails the length test
        // before matchesRangeDEC runs, and "8" fails the lower bound.
        return super.checkParams(params)
                && (params[2].length() == 1 || params[2].isEmpty()) && params[3].length() <= 3
                && MatcherUtil.matchesRangeDEC(params[2], 0, 2) && MatcherUtil.matchesRangeDEC(params[3], 9, 999);
    }

    /**
     * Acts on the stored priority rather than on any argument. Only AUTOMATIC ("2") triggers
     * initBufferMode on the SRI protocol config, and BUFFER or REAL_TIME leave it untouched.
     * Calling equals on the constant means a null from the store simply compares as false.
     */
    @Override
    public void decodeParams() {
        if (ReportPriority.AUTOMATIC.equals(getReportPriorityStr())) {
            ProtocolControl.get(IProtocolConfig.SRI.class).initBufferMode();
        }
    }

    /**
     * Source-retention annotation used as a holder for the three priority strings. They are
     * strings so they compare directly with the stored string value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReportPriority {
        String BUFFER = "0";
        String REAL_TIME = "1";
        String AUTOMATIC = "2";
    }

    /**
     * With no stored values the policy is BUFFER with a count of "100", which is inside the 9 to
     * 999 bounds that checkParams applies.
     */
    private static final class Parameters {
        // default: BUFFER
        private static final String REPORT_PRIORITY = ReportPriority.BUFFER;

        // default: "100"
        private static final String NUMBER_OF_BUFFER_REPORTS = "100";
    }

    public static String getReportPriorityStr() {
        return TrackAirProMMKV.instance().get(KEY_REPORT_PRIORITY, Parameters.REPORT_PRIORITY);
    }

    public static String getNumberOfBufferReportsStr() {
        return TrackAirProMMKV.instance().get(KEY_NUMBER_OF_BUFFER_REPORTS, Parameters.NUMBER_OF_BUFFER_REPORTS);
    }

    /**
     * Converts the stored count string with NumberUtils.parseInt; with the default "100" this
     * yields 100.
     */
    public static int getNumberOfBufferReports() {
        return NumberUtils.parseInt(getNumberOfBufferReportsStr());
    }

}
