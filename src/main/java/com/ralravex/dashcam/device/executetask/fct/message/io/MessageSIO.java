package com.ralravex.dashcam.device.executetask.fct.message.io;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;

import java.util.regex.Pattern;

/**
 * Factory-test handler that sets the output: "AT+QFSIO=1" drives it high, "0" low, through the
 * MCU's OUT command.
 */
public class MessageSIO {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            if (checkParams()) {
                // Status, duration 0, toggle times 0, long operation "0".
                McuMessageFactory.getOUTMessage().send(Integer.parseInt(params[0]), 0, 0, "0");
                send(String.format("io set=\"%s\"", params[0]), true);
            } else {
                sendError();
            }
            return false;
        }

        @Override
        public boolean checkParams() {
            return params != null && params.length == 1 && !TextUtils.isEmpty(params[0])
                    && Pattern.compile("[01]").matcher(params[0]).matches();
        }
    }
}
