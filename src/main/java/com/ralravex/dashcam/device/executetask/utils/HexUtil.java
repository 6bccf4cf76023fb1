package com.ralravex.dashcam.device.executetask.utils;

import com.ralravex.dashcam.device.common.utils.ByteUtils;

/**
 * Hex helpers of the BLE scanners, on top of ByteUtils.
 */
public final class HexUtil {

    private HexUtil() {
    }

    /**
     * Lower-case hex digits without separators, e.g. {0x0A, (byte) 0xFF} gives "0aff"; null gives "".
     */
    public static String formatHexString(byte[] data) {
        return ByteUtils.byteToHexString(data).replace(" ", "");
    }

    public static String toHexString(byte[] data) {
        return formatHexString(data);
    }

    /**
     * A new array in reverse order, e.g. a little-endian value turned big-endian.
     */
    public static byte[] reverseByteArray(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }
}
