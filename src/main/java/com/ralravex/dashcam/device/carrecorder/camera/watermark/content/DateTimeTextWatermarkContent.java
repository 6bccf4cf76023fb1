/*
 * Produces the date-time watermark: the current time from the OSD protocol config is formatted
 * with one of three patterns and, when enabled, followed on a new line by a UTC offset label.
 * refreshParameter must run before getContent (the constructor calls it) because it sets the
 * formatter and precomputes two labels: the configured offset, and one with the daylight-saving
 * minutes folded in. getContent rebuilds the string at most once every 900 ms of elapsed realtime.
 * It picks between the two labels using the daylight-saving flag the config returns with the
 * calendar.
 */
package com.ralravex.dashcam.device.carrecorder.camera.watermark.content;

import android.os.SystemClock;

import androidx.core.util.Pair;

import com.ralravex.camera.watermark.content.ITextWatermarkContent;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimeTextWatermarkContent implements ITextWatermarkContent, IWatermarkContentDisplayParameter {

    private static final SimpleDateFormat DATE_FORMAT_0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    private static final SimpleDateFormat DATE_FORMAT_2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * Points at one of the three shared static formats and is set again on each refreshParameter
     * call.
     */
    private SimpleDateFormat mCurrentDateFormat;
    private volatile String mCurrentDateStr;
    private long mLastElapsedRealtime = -1;
    private boolean mIsShowTimeOffset = false;
    private String mOSDTimeOffsetStr = "";
    private String mIncludeDLSOSDTimeOffsetStr = "";

    private final IProtocolConfig.OSD osdConfig= ProtocolControl.get(IProtocolConfig.OSD.class);

    public DateTimeTextWatermarkContent() {
        refreshParameter();
    }

    /**
     * This parameter defines the format of the time string.
     *
     * 0: yyyy-MM-dd HH:mm:ss
     * 1: MM-dd-yyyy HH:mm:ss
     * 2: dd-MM-yyyy HH:mm:ss
     * Any other value is treated as 0.
     */
    private SimpleDateFormat getSimpleDateFormat(byte dateFormat) {
        switch (dateFormat) {
            case 0:
                return DATE_FORMAT_0;
            case 1:
                return DATE_FORMAT_1;
            case 2:
                return DATE_FORMAT_2;
            default:
                return DATE_FORMAT_0;
        }
    }

    @Override
    public void refreshParameter() {
        mCurrentDateFormat = getSimpleDateFormat(osdConfig.getDateFormat());
        mIsShowTimeOffset = osdConfig.isShowTimeOffset();
        // Label built from the configured sign and the raw hour and minute strings, each passed
        // through strWithPrefixZero with width 2, with no daylight-saving adjustment.
        mOSDTimeOffsetStr = "\r\n"
                + "UTC" + osdConfig.getOSDSign()
                + NumberUtils.strWithPrefixZero(osdConfig.getOSDHourOffsetStr(), 2)
                + ":"
                + NumberUtils.strWithPrefixZero(osdConfig.getOSDMinuteOffsetStr(), 2)
                + " ";

        mIncludeDLSOSDTimeOffsetStr = "\r\n" + "UTC" + osdConfig.getOSDSign();
        int hour = NumberUtils.parseInt(osdConfig.getOSDHourOffsetStr());
        int minute = NumberUtils.parseInt(osdConfig.getOSDMinuteOffsetStr());

        int dls = osdConfig.getOSDDaylightSavingOffsetMinute();
        boolean negative = osdConfig.isOSDSignNegative();
        if (negative) {
            // West of UTC the DLS minutes bring the offset closer to UTC.
            dls = -dls;
        }
        // Folds everything into one minute count: with hour 5, minute 30, dls 60 and a negative
        // sign, dls becomes -60 and minute = 30 + 300 - 60 = 270, which then splits into hour 4
        // and minute 30.
        minute += hour * 60 + dls;
        hour = 0;
        // A negative total means daylight saving carried the offset across zero, so the magnitude
        // is kept and the sign flips: negative sign, hour 0, minute 30, dls 60 gives -30, shown as
        // UTC+ with minute 30.
        if (minute < 0) {
            minute = -minute;
            mIncludeDLSOSDTimeOffsetStr = "\r\n" + "UTC" + (negative ? "+" : "-");
        }
        // Hour was reset to 0 above, so it is rebuilt purely from the total minutes.
        hour += (minute / 60);
        minute %= 60;
        mIncludeDLSOSDTimeOffsetStr += NumberUtils.strWithPrefixZero(String.valueOf(hour), 2) + ":"
                + NumberUtils.strWithPrefixZero(String.valueOf(minute), 2)
                + " ";
    }

    @Override
    public String getContent() {
        // A null string forces the first build; after that, calls within 900 ms reuse the cached
        // text.
        if (mCurrentDateStr == null
                || (SystemClock.elapsedRealtime() - mLastElapsedRealtime > 900)) {
            mLastElapsedRealtime = SystemClock.elapsedRealtime();
            Pair<Boolean, Calendar> dayLightSavingTimeAndCalendar = osdConfig.getOSDDaylightSavingAndCalendar();
            // The calendar supplies the shown time, and the paired boolean says whether daylight
            // saving applies, which selects the label below.
            mCurrentDateStr = mCurrentDateFormat.format(dayLightSavingTimeAndCalendar.second.getTime());
            if (mIsShowTimeOffset) {
                if (dayLightSavingTimeAndCalendar.first) {
                    mCurrentDateStr += mIncludeDLSOSDTimeOffsetStr;
                } else {
                    mCurrentDateStr += mOSDTimeOffsetStr;
                }
            }
        }
        return mCurrentDateStr;
    }

    @Override
    public boolean isShow() {
        // The date-time line itself has no display toggle; only the offset label is optional.
        return true;
    }
}
