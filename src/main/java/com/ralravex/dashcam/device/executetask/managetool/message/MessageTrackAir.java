package com.ralravex.dashcam.device.executetask.managetool.message;

/**
 * AT+GT<cmd>?pwd: a TrackAir setting read back, as AT+GT<cmd>=values$ (one line per entry for
 * the settings kept per entry).
 */
public class MessageTrackAir {

    static byte[] encodeRead(String prefix, String cmd, String[] values) {
        StringBuilder sb = new StringBuilder(prefix).append(cmd).append("=");
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    sb.append(values[i]);
                }
                if (i < values.length - 1) {
                    sb.append(",");
                }
            }
        }
        return sb.append("$").toString().getBytes();
    }

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            if (message == null) {
                return null;
            }
            return encodeRead(prefix, cmd, message.encodeParams());
        }
    }
}
