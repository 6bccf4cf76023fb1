/*
 * Formats and parses date-time strings in fixed patterns, validates four-digit HHmm times, reads
 * and changes the device's time-zone and automatic-time settings, and picks a randomized hour and
 * minute. Every formatting or parsing method builds a new SimpleDateFormat, so no formatter state
 * is shared between calls or threads. Formatters use the default zone unless a method sets UTC or
 * GMT explicitly. The settings methods go through the application context from Utils.getApp(), and
 * getRandomnessTime uses isHHMMValid to decide whether its startTime string overrides the default
 * hour and minute.
 */
package com.ralravex.dashcam.common.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.util.Pair;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class DateTimeUtil {

    private DateTimeUtil() {
    }

    /**
     * Pattern strings used by the methods below; the underscore variants differ from the plain
     * ones only by the separator between date and time.
     */
    public static final String YYYYMMDDHHMMSS = "yyyyMMddHHmmss";

    public static final String YYYYMMDD_HHMMSS = "yyyyMMdd_HHmmss";

    public static final String YYYYMMDD_HH = "yyyyMMdd_HH";

    public static final String HH_MM = "HH:mm";

    public static final String YYYYMMDD = "yyyyMMdd";

    public static final String HMS_SSS = "HH:mm:ss.SSS";

    public static final String YMDHMS_SSS = "yyyy-MM-dd HH:mm:ss.SSS";


    /**
     * 取得当前日期并且按照指定格式返回
     *
     * @return String 日期
     */
    public static String getYyyyMMddHHmmss() {
        //设置日期格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYYMMDDHHMMSS, Locale.getDefault());
        Date date = new Date();
        // Formatted in the device's default time zone, as with every formatter here that does not
        // set a zone.
        return simpleDateFormat.format(date);
    }

    public static String getYyyyMMdd_HHmmss() {
        //设置日期格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYYMMDD_HHMMSS, Locale.getDefault());
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    public static String getYyyyMMdd_HH() {
        //设置日期格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYYMMDD_HH, Locale.getDefault());
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    /**
     * Same instant-to-text conversion as getYyyyMMddHHmmss(long), but with an underscore between
     * date and time, so "yyyyMMdd_HHmmss" instead of "yyyyMMddHHmmss".
     */
    public static String getYyyyMMdd_HHmmss(long millis) {
        //设置日期格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYYMMDD_HHMMSS, Locale.getDefault());
        Date date = new Date(millis);
        return simpleDateFormat.format(date);
    }

    /**
     * 将指定时间按照指定格式返回
     *
     * @param millis UTC时间
     * @return String 日期
     */
    public static String getYyyyMMddHHmmss(long millis) {
        //设置日期格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYYMMDDHHMMSS, Locale.getDefault());

        Date date = new Date(millis);
        return simpleDateFormat.format(date);
    }

    /**
     * 取得当前日期并且按照指定格式返回
     *
     * @return 日期
     */
    public static String getYYYYMMdd() {
        //设置日期格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYYMMDD, Locale.getDefault());
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    public static String getYYYYMMdd(Date date) {
        //设置日期格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYYMMDD, Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    public static String getHHMM() {
        //设置日期格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(HH_MM, Locale.getDefault());
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    public static boolean isHHMMValid(String hhmm) {
        // Empty input counts as invalid here; a null string is dereferenced directly in the
        // overload and throws NullPointerException.
        return isHHMMValid(hhmm, false);
    }

    public static boolean isHHMMValid(String hhmm, boolean acceptEmpty) {
        //hhmm 允许为"" 并且acceptEmpty = true
        if (acceptEmpty && hhmm.isEmpty()) {
            return true;
        }

        //hhmm当前hhmm是4个字符，并且都是数字
        if (hhmm.length() == 4 && TextUtils.isDigitsOnly(hhmm)) {
            byte hh = NumberUtils.parseByte(hhmm.substring(0, 2));
            byte mm = NumberUtils.parseByte(hhmm.substring(2));
            //hh必须在0~23  mm必须在0~59
            return hh < 24 && hh >= 0 && mm <= 59 && mm >= 0;
        }
        return false;
    }

    /**
     * 通过的UTC时间
     *
     * @param strDate UTC时间
     * @return 返回当地时间
     */
    public static Date parseDateByUTC(String strDate) {
        try {
            // 规定传入的strDate是当前日期和时间；
            SimpleDateFormat fmt = new SimpleDateFormat(YYYYMMDDHHMMSS, Locale.getDefault());
            // The text is read as UTC, so a string ending in 120000 becomes an instant that reads
            // 20:00 on a device in UTC+8; unparsable or null input is caught and returns null.
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            return fmt.parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过的时间
     *
     * @param strDate 时间
     * @return 返回当地时间
     */
    public static Date parseDate(String strDate) {
        if (StringUtils.isEmpty(strDate)) return null;

        try {
            // 规定传入的strDate是当前日期和时间；
            SimpleDateFormat fmt = new SimpleDateFormat(YYYYMMDDHHMMSS, Locale.getDefault());
            // Unlike parseDateByUTC, the text is read in the default zone; an empty string returns
            // null before any parsing.
            return fmt.parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Date parseYYYYMMdd(String yyyyMMdd) {

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYYMMDD, Locale.getDefault());
            // Only ParseException is caught, so a null argument propagates as NullPointerException
            // instead of returning null as the other parsers do.
            return simpleDateFormat.parse(yyyyMMdd);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;  //Calendar.JANUARY => 0;
    }

    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int getSecond() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }


    /**
     * 获取时区偏移值
     */
    public static String getTimeZoneOffset() {
        // The GMT calendar only supplies the current instant; the formatter below uses the default
        // zone, so the result is the device's offset, such as "+0800" on a UTC+8 device, including
        // any daylight saving in effect.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = cal.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());

        return sdf.format(currentLocalTime);
    }

    /**
     * 获取UTC时间
     */
    public static String getGMT() {
        DateFormat formatter = new SimpleDateFormat(YYYYMMDDHHMMSS, Locale.getDefault());
        // TimeZone.getTimeZone falls back to GMT for IDs it does not understand, so the lowercase
        // "gmt" still yields GMT.
        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        return formatter.format(new Date());
    }

    /**
     * 获取UTC时间
     */
    public static String getGMT(long millis) {
        // No locale is given here, so the default locale is used, which matches the other
        // formatters.
        DateFormat formatter = new SimpleDateFormat(YYYYMMDDHHMMSS);
        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date currentDate = new Date(millis);
        return formatter.format(currentDate);
    }


    public static void setTimeZone(String symbol, int hours) {
        AlarmManager alarm = (AlarmManager) Utils.getApp().getSystemService(Context.ALARM_SERVICE);
        //+08  GMT+08:00 中国时区
        //-08  GMT-08:00 圣地牙哥时区
        if (alarm != null) {
            // For symbol "+" and hours 8 this sets "GMT+8"; hours is appended as it is, without
            // padding or minutes.
            alarm.setTimeZone("GMT" + symbol + hours);
        }
    }

    /**
     * enable or disable automatic date, time and time zone
     * system settings
     */
    public static void setAutoTimeAndZone(boolean enable) {
        Settings.Global.putInt(Utils.getApp().getContentResolver(), Settings.Global.AUTO_TIME, enable ? 1 : 0);
        Settings.Global.putInt(Utils.getApp().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, enable ? 1 : 0);
        // GPS time sync is only turned off here; enabling leaves that setting untouched.
        if (!enable) {
            Settings.Global.putInt(Utils.getApp().getContentResolver(), "auto_time_gps", 0);
        }
    }


    public static boolean inDaylightTime() {
        Calendar now = Calendar.getInstance();
        TimeZone timeZone = now.getTimeZone();
        return (timeZone.useDaylightTime()) && timeZone.inDaylightTime(now.getTime());
    }


    public static boolean isAdjustedTimeByAuto() {

        // Unset settings read as 0, so both must be explicitly 1 for this to return true.
        boolean isAutoTime = Settings.Global.getInt(Utils.getApp().getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        boolean isAutoTimeZone = Settings.Global.getInt(Utils.getApp().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 1;

        return isAutoTime && isAutoTimeZone;
    }


    /**
     * @param startTime      开始时间，HHmm 格式，有效时覆盖 hours 和 minutes
     * @param hours          默认小时
     * @param minutes        默认分钟
     * @param randomRange    随机的范围
     * @param enableRandom   是否enable随机数
     *
     */
    public static Pair<Byte, Byte> getRandomnessTime(String startTime,
                                                     int hours, int minutes,
                                                     int randomRange, boolean enableRandom) {


        // A valid startTime such as "0730" replaces the hours and minutes arguments with 7 and 30;
        // an invalid or empty one leaves them as passed.
        if (isHHMMValid(startTime)) {
            hours = NumberUtils.parseByte(startTime.substring(0, 2));
            minutes = NumberUtils.parseByte(startTime.substring(2));
        }

        if (!enableRandom) {
            return new Pair<>((byte) hours, (byte) minutes);
        } else {
            Random random = new Random();

            // nextInt gives 0 up to randomRange - 1 and throws IllegalArgumentException when
            // randomRange is not positive. For example, 08:50 with a random value of 15 gives 65
            // minutes, which rolls over to 09:05.
            int randomNum = random.nextInt(randomRange);
            int newMinutes = minutes + randomNum;
            int newHours = hours;
            if (newMinutes >= 60) {
                newMinutes -= 60;
                newHours = hours + 1;
            }

            // Rolling past 23 is refused: the hour stays and the minute becomes the midpoint to
            // the end of the hour, so 23:50 becomes 23:55 whatever the random value.
            if (newHours >= 24) {
                newMinutes = minutes + (60 - minutes) / 2;  // 取中间值
            } else {
                hours = newHours;
            }

            return new Pair<>((byte) hours, (byte) newMinutes);

        }
    }
}
