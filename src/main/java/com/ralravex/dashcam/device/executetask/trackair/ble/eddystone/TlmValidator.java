/*
 * Decodes a TLM frame into the beacon's TlmStatus and stops at the first failed check, recording
 * and logging a length or version error. Fields are written in place on the shared Beacon, so
 * values from an earlier frame stay when a later one is rejected.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.eddystone;

import com.ralravex.dashcam.common.utils.LoggerUtil;

/**
 * Unencrypted Eddystone-TLM frame: type 0x20, version 0x00, battery mV (2 bytes), temperature in
 * signed 8.8 fixed point (2 bytes), advertising PDU count (4 bytes), time since power-on in 0.1 s
 * (4 bytes); all big-endian.
 */
class TlmValidator {
    private static final String TAG = "TlmValidator";
    private static final int FRAME_LENGTH = 14;

    private TlmValidator() {
    }

    static void validate(String deviceAddress, byte[] data, Beacon beacon) {
        Beacon.TlmStatus tlmStatus = beacon.tlmStatus;
        // All 14 bytes are needed because the last read covers data[10..13]. A shorter array
        // returns before any field is touched, so errVersion and earlier readings stay as they
        // were.
        if (data.length < FRAME_LENGTH) {
            tlmStatus.errLength = "TLM frame too short: " + data.length + " bytes";
            LoggerUtil.e("0611", TAG, deviceAddress + ": " + tlmStatus.errLength);
            return;
        }
        tlmStatus.errLength = null;

        // The version is stored before the check, so a rejected frame still shows the version it
        // carried.
        tlmStatus.version = String.valueOf(data[1]);
        if (data[1] != 0) {
            tlmStatus.errVersion = "Unsupported TLM version " + data[1];
            LoggerUtil.e("0611", TAG, deviceAddress + ": " + tlmStatus.errVersion);
            return;
        }
        tlmStatus.errVersion = null;
        // This is set only after both checks pass, and nothing here clears it.
        beacon.hasTlmFrame = true;

        tlmStatus.voltage = String.valueOf(((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
        // Signed 8.8 fixed point: bytes 0x19 0x80 give 6528 / 256 = 25.5, and the short cast keeps
        // the sign, so 0xFF 0x00 gives -1.0.
        tlmStatus.temp = String.valueOf((short) (((data[4] & 0xFF) << 8) | (data[5] & 0xFF)) / 256.0);
        tlmStatus.advCnt = String.valueOf(readUnsignedInt(data, 6));
        tlmStatus.secCnt = String.valueOf(readUnsignedInt(data, 10));
    }

    /**
     * Reads four bytes big-endian into a long so counts above Integer.MAX_VALUE stay positive; for
     * example 00 00 01 2C gives 300.
     */
    private static long readUnsignedInt(byte[] data, int offset) {
        long value = 0;
        for (int i = offset; i < offset + 4; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }
}
