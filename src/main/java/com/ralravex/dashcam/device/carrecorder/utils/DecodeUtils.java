/*
 * Splits an encoder's codec-config buffer into its SPS and PPS parts for the RTMP client,
 * returning null when the split can't be made.
 */
package com.ralravex.dashcam.device.carrecorder.utils;

import androidx.core.util.Pair;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DecodeUtils {

    /**
     * Reads length bytes and advances the buffer's position, so callers pass a duplicate; a length
     * beyond the remaining bytes ends in BufferUnderflowException and null.
     */
    public static Pair<ByteBuffer, ByteBuffer> decodeSpsPpsFromBuffer(ByteBuffer outputBuffer, int length) {
        try {

            byte[] mSPS = null, mPPS = null;
            byte[] csd = new byte[length];
            outputBuffer.get(csd, 0, length);

            int spsStart = -1;
            int ppsStart = -1;

            // 在缓冲区中查找起始码，找到第一个SPS和紧跟其后的PPS的位置
            for (int i = 0; i < csd.length - 4; i++) {
                if (csd[i] == 0 && csd[i+1] == 0 && csd[i+2] == 0 && csd[i+3] == 1) {
                    if (spsStart == -1) {
                        spsStart = i;
                    } else {
                        // 找到第一个SPS后的第二个起始码即为PPS的开始
                        ppsStart = i;
                        break;
                    }
                }
            }

            // 如果找到了SPS和PPS
            if (spsStart != -1 && ppsStart != -1) {
                // Each part keeps its 00 00 00 01 start code: 20 bytes with codes at 0 and 12 give
                // a 12-byte SPS and an 8-byte PPS. A code must begin at least five bytes before
                // the end to be found.
                mSPS = new byte[ppsStart - spsStart];
                System.arraycopy(csd, spsStart, mSPS, 0, mSPS.length);
                mPPS = new byte[csd.length - ppsStart];
                System.arraycopy(csd, ppsStart, mPPS, 0, mPPS.length);
                return new Pair<ByteBuffer, ByteBuffer>(ByteBuffer.wrap(mSPS), ByteBuffer.wrap(mPPS));
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        return null;
    }

}
