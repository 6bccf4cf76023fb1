/*
 * Replies with the current temperature reading, in quotes, on a single line.
 */
package com.ralravex.dashcam.device.executetask.fct.message;

import android.text.TextUtils;

import com.ralravex.dashcam.device.systemapi.TemperatureImpression;

public class MessageTEM {
    public MessageTEM() {
    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            // Without a prefix or command it answers ERROR instead; both paths return true.
            if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(cmd)) {
                sendError();
                return true;
            }
            send(bytes(String.format("Temperature = \"%s\"", TemperatureImpression.queryTemperature())));
            return true;
        }
    }
}
