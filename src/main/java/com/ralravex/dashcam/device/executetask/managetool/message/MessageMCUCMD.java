/*
 * Forwards a raw line from the manage tool to the MCU sender, derives the command name the sender
 * needs, and echoes the data when sending succeeds.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.mcu.McuProtocolSender;

/**
 * AT+MCUCMD=command: hands the command, framed, to the MCU (e.g. AT+MCUCMD=+ACK:RDY,1).
 */
public class MessageMCUCMD {

    public static class At extends BaseManageToolMessage {
        /**
         * Keeps the full source line so the payload after '=' reaches the MCU intact, commas
         * included.
         */
        @Override
        public boolean isKeepSource() {
            return true;
        }

        @Override
        public byte[] getResponse() {
            int index = source == null ? -1 : source.indexOf('=');
            // With no '=' or nothing after it, there is no payload to send.
            if (index < 0 || index == source.length() - 1) {
                return "ERROR".getBytes();
            }
            String data = source.substring(index + 1);
            // The command name is what the MCU sender blocks on: up to the first ',' or '='.
            String name = data.replace("+ACK:", "").replace("AT+", "").replace("+", "");
            // For example, data +ACK:RDY,1 is stripped to RDY,1 and the scan cuts it at the comma,
            // giving RDY; AT+OUT=1 gives OUT.
            int end = name.length();
            for (char c : new char[]{',', '='}) {
                int i = name.indexOf(c);
                if (i >= 0 && i < end) {
                    end = i;
                }
            }
            name = name.substring(0, end);
            if (TextUtils.isEmpty(name)) {
                return "ERROR".getBytes();
            }
            boolean sent = McuProtocolSender.getInstance().send(name, data);
            return (sent ? data : "ERROR").getBytes();
        }
    }
}
