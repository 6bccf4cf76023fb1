package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.communication.utils.MTLogUtil;

/**
 * "log on|off [-d|-i|-w|-r|-e] [function ...|all]": switches the log output to the serial port by
 * level or by function; the setting is kept.
 */
public class MessageLOG {

    public static class At extends BaseManageToolMessage {
        @Override
        public boolean isKeepSource() {
            return true;
        }

        @Override
        public byte[] getResponse() {
            String line = source == null ? "" : source.substring(Math.min(prefix.length(), source.length())).trim();
            String[] args = line.split("\\s+");
            boolean opt = "on".equalsIgnoreCase(args[0]);
            if (!opt && !"off".equalsIgnoreCase(args[0])) {
                return "log params error".getBytes();
            }
            boolean ok = MTLogUtil.operatorLogCmd(args, opt, true);
            return (ok ? "log " + line : "log params error").getBytes();
        }
    }
}
