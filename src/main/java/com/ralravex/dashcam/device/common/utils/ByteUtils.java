/*
 * Static helpers for byte and bit work: hex formatting and parsing, packing two bytes into a
 * 16-bit value, flag masks and bit-field extraction.
 */
package com.ralravex.dashcam.device.common.utils;

import java.util.List;

public class ByteUtils {

    /**
     * A null array gives an empty string instead of throwing.
     */
    public static String byteToHexString(byte[] b) {
        if (b != null) {
            return byteToHexString(b, b.length);
        } else {
            return "";
        }
    }

    public static String byteToHexString(byte[] b, int length) {
        return byteToHexString(b, length, false);
    }

    /**
     * Each byte becomes a space and two hex digits, e.g. {0x0A, (byte) 0xFF} gives " 0a ff";
     * length above b.length throws ArrayIndexOutOfBoundsException.
     */
    public static String byteToHexString(byte[] b, int length, boolean upperCase) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            String s = Integer.toHexString(b[i] & 0xFF);
            if (upperCase) {
                s = s.toUpperCase();
            }

            if (s.length() == 1) {
                s = "0" + s;
            }
            sb.append(" ").append(s);
        }
        return sb.toString();
    }


    /**
     * Example: "0aFF" gives {0x0A, (byte) 0xFF}; a null string throws NullPointerException.
     */
    public static byte[] HexStringToByteArray(String s) throws IllegalArgumentException {
        int len = s.length();
        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }
        byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters
        for (int i = 0; i < len; i += 2) {
            // Convert each character into a integer (base-16), then bit-shift into place
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * A null element throws NullPointerException when unboxed.
     */
    public static byte[] byteList2ByteArr(List<Byte> dataList) {
        byte[] payload = new byte[dataList.size()];

        for (int idx = 0; idx < dataList.size(); ++idx) {
            payload[idx] = dataList.get(idx);
        }
        return payload;
    }

    public static int toUnsignedInt(byte a) {
        return 0x000000FF & a;
    }

    /**
     * b1 is the high byte. Example: (0x12, 0x34) gives 0x1234. Because leftShift returns a short,
     * a high byte of 0x80 or more gives a negative int: (0xFF, 0x00) gives -256.
     */
    public static int mergeMSB_LSB(byte b1, byte b2) {
        return leftShift(b1, 1) | leftShift(b2, 0);
    }

    // 移位
    private static short leftShift(byte b, int offset) {
        return (short) ((b & 0xFF) << (offset * 8));
    }

    // 是否包含
    public static boolean containsFlag(int flag, int target) {
        return (flag & target) != 0;
    }

    /**
     * Clears every bit of target in flag, e.g. (0b0111, 0b0010) gives 0b0101.
     */
    public static int removeFlags(int flag, int target) {
        return flag & ~target;
    }

    /**
     * Reads bitCount bits starting at bit offset. Unsigned example: value 0b1011_0000, offset 4,
     * bitCount 4 shifts to 0b1011, left by 28, then right by 28, giving 11.
     */
    public static int getIntValue(int value, int offset, int bitCount, boolean isSigned) {
        int leftMove = 32 - bitCount;
        int rightMove = isSigned ? 32 - bitCount - offset : 32 - bitCount;
        return value >>> offset << leftMove >>> rightMove;
    }

    /**
     * Java masks a long shift count to six bits, so index 64 tests bit 0.
     */
    public static boolean isBitEnable(long value, int index) {
        return (value & (1L << index)) != 0;
    }
}
