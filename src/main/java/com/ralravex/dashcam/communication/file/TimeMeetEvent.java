/*
 * Tests whether a video file's name falls inside a start and end time by parsing the name as a
 * timestamp and comparing it with both bounds; release swaps in new bounds so one instance can be
 * reused.
 */
package com.ralravex.dashcam.communication.file;

import android.util.Log;

import com.ralravex.dashcam.common.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class TimeMeetEvent implements MeetEvent {
    public final static String TAG = "TimeMeetEvent";
    /**
     * Shared by every instance; names containing an underscore are parsed with the first pattern,
     * while the bounds and other names use the second.
     */
    public static final SimpleDateFormat VIDEO_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    public static final SimpleDateFormat INPUT_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    private String start_time;
    private String ent_time;

    public TimeMeetEvent(String start_time, String ent_time) {
        this.start_time = start_time;
        this.ent_time = ent_time;
    }

    public void release(String start_time, String ent_time) {
        this.start_time = start_time;
        this.ent_time = ent_time;
    }

    @Override
    public boolean meetName(String fileName) {
        // Pads both bounds to 14 digits in the fields themselves, so an 8-digit day-only bound
        // becomes midnight of that day.
        start_time = StringUtils.rightPad(start_time, 14, '0');
        ent_time = StringUtils.rightPad(ent_time, 14, '0');
        // curday is midnight of the start day and serves as the lower bound for names without an
        // underscore.
        String curday = StringUtils.rightPad(StringUtils.left(start_time, 8), 14, '0');
        if (StringUtils.contains(start_time, fileName) && StringUtils.contains(ent_time, fileName)) {
            return true;
        }
        // Padding lets a name holding only an 8-digit date parse as that day's midnight.
        fileName = StringUtils.rightPad(fileName, 14, '0');

        try {
            if (fileName.contains("_")) {
                Date fileNameDate = VIDEO_DATE_FORMAT.parse(fileName);
                return Objects.requireNonNull(fileNameDate).compareTo(INPUT_DATE_FORMAT.parse(start_time)) >= 0 &&
                        fileNameDate.compareTo(INPUT_DATE_FORMAT.parse(ent_time)) <= 0;
            } else {
                Date fileNameDate = INPUT_DATE_FORMAT.parse(fileName);
                return Objects.requireNonNull(fileNameDate).compareTo(INPUT_DATE_FORMAT.parse(curday)) >= 0 &&
                        fileNameDate.compareTo(INPUT_DATE_FORMAT.parse(ent_time)) <= 0;
            }
        } catch (ParseException | NullPointerException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // A name that fails to parse is logged and treated as in range.
        return true;
    }
}
