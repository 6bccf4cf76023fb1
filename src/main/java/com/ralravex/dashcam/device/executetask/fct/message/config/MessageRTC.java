/*
 * Answers the factory clock query with the device's current time in its default time zone, as one
 * text reply.
 */
package com.ralravex.dashcam.device.executetask.fct.message.config;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Factory-test handler that reports the clock (RTC) time.
 */
public class MessageRTC {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            // Locale.US keeps the digits and separators in plain ASCII whatever the device
            // language is.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // Reply example: rtc="2024-01-02 03:04:05".
            send(String.format("rtc=\"%s\"", time), true);
            return false;
        }
    }
}
