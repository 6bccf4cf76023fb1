/*
 * Describes the night-vision settings exchanged through the AT+GTNVS message: three keys, encoding
 * of the stored values, and a check of incoming parameters. Stored values are read from
 * TrackAirMMKV under the same keys that getParamsKeys lists, each with a fallback, so encoding
 * works before anything is saved. Helpers turn the stored HHMM strings into hour/minute pairs.
 * isInNightTime decides whether the current local time falls inside the night window, taking its
 * bounds from the ProtocolControl NVS config rather than from these stored strings.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import androidx.annotation.StringDef;
import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;

public class MessageNVS {

    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                "AT+GTNVSMODE",
                "AT+GTNVSSTART_TIME",
                "AT+GTNVSEND_TIME",
            };
        }

        @Override
        public String[] encodeParams() {
            // Three stored values followed by five nulls, giving an eight-element array.
            return new String[]{
                getNVSModeStr(),
                getStartTimeStr(),
                getEndTimeStr(),

                null,
                null,
                null,
                null,
                null,
            };
        }

        @Override
        public boolean checkParams(String[] params) {

            if (super.checkParams(params)) {
                // Index 1 is checked with matchesRange0_1, and indices 2 and 3 must be valid HHMM
                // strings; each checked index is one past its key's position in getParamsKeys.
                return MatcherUtil.matchesRange0_1(params[1]) && DateTimeUtil.isHHMMValid(params[2]) && DateTimeUtil.isHHMMValid(params[3]);
            }

            return false;
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        /**
         * NVS sensitivity. 1: low, 2: medium, 3: high
         */
        @Retention(RetentionPolicy.SOURCE)
        @StringDef(value = {
            AutoNightVisionSensitivity.LOW,
            AutoNightVisionSensitivity.MEDIUM,
            AutoNightVisionSensitivity.HIGH,
        })
        public @interface AutoNightVisionSensitivity {

            String LOW    = "1";
            String MEDIUM = "2";
            String HIGH   = "3";
        }

        public static byte getNVSMode() {
            return NumberUtils.parseByte(getNVSModeStr());
        }

        public static String getNVSModeStr() {
            return TrackAirMMKV.instance().get("AT+GTNVSMODE", "1");
        }

        public static String getStartTimeStr() {
            return TrackAirMMKV.instance().get("AT+GTNVSSTART_TIME", "1800");
        }

        public static String getEndTimeStr() {
            return TrackAirMMKV.instance().get("AT+GTNVSEND_TIME", "0600");
        }

        public static Pair<Byte, Byte> getStartTime() {

            String value = getStartTimeStr();

            return getValuePair(value);
        }

        /**
         * Splits an HHMM string after the second character, so "1800" yields (18, 0); a value
         * shorter than two characters makes substring throw StringIndexOutOfBoundsException.
         */
        private static Pair<Byte, Byte> getValuePair(String value) {
            return new Pair<>(
                NumberUtils.parseByte(value.substring(0, 2)),
                NumberUtils.parseByte(value.substring(2))
            );
        }

        public static Pair<Byte, Byte> getEndTime() {

            String value = getEndTimeStr();

            return getValuePair(value);
        }

        public static boolean isInNightTime() {
            Calendar calendar = Calendar.getInstance();

            /**
             * 需要消除时分秒的干扰，只保留时和分
             * 当时间为--： 1：10：59 与 endtime为1：10做比较时，根据数值大小应该是结束时间大于本地时间
             * 但实际上，本地时间和结束时间只相差了59秒，还没到结束时间
             * 如果不去除秒，结果会推导成超过结束时间，从而影响结果的准确性
             */
            int startTime = NumberUtils.parseInt(ProtocolControl.get(IProtocolConfig.NVS.class).getStartTime());
            int endTime = NumberUtils.parseInt(ProtocolControl.get(IProtocolConfig.NVS.class).getEndTime());
            // Packs the clock as HHMM, so 01:10:59 becomes 110 and compares directly with the
            // configured numbers.
            int nowTime = (calendar.get(Calendar.HOUR_OF_DAY) * 100) + calendar.get(Calendar.MINUTE);

            boolean isInNightTime = false;

            // A start after the end means the window wraps midnight: with 1800 and 0600, 2315 and
            // 0500 count as night while 0700 does not. Equal start and end match neither branch,
            // so the result stays false.
            if (startTime > endTime) {
                if ((nowTime >= startTime) || (nowTime <= endTime)) {
                    isInNightTime = true;
                }
            } else if (startTime < endTime) {
                if (nowTime >= startTime && nowTime <= endTime) {
                    isInNightTime = true;
                }
            }

            return isInNightTime;
        }
    }
}
