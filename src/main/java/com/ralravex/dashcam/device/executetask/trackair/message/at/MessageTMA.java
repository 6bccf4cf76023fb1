/*
 * Holds the time-source settings for the AT+GTTMA command and converts between UTC and a
 * configured time offset. The settings are stored in TrackAirMMKV under AT+GTTMA keys. The
 * conversion methods instead read the sign, the hour and minute offsets and the daylight-saving
 * flag from the TMA protocol config that ProtocolControl returns. handleTMA parses a
 * yyyyMMddHHmmss UTC string, shifts it with converTimeFromTMA and stores the result in
 * TimestampManager. When the string has the wrong length or cannot be parsed, it falls back to
 * CalibrateTimeManager. getUtcFromTMA applies the reverse shift to the system clock.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.app.AlarmManager;
import android.content.Context;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TimestampManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.utils.CalibrateTimeManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.Calendar;
import java.util.Date;

public class MessageTMA {

    /**
     *  configure UTC time source
     */
    public static class At extends BaseAtMessage{
        @Override
        public String[] getParamsKeys() {
            // Only the sixth slot is bound to a stored key, the NTP address; the null slots carry
            // no stored setting.
            return new String[]{null, null, null, null, null, "AT+GTTMANTP_ADDRESS"};
        }

        /**
         * Decoding ignores every parameter value and starts a device time calibration each time
         * the command is decoded.
         */
        @Override
        public void decodeParams(String[] params) {
            /**
             * 校准设备时间
             */
            CalibrateTimeManager.INSTANCE.startCalibrateTime();
        }
        /**
         * Takes the UTC string from the TMA protocol config rather than from the value stored
         * under AT+GTTMAUTC_TIME.
         */
        public static void handleTMA() {
            String utcTime = ProtocolControl.get(IProtocolConfig.TMA.class).getUtcTime();
            handleTMA(utcTime);
        }

        public static void handleTMA(String utcTime) {
            // Any non-null value must have exactly 14 characters. A null value skips this check
            // and goes on to parseDate, and a null date there also falls back to calibration.
            if(utcTime!=null&&utcTime.length()!=14){//expected format yyyyMMddHHmmss
                LoggerUtil.i("01", "MessageTMA.At", "decodeParams: utcTime=" + utcTime);
                CalibrateTimeManager.INSTANCE.startCalibrateTime();
                return;
            }
            Date date = DateTimeUtil.parseDate(utcTime);
            if (date == null){
                CalibrateTimeManager.INSTANCE.startCalibrateTime();
                return;
            }
            // The parsed instant is shifted by the configured offset before it is stored, so
            // TimestampManager receives offset-adjusted time rather than the raw UTC value.
            long currentTimeMillis = converTimeFromTMA(date.getTime());
            TimestampManager.getInstance().setCurrentTimeMillis(currentTimeMillis);
        }

        /**
         * 设置当前日期
         *
         * @param year
         * @param month
         * @param day
         */
        private static void setDate(Context context, int year, int month, int day) {
            // Starts from the current moment, so fields not set here keep their current values,
            // including the time of day. The month goes straight into Calendar.MONTH, so January
            // is 0.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            long when = c.getTimeInMillis();
            // The system time is changed only when the value in seconds is below
            // Integer.MAX_VALUE; otherwise the method does nothing.
            if (when / 1000 < Integer.MAX_VALUE) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(when);
            }
        }

        private static void setTime(Context context, int hourOfDay, int minute, int second) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, second);
            // Milliseconds are zeroed so the clock lands exactly on the given second, while the
            // date part stays today's.
            c.set(Calendar.MILLISECOND, 0);
            long when = c.getTimeInMillis();
            if (when / 1000 < Integer.MAX_VALUE) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(when);
            }
        }

        @Override
        public boolean isSupportReset(byte resetType) {
            // Only reset type 1 is accepted for this command.
            return resetType == 1;
        }

        /**
         * Assemble parameters array according to parameter key array
         *
         * @return
         */
        @Override
        public String[] encodeParams() {
            // Slots line up with getParamsKeys: empty strings fill the five unbound leading slots,
            // the stored NTP address goes in the sixth, and three nulls follow.
            return new String[]{
                    "",
                    "",
                    "",
                    "",
                    "",
                    getNTPAddress(),
                    null,
                    null,
                    null
            };
        }

        /**
         * Check whether the message is correct
         *
         * @param params Parse out from the message
         * @return
         */
        @Override
        public boolean checkParams(String[] params) {
            String NTPaddress = params[5];
            return super.checkParams(params);
        }
        public static boolean isDaylightSaving() {
            return "1".equals(getDaylightSavingStr());
        }
        public static String getSignStr() {
            // Sign, hour offset, minute offset and daylight-saving flag default to "+", "00", "00"
            // and "0"; getUTCTimeStr has no default.
            return TrackAirMMKV.instance().get("AT+GTTMASIGN", "+");
        }
        public static String getHourOffsetStr() {
            return TrackAirMMKV.instance().get("AT+GTTMAHOUR_OFFSET", "00");
        }
        public static String getMinuteOffsetStr() {
            return TrackAirMMKV.instance().get("AT+GTTMAMINUTE_OFFSET", "00");
        }
        public static String getDaylightSavingStr() {
            return TrackAirMMKV.instance().get("AT+GTTMADAYLIGHT_SAVING", "0");
        }
        public static String getUTCTimeStr() {
            return TrackAirMMKV.instance().get("AT+GTTMAUTC_TIME");
        }
        public static String getNTPAddress() {
            return TrackAirMMKV.instance().get("AT+GTTMANTP_ADDRESS", "time.windows.com");
        }

        /**
         * Reverses converTimeFromTMA on the current system clock. A positive sign subtracts the
         * offsets, and daylight saving removes one more hour. Example: a clock of 08:30 with sign
         * +, hour 5, minute 30 and no daylight saving gives 03:00.
         */
        public static long getUtcFromTMA() {
            long currentTimeMillis = System.currentTimeMillis();
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(currentTimeMillis);
            int hour = NumberUtils.parseInt(ProtocolControl.get(IProtocolConfig.TMA.class).getHourOffset());
            int minute = NumberUtils.parseInt(ProtocolControl.get(IProtocolConfig.TMA.class).getMinuteOffset());
            if (ProtocolControl.get(IProtocolConfig.TMA.class).isSignNegative()) {
                instance.add(Calendar.HOUR_OF_DAY, hour);
                instance.add(Calendar.MINUTE, minute);
            } else {
                instance.add(Calendar.HOUR_OF_DAY, -hour);
                instance.add(Calendar.MINUTE, -minute);
            }
            if (ProtocolControl.get(IProtocolConfig.TMA.class).isDaylightSaving()) {
                instance.add(Calendar.HOUR_OF_DAY, -1);
            }
            return instance.getTimeInMillis();
        }
        /**
         * Shifts a UTC instant into configured time. A negative sign subtracts the hour and minute
         * offsets, otherwise they are added, and daylight saving adds one more hour. Example:
         * 00:00 with sign +, hour 8, minute 0 and daylight saving on gives 09:00.
         */
        public static long converTimeFromTMA(long currentTimeMillis){
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(currentTimeMillis);
            int hour = NumberUtils.parseInt(ProtocolControl.get(IProtocolConfig.TMA.class).getHourOffset());
            int minute = NumberUtils.parseInt(ProtocolControl.get(IProtocolConfig.TMA.class).getMinuteOffset());
            if (ProtocolControl.get(IProtocolConfig.TMA.class).isSignNegative()) {
                instance.add(Calendar.HOUR_OF_DAY, -hour);
                instance.add(Calendar.MINUTE, -minute);
            } else {
                instance.add(Calendar.HOUR_OF_DAY, hour);
                instance.add(Calendar.MINUTE, minute);
            }
            if (ProtocolControl.get(IProtocolConfig.TMA.class).isDaylightSaving()) {
                instance.add(Calendar.HOUR_OF_DAY, 1);
            }
            return instance.getTimeInMillis();
        }
        /**
         * Builds a sign-hour-minute string in which single-digit offsets get a leading zero, so
         * sign -, hour 5 and minute 30 give -0530. Values of any other length are appended
         * unchanged.
         */
        public static String getTimeZone(){
            StringBuffer stringBuffer=new StringBuffer();
            String hourOffset=ProtocolControl.get(IProtocolConfig.TMA.class).getHourOffset();
            if(hourOffset.length()==1){
                hourOffset="0"+hourOffset;
            }
            String minuteOffset=ProtocolControl.get(IProtocolConfig.TMA.class).getMinuteOffset();
            if(minuteOffset.length()==1){
                minuteOffset="0"+minuteOffset;
            }
            stringBuffer.append(ProtocolControl.get(IProtocolConfig.TMA.class).getSign()).append(hourOffset).append(minuteOffset);
            return stringBuffer.toString();
        }
        public static String getNTPServerPort(){
            // Always returns 123, the standard NTP port.
            return "123";
        }
    }
}
