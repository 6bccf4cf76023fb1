/*
 * Reads a byte array in order from a cursor that moves forward. A single read returns null once
 * the end is passed, readNonNull turns that into an exception, and read(len) copies a slice only
 * when enough bytes remain. reset lets one instance be reused over a new array and start position.
 */
package com.ralravex.bluetooth.utils;

import com.ralravex.dashcam.device.common.utils.ByteUtils;

public class BytesReader {
    private byte[] bs;
    private int startIndex;

    public BytesReader() {
    }

    public BytesReader(byte[] bs, int startIndex) {
        reset(bs, startIndex);
    }

    public void reset(byte[] bs, int startIndex) {
        this.bs = bs;
        this.startIndex = startIndex;
    }

    public Byte read() {
        if (startIndex >= bs.length) {
            return null;
        }
        return bs[startIndex++];
    }

    public int readNonNullUnsigned() {
        return ByteUtils.toUnsignedInt(readNonNull());
    }

    public byte readNonNull() {
        Byte aByte = read();
        if (aByte == null) {
            throw new RuntimeException("It must be ensured that the length does not exceed");
        }
        return aByte;
    }

    /**
     * A short read leaves the cursor where it was: with 4 bytes and the cursor at 2, read(3) tests
     * 5 > 4 and returns null.
     */
    public byte[] read(int len) {
        if (startIndex + len > bs.length) {
            return null;
        } else {
            byte[] res = new byte[len];
            System.arraycopy(bs, startIndex, res, 0, len);
            startIndex += len;
            return res;
        }
    }

    public int left() {
        return bs.length - startIndex;
    }

}
