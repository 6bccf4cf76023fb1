/*
 * Formats Date and millisecond values as text by passing each call to utilcodex's TimeUtils.
 */
package com.ralravex.dashcam.common.utils;

import java.util.Date;

/**
 * Time formatting; hands on to utilcodex.
 */
public final class TimeUtils {

    /**
     * Throws, so the class stays static-only.
     */
    private TimeUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * The pattern uses SimpleDateFormat letters.
     */
    public static String date2String(final Date date, final String pattern) {
        return com.blankj.utilcode.util.TimeUtils.date2String(date, pattern);
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss".
     */
    public static String millis2String(final long millis) {
        return com.blankj.utilcode.util.TimeUtils.millis2String(millis);
    }
}
