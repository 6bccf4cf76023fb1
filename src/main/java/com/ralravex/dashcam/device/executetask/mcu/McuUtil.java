/*
 * Classifies incoming protocol strings by their command name and builds byte frames around
 * payloads for the MCU link.
 */
package com.ralravex.dashcam.device.executetask.mcu;

import android.text.TextUtils;

public class McuUtil {

    /**
     * The last two characters are removed, then the command is cut at the first '=' (if it is not
     * at index 0), otherwise at '?', otherwise at the first comma of a "+ACK:" reply. For example,
     * "+ACK:IGN,OK" followed by two characters becomes "+ACK:IGN". The upper-cased result is
     * looked up in McuMessageFactory.
     */
    public static boolean isProtocolFromMCU(String protocol) {
        if (TextUtils.isEmpty(protocol)) {
            return false;
        }

        protocol = protocol.substring(0, protocol.length() - 2);
        int equalPosition = protocol.indexOf("=");
        if (equalPosition > 0) {
            protocol = protocol.substring(0, equalPosition);
        } else if (protocol.contains("?")) {
            protocol = protocol.substring(0, protocol.indexOf("?"));
        } else if (protocol.startsWith("+ACK:")) {
            protocol = processAckCmd(protocol);
        }

        return McuMessageFactory.isMcuMessage(protocol.toUpperCase());
    }

    private static String processAckCmd(String protocol) {
        if (protocol.contains(",")) {
            return protocol.substring(0, protocol.indexOf(","));
        }

        return protocol;
    }

    /**
     * The result has room for origin plus four bytes: ENQ_STX is copied in front of the payload
     * and ETX_ETB right after it.
     */
    public static byte[] recombineData(byte[] origin) {
        byte[] ret = new byte[origin.length + 4];
        int position = 0;
        System.arraycopy(McuProtocolConstants.ENQ_STX, 0, ret, position, McuProtocolConstants.ENQ_STX.length);
        position += McuProtocolConstants.ENQ_STX.length;
        System.arraycopy(origin, 0, ret, position, origin.length);
        position += origin.length;
        System.arraycopy(McuProtocolConstants.ETX_ETB, 0, ret, position, McuProtocolConstants.ETX_ETB.length);
        return ret;
    }

    /**
     * Joins the first length1 bytes of src1 and the first length2 bytes of src2 into a new array.
     */
    public static byte[] arraycopy(byte[] src1, int length1, byte[] src2, int length2) {
        byte[] ret = new byte[length1 + length2];
        System.arraycopy(src1, 0, ret, 0, length1);
        System.arraycopy(src2, 0, ret, length1, length2);
        return ret;
    }

}
