/*
 * Computes an 8-bit CRC MSB first with polynomial 0x31 (0x131 includes the x^8 term), start value
 * 0xFF and no final XOR.
 */
package com.ralravex.dashcam.device.common.utils;

public class CRC8 {
    private static final int CRC_POLYNOMIAL = 0b100110001;

    public static int crc8_calc(byte[] m) {

        int crc = 0xFF;

        // Loop through bytes
        for (int i = 0; i < m.length; i++) {
            crc = crc ^ (m[i] & 0xFF);

            for (int j = 8; j > 0; j--) {
                if ((crc & 0x80) != 0) {
                    // XOR with 0x131 also clears the shifted-out bit 8, keeping crc within
                    // 0..0xFF; an empty array returns 0xFF.
                    crc = (crc << 1) ^ CRC_POLYNOMIAL;
                } else {
                    crc = crc << 1;
                }
            }
        }

        return crc;
    }
}
