/*
 * Decodes a UID frame into the beacon's UidStatus: a TX power range check, the 16 ID bytes as hex,
 * and a check that the two trailing bytes are zero when present. Errors are stored as text, and
 * only a too-short frame is logged and stops decoding.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.eddystone;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.utils.HexUtil;

import java.util.Arrays;

/**
 * Eddystone-UID frame: type 0x00, TX power at 0 m, 10-byte namespace, 6-byte instance, 2 RFU bytes.
 */
class UidValidator {
    private static final String TAG = "UidValidator";
    private static final int UID_LENGTH = 18;
    private static final int FRAME_LENGTH = 20;

    private UidValidator() {
    }

    static void validate(String deviceAddress, byte[] data, Beacon beacon) {
        Beacon.UidStatus uidStatus = beacon.uidStatus;
        // 18 bytes cover type, TX power and the 16 ID bytes, and the RFU pair is optional. A short
        // frame leaves the earlier errTx, errRfu and uidValue untouched.
        if (data.length < UID_LENGTH) {
            uidStatus.errUid = "UID frame too short: " + data.length + " bytes";
            LoggerUtil.e("0611", TAG, deviceAddress + ": " + uidStatus.errUid);
            return;
        }
        beacon.hasUidFrame = true;

        // data[1] is a signed byte, so 0xEC reads as -20.
        uidStatus.txPower = data[1];
        if (uidStatus.txPower < EddystoneConstants.MIN_EXPECTED_TX_POWER
                || uidStatus.txPower > EddystoneConstants.MAX_EXPECTED_TX_POWER) {
            uidStatus.errTx = "Expected UID TX power between " + EddystoneConstants.MIN_EXPECTED_TX_POWER
                    + " and " + EddystoneConstants.MAX_EXPECTED_TX_POWER + ", got " + uidStatus.txPower;
        } else {
            uidStatus.errTx = null;
        }

        // Bytes 2 to 17 give 10 namespace bytes followed by 6 instance bytes.
        uidStatus.uidValue = HexUtil.formatHexString(Arrays.copyOfRange(data, 2, UID_LENGTH));
        uidStatus.errUid = null;

        // The RFU pair is checked only when both bytes are present, so an 18- or 19-byte frame
        // clears errRfu.
        if (data.length >= FRAME_LENGTH && (data[18] != 0 || data[19] != 0)) {
            uidStatus.errRfu = "Expected UID RFU bytes to be 0x00, got "
                    + HexUtil.formatHexString(Arrays.copyOfRange(data, 18, FRAME_LENGTH));
        } else {
            uidStatus.errRfu = null;
        }
    }
}
