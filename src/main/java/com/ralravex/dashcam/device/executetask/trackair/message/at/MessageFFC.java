/*
 * Keeps settings for five priority slots, numbered 0 through MAX_PRIORITY. Each setting is stored
 * in TrackAirMMKV under a command prefix followed by the slot number. encodeParams flattens all
 * slots into one array of eleven-field blocks, and checkParams reads the same fields one index
 * above their block position. decodeParams posts this message on EventBus only for the record of
 * the last slot. getPriorityByEvent and the typed getters parse the stored strings, searching
 * slots in ascending order.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.annotation.SuppressLint;

import androidx.annotation.IntDef;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

public class MessageFFC {

    public static class At extends BaseAtMessage {
        @Override
        public String[] getParamsKeys() {
            // The prefixes line up with positions 1, 2, 3, 6 and 8 of each block in encodeParams.
            // Slots read them with the slot number appended, for example "AT+GTFFCMODE2".
            return new String[] {
                    null,
                    "AT+GTFFCMODE",
                    "AT+GTFFCFRI_MODE",
                    "AT+GTFFCFRI_IGN_REPORT_INTERVAL",
                    null, null,
                    "AT+GTFFCFRI_IGF_REPORT_INTERVAL",
                    null,
                    "AT+GTFFCCORNER_REPORT"
            };
        }

        @Override
        public String[] encodeParams() {
            // 11 fields for each priority from 0 to MAX_PRIORITY
            String[] params = new String[ MessageFFC.MAX_PRIORITY * 11 + 11];
            // With MAX_PRIORITY 4 the array has 4 * 11 + 11 = 55 entries, and five passes of
            // eleven writes leave index at exactly 55. Adding or removing a write per pass means
            // changing both 11s.
            int index = 0;
            // i is a byte so it can be passed straight to the byte-taking getters.
            for (byte i = 0; i <= MessageFFC.MAX_PRIORITY; i++) {
                // Position 0 of each block is the slot number itself, written as text.
                params[index++] = String.valueOf(i);
                params[index++] = getModeStr(i);
                params[index++] = getFRIModeStr(i);
                params[index++] = getFRIIGNReportIntervalStr(i);
                params[index++] = null;
                params[index++] = null;
                params[index++] = getFRIIGFReportIntervalStr(i);
                params[index++] = null;
                params[index++] = getCornerReportStr(i);
                params[index++] = null;
                params[index++] = null;
            }
            return params;
        }

        @Override
        public Integer getPrimaryKeyIndexForMultiple() {
            return 1;
        }

        @Override
        public boolean checkParams(String[] params) {
            // params[1] is the slot, params[2] the mode, params[3] the FRI mode, params[4] the IGN
            // interval, params[7] the IGF interval and params[9] the corner report. params[5] and
            // params[6] are range-checked but have no stored key.
            if (!super.checkParams(params) ||
                    !MatcherUtil.matchesRange0_4(params[1]) ||
                    !MatcherUtil.matchesRange0_3(params[2]) ||
                    !MatcherUtil.matchesRange0_5(params[3]) ||
                    !MatcherUtil.matchesRange5_86400(params[4]) ||
                    !MatcherUtil.matchesRange50_65535(params[5]) ||
                    !MatcherUtil.matchesRange50_65535(params[6]) ||
                    !MatcherUtil.matchesRange0$5_86400(params[7]) ||
                    !MatcherUtil.matchesRange0_180(params[9])) {
                return false;
            }

            return true;
        }

        @Override
        public void decodeParams(String[] params) {
            // The comparison is against "4", the text form of MAX_PRIORITY, so only a record for
            // the last slot posts this object; records for slots 0 to 3 post nothing.
            if (String.valueOf(MessageFFC.MAX_PRIORITY).equals(params[1])) {
                EventBus.getDefault().post(this);
            }
        }

        public static String getModeStr(byte priority) {
            // A missing key reads as "0", which equals FFCMode.DISABLE.
            return TrackAirMMKV.instance().get("AT+GTFFCMODE" + priority, "0");
        }

        public static String getFRIModeStr(byte priority) {
            return TrackAirMMKV.instance().get("AT+GTFFCFRI_MODE" + priority, "0");
        }

        public static String getFRIIGNReportIntervalStr(byte priority) {
            return TrackAirMMKV.instance().get("AT+GTFFCFRI_IGN_REPORT_INTERVAL" + priority, "30");
        }

        public static String getFRIIGFReportIntervalStr(byte priority) {
            return TrackAirMMKV.instance().get("AT+GTFFCFRI_IGF_REPORT_INTERVAL" + priority, "500");
        }

        public static String getCornerReportStr(byte priority) {
            return TrackAirMMKV.instance().get("AT+GTFFCCORNER_REPORT" + priority, "0");
        }

        @FFCMode
        public static byte getPriorityByEvent(byte event) {
            for (byte i = 0; i <= MessageFFC.MAX_PRIORITY; i++) {
                if (getFFCMode(i) == event) {
                    return i;
                }
            }
            return -1;
        }

        public static int getIGNReportInterval(byte priority) {
            return NumberUtils.parseInt(getFRIIGNReportIntervalStr(priority));
        }

        public static int getIGFReportInterval(byte priority) {
            return NumberUtils.parseInt(getFRIIGFReportIntervalStr(priority));
        }

        public static short getCornerReport(byte priority) {
            return NumberUtils.parseShort(getCornerReportStr(priority));
        }

        public static @FFCMode byte getFFCMode(byte priority) {
            return NumberUtils.parseByte(getModeStr(priority));
        }

        public static @FFCFRIMode byte getFFCFRIMode(byte priority) {
            return NumberUtils.parseByte(getFRIModeStr(priority));
        }

        @SuppressLint("NonConstantResourceId")
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({FFCMode.DISABLE,
                FFCMode.INTO_ANY_OF_THE_DEFINED_GEO_FENCE,
                FFCMode.INTO_KNOWN_LTE_WCDMA_GSM_ROAMING_STATE,
                FFCMode.INTO_UNKNOWN_LET_WCDMA_GSM_ROAMING_STATE
        })
        public @interface FFCMode {
            byte DISABLE = 0;
            byte INTO_ANY_OF_THE_DEFINED_GEO_FENCE = 1;
            byte INTO_KNOWN_LTE_WCDMA_GSM_ROAMING_STATE = 2;
            byte INTO_UNKNOWN_LET_WCDMA_GSM_ROAMING_STATE = 3;
        }

        @SuppressLint("NonConstantResourceId")
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({FFCFRIMode.NO_CHANGE_WORKING_MODE,
                FFCFRIMode.CHANGE_TO_FIXED_TIMING_REPORT,
                FFCFRIMode.CHANGE_TO_FIXED_DISTANCE_REPORT,
                FFCFRIMode.CHANGE_TO_FIXED_MILEAGE_REPORT,
                FFCFRIMode.CHANGE_TO_OPTIMUM_REPORT,
                FFCFRIMode.CHANGE_TO_FIXED_TIME_OR_MILEAGE_REPORT,
        })
        public @interface FFCFRIMode {
            byte NO_CHANGE_WORKING_MODE = 0;
            byte CHANGE_TO_FIXED_TIMING_REPORT = 1;
            byte CHANGE_TO_FIXED_DISTANCE_REPORT = 2;
            byte CHANGE_TO_FIXED_MILEAGE_REPORT = 3;
            byte CHANGE_TO_OPTIMUM_REPORT = 4;
            byte CHANGE_TO_FIXED_TIME_OR_MILEAGE_REPORT = 5;
        }
    }

    /**
     * Highest slot number, so slots run 0 to 4, five in all. encodeParams, decodeParams and
     * getPriorityByEvent all depend on this value.
     */
    public static final byte MAX_PRIORITY = 4;


}
