/*
 * Stores an hour meter enable flag and an initial hour meter count under AT+GTHMC keys in
 * TrackAirMMKV. The nested At message checks that an incoming count has the fixed HHHHH:MM:SS
 * shape, and it resets the count through HourMeterCountManager when both decoded fields are
 * non-empty. It encodes the two stored values followed by eight null slots. Static getters expose
 * the flag as a boolean and the count as an (hours, minutes, seconds) Triple.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.utils.trackair.HourMeterCountManager;

public class MessageHMC {


    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    "AT+GTHMCHOUR_METER_ENABLE",
                    "AT+GTHMCINITIAL_HOUR_METER_COUNT"
            };
        }

        /**
         * The base check runs first here, unlike MessageHBM. As in MessageHBM, params is read one
         * slot above the keys: params[1] is the enable flag and params[2] is the count.
         */
        @Override
        public boolean checkParams(String[] params) {
            // 00000:00:00
            // engine_hour_counter=<value>, value Measurement(hh:mm:ss)
            // e.g.: 00000:10:35        ok
            // e.g.: 00001:10:35        ok
            // e.g.: 00001:20:35        ok
            // e.g.: 00001:00:00        ok
            // e.g.: 99999:00:00        ok
            // e.g.: 99999:00:01        no
            // e.g.: 00000:00:01        ok
            // e.g.: 00000:60:00        no
            // e.g.: 00000:00:60        no

            if (!super.checkParams(params)) {
                return false;
            }

            String countStr = params[2];
            // Requiring length 11 with colons at indices 5 and 8 forces five hour digits and two
            // digits each for minutes and seconds. For example, "1:10:35" fails here even though
            // its numbers are in range.
            if (countStr.length() != 11 || countStr.charAt(5) != ':' || countStr.charAt(8) != ':') {
                return false;
            }
            String[] countArr = countStr.split(":");
            if (countArr.length != 3 || !MatcherUtil.matchesRangeDEC(countArr[0], 0, 99999)) {
                return false;
            }
            // The five-digit hour field is guaranteed by now, so the exact string compare catches
            // 99999. "99999:00:00" passes, while "99999:00:01" fails.
            if (String.valueOf(99999).equals(countArr[0]) && (!"00".equals(countArr[1]) || !"00".equals(countArr[2]))) {
                return false;
            }

            return MatcherUtil.matchesRange0_1(params[1])//isEnable
                    && MatcherUtil.matchesRangeDEC(countArr[1], 0, 59)
                    && MatcherUtil.matchesRangeDEC(countArr[2], 0, 59);
        }

        @Override
        public void decodeParams(String[] params) {
            String engineHourCounterStartValue = params[1];
            String engineHourMeterTrackingPeriod = params[2];
            // Returns early when either field is empty. Otherwise the reset call is the only
            // action this method takes.
            if (TextUtils.isEmpty(engineHourMeterTrackingPeriod) || TextUtils.isEmpty(engineHourCounterStartValue)) {
                return;
            }

            HourMeterCountManager.resetHourMeterCount();
        }

        @Override
        public String[] encodeParams() {
            // Returns ten entries: the enable flag, the count string and eight nulls.
            return new String[]{
                    getHourMeterEnableStr(),
                    getInitHourMeterCountStr(),
                    null, null,
                    null, null,
                    null, null,
                    null, null
            };
        }

        //==============================================================================================
        //=====get
        //==============================================================================================
        public static String getHourMeterEnableStr() {
            return TrackAirMMKV.instance().get("AT+GTHMCHOUR_METER_ENABLE", "0");
        }

        public static boolean isHourMeterEnable() {
            // Only the exact string "1" counts as enabled; the default "0" or any other value
            // returns false.
            return "1".equals(getHourMeterEnableStr());
        }

        public static Triple<Integer, Byte, Byte> getInitHourMeterCount() {
            // The empty default splits into a single element, so the length check fails and (0, 0,
            // 0) is returned. A stored value such as "00012:30:05" splits into "00012", "30" and
            // "05".
            String[] countArr = TrackAirMMKV.instance().get("AT+GTHMCINITIAL_HOUR_METER_COUNT", "").split(":");
            if (countArr.length == 3) {
                return new Triple<>(NumberUtils.parseInt(countArr[0]), NumberUtils.parseByte(countArr[1]), NumberUtils.parseByte(countArr[2]));
            }
            return new Triple<>(0, (byte) 0, (byte) 0);
        }

        public static String getInitHourMeterCountStr() {
            // Unlike the Triple getter, this falls back to "00000:00:00", which is the zero count
            // written in the format checkParams accepts.
            return TrackAirMMKV.instance().get("AT+GTHMCINITIAL_HOUR_METER_COUNT", "00000:00:00");
        }
    }
}
