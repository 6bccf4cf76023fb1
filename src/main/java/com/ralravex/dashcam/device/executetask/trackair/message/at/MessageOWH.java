/*
 * Keeps working-hours settings (a mode, a hex day mask and two HHMM time windows) in TrackAirMMKV
 * and decides whether the current local time counts as working time. The getters read each stored
 * string with a fallback, and the Pair getters split an HHMM string into hour and minute bytes.
 * isInWorkingHours combines them: the mode first, then the weekday bit, then the two windows.
 * checkParams and encodeParams give the message framework the validation rules and the reply
 * values, in key order.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;

public class MessageOWH {
    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    "AT+GTOWHMODE",
                    "AT+GTOWHDAY_OF_WORK",
                    "AT+GTOWHWORKING_HOURS_START1",
                    "AT+GTOWHWORKING_HOURS_END1",
                    "AT+GTOWHWORKING_HOURS_START2",
                    "AT+GTOWHWORKING_HOURS_END2"
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // Checks params[1] to params[6] in the same order as getParamsKeys: mode, day mask,
            // then the four times. A time may be empty; otherwise it must pass isHHMMValid.
            return super.checkParams(params)
                    && MatcherUtil.matchesRangeDEC(params[1], 0, 0, 3)
                    && MatcherUtil.matchesRange0_7F(params[2])
                    && (TextUtils.isEmpty(params[3]) || DateTimeUtil.isHHMMValid(params[3]))
                    && (TextUtils.isEmpty(params[4]) || DateTimeUtil.isHHMMValid(params[4]))
                    && (TextUtils.isEmpty(params[5]) || DateTimeUtil.isHHMMValid(params[5]))
                    && (TextUtils.isEmpty(params[6]) || DateTimeUtil.isHHMMValid(params[6]));
        }

        @Override
        public String[] encodeParams() {
            // The six stored values fill the first slots and the remaining eleven of the 17 slots
            // stay null.
            return new String[]{
                    getModeStr(),
                    getDayOfWorkStr(),
                    getWorkingHoursStart1Str(),
                    getWorkingHoursEnd1Str(),
                    getWorkingHoursStart2Str(),
                    getWorkingHoursEnd2Str(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            };
        }

        public static String getModeStr() {
            return TrackAirMMKV.instance().get("AT+GTOWHMODE", "0");
        }

        public static String getDayOfWorkStr() {
            return TrackAirMMKV.instance().get("AT+GTOWHDAY_OF_WORK", "1F");
        }

        public static String getWorkingHoursStart1Str() {
            return TrackAirMMKV.instance().get("AT+GTOWHWORKING_HOURS_START1", "0900");
        }

        public static String getWorkingHoursEnd1Str() {
            return TrackAirMMKV.instance().get("AT+GTOWHWORKING_HOURS_END1", "1200");
        }

        public static String getWorkingHoursStart2Str() {
            return TrackAirMMKV.instance().get("AT+GTOWHWORKING_HOURS_START2", "1300");
        }

        public static String getWorkingHoursEnd2Str() {
            return TrackAirMMKV.instance().get("AT+GTOWHWORKING_HOURS_END2", "1800");
        }

        private static Pair<Byte, Byte> getValuePair(String str) {
            // Splits an HHMM string at index 2, so "1330" becomes (13, 30); the string needs at
            // least two characters or substring throws.
            return new Pair<>(NumberUtils.parseByte(str.substring(0, 2)), NumberUtils.parseByte(str.substring(2)));
        }

        public static Pair<Byte, Byte> getWorkingHoursStart1() {
            return getValuePair(getWorkingHoursStart1Str());
        }

        public static Pair<Byte, Byte> getWorkingHoursStart2() {
            return getValuePair(getWorkingHoursStart2Str());
        }

        public static Pair<Byte, Byte> getWorkingHoursEnd1() {
            return getValuePair(getWorkingHoursEnd1Str());
        }

        public static Pair<Byte, Byte> getWorkingHoursEnd2() {
            return getValuePair(getWorkingHoursEnd2Str());
        }

        public static byte getOWHMode() {
            return NumberUtils.parseByte(getModeStr());
        }

        /**
         * SOURCE retention means these constants exist only at compile time, as plain byte values
         * compared against getOWHMode().
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface OWHMode {
            byte DISABLE = 0;
            byte AUTO_MODE = 3;
        }

        public static boolean isInWorkingHours() {
            // A disabled feature means every moment counts as working time. Any mode other than 0,
            // not only AUTO_MODE, goes through the day and time checks below.
            if (getOWHMode() == OWHMode.DISABLE) {
                return true;
            } else {
                //获取当前的day of week是星期几?
                Calendar calendar = Calendar.getInstance();
                // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so subtracting 1 gives Monday=1 to
                // Saturday=6 and Sunday=0, which is then moved to 7.
                int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                if (day == 0) {
                    day = 7;
                }
                // The day mask is turned into a binary string of width 8, and day N is read at
                // index 8 - N. Monday therefore reads the last character (bit 0) and Sunday reads
                // index 1 (bit 6). With the default "1F" giving 00011111, Monday to Friday are '1'
                // and Saturday and Sunday are '0'.
                String dayOfWorkStr = NumberUtils.hexStrToBinaryStr(getDayOfWorkStr(), 8);
                //如果不在工作日范围内，返回false
                boolean isNotInWorkingDay = dayOfWorkStr.charAt(8 - day) == '0';
                if (isNotInWorkingDay) {
                    return false;
                } else {
                    //如果当前的hours和minute在working_hours内，返回true
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    //按一天中的分钟数比较
                    int now = hour * 60 + minute;
                    Pair<Byte, Byte> start1 = getWorkingHoursStart1();
                    Pair<Byte, Byte> end1 = getWorkingHoursEnd1();
                    // A window whose start is later than its end, such as 2200 to 0600, never
                    // matches, because now would have to be both at or after start and at or
                    // before end.
                    if (now >= start1.first * 60 + start1.second && now <= end1.first * 60 + end1.second) {
                        return true;
                    }

                    Pair<Byte, Byte> start2 = getWorkingHoursStart2();
                    Pair<Byte, Byte> end2 = getWorkingHoursEnd2();
                    //如果当前的hours和minute在working_hours内，返回true
                    if (now >= start2.first * 60 + start2.second && now <= end2.first * 60 + end2.second) {
                        return true;
                    }
                    //都不在范围内
                    return false;
                }
            }
        }
    }
}
