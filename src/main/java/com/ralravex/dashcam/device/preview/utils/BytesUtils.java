package com.ralravex.dashcam.device.preview.utils;

/**
 * 字节工具类
 */
public class BytesUtils {

    /**
     * 判断两个字节数组是否相等（防定时攻击）
     *
     * @param a A <code>byte</code> array.
     * @param b Another <code>byte</code> array.
     * @return A <code>boolean</code> indicating if the values are equal.
     */
    public static boolean isEqual(final byte[] a, final byte[] b) {
        // Equal references, including both null, return true at once; a single null or a length
        // mismatch returns false without reading any bytes.
        boolean result = true;
        if (a == b) {
            return result;
        }
        if (a == null || b == null) {
            result = false;
        } else if (a.length != b.length) {
            result = false;
        } else {
            // Byte differences are OR-ed over the whole array with no early exit, so the loop
            // always runs a.length steps wherever the first mismatch is.
            int tag = 0;
            for (int i = 0; i < a.length; i++) {
                tag |= a[i] ^ b[i];
            }
            if (tag != 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param b      b
     * @param length length
     * @return string
     */
    public static String byteToHexString(byte[] b, int length) {
        String ret = "";
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, so -1 gives "ff" rather than
            // "ffffffff"; one-digit values are padded, so 10 gives "0a".
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            // Every byte is preceded by a space, so {1, 255} yields " 01 ff". length must not
            // exceed b.length.
            ret += " " + hex;
        }
        return ret;
    }
}
