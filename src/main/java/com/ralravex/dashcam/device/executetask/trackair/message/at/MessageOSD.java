/*
 * Holds the OSD settings of the TrackAir AT command set: each setting is stored in TrackAirMMKV
 * under its AT key with a default, and the At message maps those keys to command parameters for
 * encoding, checking and decoding. After the base decoder stores validated input, the cached
 * daylight-saving instants are cleared and a fresh TMZ response replaces any queued ones. The
 * daylight-saving start and end are built lazily from the mode and time strings into Calendars in
 * the current year and kept in three volatile statics. isOSDDaylightSaving reads those statics and
 * rebuilds them when the year asked about differs from theirs.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryTMZ;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageOSD {
    /**
     * String codes for the daylight-saving mode setting: "0" turns it off, "1" takes a fixed month
     * and day, "2" takes the n-th weekday of a month. With SOURCE retention the annotation itself
     * is dropped at compile time, but the constants stay usable.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OSDDaylightSavingMode {
        String DISABLE = "0";
        String DATE = "1";
        String WEEK = "2";
    }

    public static class At extends BaseAtMessage {
        private static final String TAG = "MessageOSD";

        /**
         * Lazily built daylight-saving instants. Null means either not yet built, or the mode is
         * off, or its time string is invalid, so in those cases every read tries to build them
         * again. resetCacheTime clears all three together.
         */
        private static volatile Calendar sOSDDaylightSavingStartTime;
        private static volatile Calendar sOSDDaylightSavingEndTime;
        /**
         * The end instant moved back by the daylight-saving offset. It is derived from the end
         * field, so it must be cleared whenever that field is.
         */
        private static volatile Calendar sOSDDaylightSavingRealEndTime;

        @Override
        public String[] getParamsKeys() {
            // Each key is paired with the value at the same position in encodeParams, so the two
            // arrays must keep the same order.
            return new String[]{
                    "AT+GTOSDDATE_FORMAT", // 0
                    "AT+GTOSDDISPLAY_MASK", // 1
                    "AT+GTOSDGPS_SPEED_MEASUREMENT", // 2
                    "AT+GTOSDOSD_SIGN", // 3
                    "AT+GTOSDOSD_HOUR_OFFSET", // 4
                    "AT+GTOSDOSD_MINUTE_OFFSET", // 5
                    "AT+GTOSDOSD_DAYLIGHT_SAVING_MODE", // 6
                    "AT+GTOSDKEY_OSD_DAYLIGHT_SAVING_START_TIME", // 7
                    "AT+GTOSDOSD_DAYLIGHT_SAVING_END_TIME", // 8
                    "AT+GTOSDOSD_DAYLIGHT_SAVING_OFFSET", // 9
            };
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                    getDateFormatStr(), // 0
                    getDisplayMaskStr(), // 1
                    getGPSSpeedMeasurementStr(), // 2
                    getOSDSignStr(), // 3
                    getOSDHourOffsetStr(), // 4
                    getOSDMinuteOffsetStr(), // 5
                    getOSDDaylightSavingModeStr(), // 6
                    getOSDDaylightSavingStartTimeStr(), // 7
                    getOSDDaylightSavingEndTimeStr(), // 8
                    getOSDDaylightSavingOffsetStr(), // 9
                    null,
            };
        }

        /**
         * Replaces queued TMZ responses that were triggered by a connection or config change with
         * a single new one built from the current settings.
         */
        public static void sendTmz() {
            // Sweeps every outgoing buffer. The ConcurrentLinkedQueue iterator tolerates
            // concurrent changes and supports remove, so stale entries are dropped in place.
            for (ConcurrentLinkedQueue<BaseTrackAirMessage> buf : TrackAirBufferManager.getInstance().getAllBuf()) {
                Iterator<BaseTrackAirMessage> it = buf.iterator();
                while (it.hasNext()) {
                    BaseTrackAirMessage message = it.next();
                    if (message instanceof RespQueryTMZ) {
                        RespQueryTMZ respQueryTMZ = (RespQueryTMZ) message;
                        // Only responses carrying this flag are removed; other TMZ responses stay
                        // queued.
                        if (respQueryTMZ.isFromConnectedOrConfigChanged) {
                            LoggerUtil.f("0112", TAG, "remove TMZ");
                            it.remove();
                        }
                    }
                }
            }
            // The new response carries the same flag, so the next sendTmz call will replace it if
            // it is still queued.
            RespQueryTMZ respTMZ = (RespQueryTMZ) TrackAirMessageFactory.getRespTMZ();
            respTMZ.isFromConnectedOrConfigChanged = true;
            respTMZ.send();
        }

        @Override
        public void decodeParams(String[] params) {
            // Order matters here. The base class stores the new values first. The cache is then
            // cleared so the next lookup rebuilds the instants from those values. Only after that
            // is the TMZ response sent.
            super.decodeParams(params);
            resetCacheTime();
            sendTmz();
        }

        private static void resetCacheTime() {
            sOSDDaylightSavingStartTime = null;
            sOSDDaylightSavingEndTime = null;
            sOSDDaylightSavingRealEndTime = null;
        }

        @Override
        public boolean checkParams(String[] params) {
            // The checks read params one position after the matching key index. params[1] is the
            // date format and params[2] the hex display mask up to FF. params[3] is the speed unit
            // and params[4] the offset sign. params[5] and params[6] are the hour (0-12) and
            // minute offsets. params[7] is the mode, which decides how params[8] and params[9] are
            // parsed. params[10] must be one of 0x1E, 0x3C, 0x5A or 0x78 (30, 60, 90, 120). The
            // final check rejects start and end instants that lie no more than that many minutes
            // apart.
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_2(params[1])
                    && MatcherUtil.matchesRange0_FF(params[2])
                    && MatcherUtil.matchesRange0_2(params[3])
                    && MatcherUtil.matchesOffsetSign(params[4])
                    && MatcherUtil.matchesRange0_12(params[5])
                    && MatcherUtil.matchesRange0_59(params[6])
                    && MatcherUtil.matchesRange0_2(params[7])
                    && checkOSDDaylightSavingTime(params[8], params[7])
                    && checkOSDDaylightSavingTime(params[9], params[7])
                    && MatcherUtil.matcherArr(Arrays.asList(0x1E, 0x3C, 0x5A, 0x78), params[10])
                    && checkOSDDaylightSavingStartEndTime(getOSDDaylightSavingTime(params[7], params[8]), getOSDDaylightSavingTime(params[7], params[9]), params[10]);
        }

        public static String getDateFormatStr() {
            return TrackAirMMKV.instance().get("AT+GTOSDDATE_FORMAT", "0");
        }

        public static byte getDateFormat() {
            // Byte.parseByte throws NumberFormatException if the stored string is not a decimal
            // byte.
            return Byte.parseByte(getDateFormatStr());
        }

        public static String getDisplayMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTOSDDISPLAY_MASK", "12");
        }

        /**
         * The mask is stored as hex text. The default "12" parses to 0x12 (18), which has bits 1
         * and 4 set.
         */
        private static boolean isShowMaskEnable(int position) {
            String maskStr = getDisplayMaskStr();
            long maskLong = NumberUtils.parseLong(maskStr, 16);
            return ByteUtils.isBitEnable(maskLong, position);
        }

        public static boolean isShowDeviceName() {
            return isShowMaskEnable(0);
        }

        public static boolean isShowGPSCoordinate() {
            return isShowMaskEnable(1);
        }

        public static boolean isShowGPSAzimuth() {
            return isShowMaskEnable(2);
        }

        public static boolean isShowGSensorData() {
            return isShowMaskEnable(3);
        }

        public static boolean isShowGPSSpeed() {
            return isShowMaskEnable(4);
        }

        public static boolean isShowTimeOffset() {
            return isShowMaskEnable(5);
        }

        public static String getGPSSpeedMeasurementStr() {
            return TrackAirMMKV.instance().get("AT+GTOSDGPS_SPEED_MEASUREMENT", "0");
        }

        public static byte getGPSSpeedMeasurement() {
            return Byte.parseByte(getGPSSpeedMeasurementStr());
        }

        /**
         * Returns true only for "0" and "2"; "1" or any other stored value gives false.
         */
        public static boolean isGPSSpeedMeasurementKPH() {
            String str = getGPSSpeedMeasurementStr();
            return "0".equals(str) || "2".equals(str);
        }

        public static String getOSDSignStr() {
            return TrackAirMMKV.instance().get("AT+GTOSDOSD_SIGN", "+");
        }

        /**
         * Any sign other than exactly "-", including the default "+", counts as positive.
         */
        public static boolean isOSDSignNegative() {
            return "-".equals(getOSDSignStr());
        }

        public static String getOSDHourOffsetStr() {
            return TrackAirMMKV.instance().get("AT+GTOSDOSD_HOUR_OFFSET", "00");
        }

        public static String getOSDMinuteOffsetStr() {
            return TrackAirMMKV.instance().get("AT+GTOSDOSD_MINUTE_OFFSET", "00");
        }

        /**
         * Both default strings use the 15-character week layout. Under the date mode they
         * therefore fail the 12-character check and yield no instant.
         */
        public static String getOSDDaylightSavingStartTimeStr() {
            return TrackAirMMKV.instance().get("AT+GTOSDKEY_OSD_DAYLIGHT_SAVING_START_TIME", "03-05-01-000000");
        }

        public static String getOSDDaylightSavingEndTimeStr() {
            return TrackAirMMKV.instance().get("AT+GTOSDOSD_DAYLIGHT_SAVING_END_TIME", "10-05-01-000000");
        }

        public static String getOSDDaylightSavingOffsetStr() {
            return TrackAirMMKV.instance().get("AT+GTOSDOSD_DAYLIGHT_SAVING_OFFSET", "60");
        }

        public static short getOSDDaylightSavingOffsetMinute() {
            return NumberUtils.parseShort(getOSDDaylightSavingOffsetStr());
        }

        public static String getOSDDaylightSavingModeStr() {
            return TrackAirMMKV.instance().get("AT+GTOSDOSD_DAYLIGHT_SAVING_MODE", OSDDaylightSavingMode.DISABLE);
        }

        /**
         * The field is read once into a local, so the null test and the return see the same value
         * even if another thread resets the field in between.
         */
        public static Calendar getOSDDaylightSavingStartTime() {
            Calendar start = sOSDDaylightSavingStartTime;
            if (start == null) {
                sOSDDaylightSavingStartTime = start = getOSDDaylightSavingTime(getOSDDaylightSavingModeStr(), getOSDDaylightSavingStartTimeStr());
            }
            return start;
        }

        public static Calendar getOSDDaylightSavingEndTime() {
            Calendar end = sOSDDaylightSavingEndTime;
            if (end == null) {
                sOSDDaylightSavingEndTime = end = getOSDDaylightSavingTime(getOSDDaylightSavingModeStr(), getOSDDaylightSavingEndTimeStr());
            }
            return end;
        }

        /**
         * The end is copied into a new Calendar before subtracting, so the cached end is left
         * unchanged. With the default offset of 60, an end at 00:00:00 becomes 23:00:00 of the
         * previous day.
         */
        private static Calendar getOSDDaylightSavingRealEndTime() {
            Calendar realEnd = sOSDDaylightSavingRealEndTime;
            if (realEnd == null) {
                Calendar end = getOSDDaylightSavingEndTime();
                // If the end cannot be built, nothing is cached and null is returned, which makes
                // isOSDDaylightSaving answer false.
                if (end != null) {
                    realEnd = Calendar.getInstance();
                    realEnd.setTimeInMillis(end.getTimeInMillis());
                    realEnd.add(Calendar.MINUTE, -getOSDDaylightSavingOffsetMinute());
                    sOSDDaylightSavingRealEndTime = realEnd;
                }
            }
            return realEnd;
        }

        /**
         * Builds the instant in the current year, since the year comes from Calendar.getInstance.
         * Returns null for mode "0", for a string that fails checkOSDDaylightSavingTime, and for
         * any other mode string, because no case sets the calendar then.
         */
        private static Calendar getOSDDaylightSavingTime(String mode, String timeStr) {
            Calendar calendar = null;
            switch (mode) {
                // 不启用
                case OSDDaylightSavingMode.DISABLE:
                    return null;
                // 指定日期
                case OSDDaylightSavingMode.DATE:
                    if (!checkOSDDaylightSavingTime(timeStr, mode)) {
                        return null;
                    }
                    // The layout is MM-DD-HHmmss, read at fixed offsets that the check above
                    // guarantees. For example, "03-15-020000" gives month 3, day 15 and 02:00:00.
                    short month0 = NumberUtils.parseShort(timeStr.substring(0, 2));
                    short day = NumberUtils.parseShort(timeStr.substring(3, 5));
                    short hour = NumberUtils.parseShort(timeStr.substring(6, 8));
                    short minute = NumberUtils.parseShort(timeStr.substring(8, 10));
                    short second = NumberUtils.parseShort(timeStr.substring(10, 12));

                    calendar = Calendar.getInstance();
                    calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                    // Calendar months are zero-based, so month 3 is stored as 2.
                    calendar.set(Calendar.MONTH, month0 - 1);
                    calendar.set(Calendar.DATE, day);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, second);
                    LoggerUtil.f("0112", TAG, "OSD DST[DATE], time = " + DateTimeUtil.getYyyyMMdd_HHmmss(calendar.getTimeInMillis()));
                    break;
                // 指定月份第几周的星期几
                case OSDDaylightSavingMode.WEEK:
                    if (!checkOSDDaylightSavingTime(timeStr, mode)) {
                        return null;
                    }
                    // The layout is MM-WW-DD-HHmmss. The default "03-05-01-000000" gives month 3,
                    // week 5, weekday 1 and 00:00:00. Weekdays 1-7 line up with Calendar.SUNDAY
                    // (1) through Calendar.SATURDAY (7).
                    short month = NumberUtils.parseShort(timeStr.substring(0, 2));
                    short week = NumberUtils.parseShort(timeStr.substring(3, 5));
                    short dayOfWeek = NumberUtils.parseShort(timeStr.substring(6, 8));
                    short hour1 = NumberUtils.parseShort(timeStr.substring(9, 11));
                    short minute1 = NumberUtils.parseShort(timeStr.substring(11, 13));
                    short second1 = NumberUtils.parseShort(timeStr.substring(13, 15));

                    calendar = Calendar.getInstance();
                    calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                    calendar.set(Calendar.MONTH, month - 1);
                    // 第5周表示该月的最后一个对应星期
                    if (5 == week) {
                        // Week 5 means the last such weekday of the month. The calendar first
                        // moves to the last day of the month. If that day falls before the wanted
                        // weekday, the occurrence count is worked out. Example: a 30-day month
                        // ending on Monday (2), wanting Saturday (7): (30 - 8 + 7 - 2) / 7 + 1 =
                        // 4, the 28th. Otherwise only the weekday set below is applied, with the
                        // calendar still on the last day.
                        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                        int lastWeek = calendar.get(Calendar.DAY_OF_WEEK);
                        if (lastWeek < dayOfWeek) {
                            calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, (calendar.get(Calendar.DATE) - 8 + dayOfWeek - lastWeek) / 7 + 1);
                        }
                    } else {
                        // Weeks 1-4 map directly to the n-th occurrence of the weekday in the
                        // month.
                        calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
                    }
                    calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                    calendar.set(Calendar.HOUR_OF_DAY, hour1);
                    calendar.set(Calendar.MINUTE, minute1);
                    calendar.set(Calendar.SECOND, second1);
                    LoggerUtil.f("0112", TAG, "OSD DST[WEEK], time = " + DateTimeUtil.getYyyyMMdd_HHmmss(calendar.getTimeInMillis()));
                    break;
            }

            return calendar;
        }

        /**
         * Answers false when the mode is off or either instant cannot be built; otherwise it tests
         * dateTime against the start and the offset-shortened end.
         */
        public static boolean isOSDDaylightSaving(Calendar dateTime) {
            if (!OSDDaylightSavingMode.DISABLE.equals(getOSDDaylightSavingModeStr())) {
                Calendar start = getOSDDaylightSavingStartTime();
                Calendar end = getOSDDaylightSavingRealEndTime();
                if (start != null && end != null) {
                    int yearDateTime = dateTime.get(Calendar.YEAR);
                    int yearStart = start.get(Calendar.YEAR);
                    int yearEnd = end.get(Calendar.YEAR);
                    // The cached instants are built in the year they were computed. When dateTime
                    // is in a different year, they are cleared and rebuilt from
                    // Calendar.getInstance's current year.
                    if (yearDateTime != yearStart || yearDateTime != yearEnd) {
                        // 重新计算夏令时的开始和结束时间
                        resetCacheTime();
                        start = getOSDDaylightSavingStartTime();
                        end = getOSDDaylightSavingRealEndTime();
                    }

                    // A start later than the end means the period spans the new year, for example
                    // from October to March.
                    if (start.after(end)) {
                        // Clones keep the cached instants unchanged while their years are moved.
                        start = (Calendar) start.clone();
                        end = (Calendar) end.clone();
                        // 跨年了，根据当前日期是否在开始日期之前调整开始和结束年份
                        if (dateTime.before(start)) {
                            // Example: with an October start and a March end, a time in February
                            // lies before the start. The start moves to October of the previous
                            // year and the end to March of dateTime's year. Set this way, only
                            // year, month and day change; the time of day is kept.
                            start.set(dateTime.get(Calendar.YEAR) - 1, start.get(Calendar.MONTH), start.get(Calendar.DATE));
                            end.set(dateTime.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE));
                        } else {
                            start.set(dateTime.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
                            end.set(dateTime.get(Calendar.YEAR) + 1, end.get(Calendar.MONTH), end.get(Calendar.DATE));
                        }
                    }
                    // Both comparisons are strict, so the exact start and end instants count as
                    // outside the period.
                    return dateTime.after(start) && dateTime.before(end);
                }
            }
            return false;
        }

        /**
         * Validates a time string against the layout its mode expects. Mode "0" accepts any
         * string.
         */
        private static boolean checkOSDDaylightSavingTime(String timeStr, String mode) {
            switch (mode) {
                // 不启用
                case OSDDaylightSavingMode.DISABLE:
                    return true;
                // 指定日期 MM-DD-HHmmss
                case OSDDaylightSavingMode.DATE:
                    // 12 characters is exactly MM-DD-HHmmss. The split must then give three parts,
                    // the last of which holds the six time digits.
                    if (timeStr == null || timeStr.length() != 12) {
                        return false;
                    }
                    String[] dateArr = timeStr.split("-");
                    if (dateArr == null || dateArr.length != 3) {
                        return false;
                    }
                    String year = dateArr[2];
                    if (year == null || year.length() != 6) {
                        return false;
                    }
                    String hour = dateArr[2].substring(0, 2);
                    String minute = dateArr[2].substring(2, 4);
                    String second = dateArr[2].substring(4, 6);
                    return MatcherUtil.matchesRangeDEC(dateArr[0], 1, 12)
                            && MatcherUtil.matchesRangeDEC(dateArr[1], 1, 31)
                            && MatcherUtil.matchesRangeDEC(hour, 0, 23)
                            && MatcherUtil.matchesRangeDEC(minute, 0, 59)
                            && MatcherUtil.matchesRangeDEC(second, 0, 59);
                // 指定星期 MM-WW-DD-HHmmss，如 03-05-01-000000
                case OSDDaylightSavingMode.WEEK:
                    // 15 characters is exactly MM-WW-DD-HHmmss. The week must be 1-5, where 5
                    // means the last occurrence, and the weekday 1-7.
                    if (timeStr == null || timeStr.length() != 15) {
                        return false;
                    }

                    String[] weekArr = timeStr.split("-");
                    if (weekArr == null || weekArr.length != 4) {
                        return false;
                    }
                    String lastYear = weekArr[3];
                    if (lastYear == null || lastYear.length() != 6) {
                        return false;
                    }
                    String lastHour = weekArr[3].substring(0, 2);
                    String lastMinute = weekArr[3].substring(2, 4);
                    String lastSecond = weekArr[3].substring(4, 6);
                    return MatcherUtil.matchesRangeDEC(weekArr[0], 1, 12)
                            && MatcherUtil.matchesRangeDEC(weekArr[1], 1, 5)
                            && MatcherUtil.matchesRangeDEC(weekArr[2], 1, 7)
                            && MatcherUtil.matchesRangeDEC(lastHour, 0, 23)
                            && MatcherUtil.matchesRangeDEC(lastMinute, 0, 59)
                            && MatcherUtil.matchesRangeDEC(lastSecond, 0, 59);

            }
            // Any other mode string is accepted here; checkParams limits the mode to 0-2
            // separately.
            return true;
        }

        /**
         * Passes when either instant is missing. Otherwise the two must differ by more than the
         * offset in milliseconds: an offset of "60" needs a gap above 3,600,000 ms. The int
         * product stays in range, since the largest accepted offset of 120 gives 7,200,000.
         */
        public static boolean checkOSDDaylightSavingStartEndTime(Calendar start, Calendar end, String offsetStr) {
            return start == null || end == null || Math.abs(start.getTimeInMillis() - end.getTimeInMillis()) > NumberUtils.parseInt(offsetStr) * 60 * 1000;
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }
    }
}
