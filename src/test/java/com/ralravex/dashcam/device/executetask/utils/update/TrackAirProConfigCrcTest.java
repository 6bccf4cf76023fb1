package com.ralravex.dashcam.device.executetask.utils.update;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A pushed configuration file carries the CRC-16 (libcrc16) of its text up to "CRC":.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackAirProConfigCrcTest {
    private static final String BODY = "{\"ConfigGenerationTime\":\"20240102030405\",\"CustomVersion\":3,"
            + "\"ConfigurationCommands\":{\"AT@GTSRI\":\"AT@GTSRI=0,,,0,0$\"},";

    /** CRC-16, polynomial 0x1021, start 0xFFFF, no reflection, no final XOR. */
    private static int crc16(String s) {
        int crc = 0xFFFF;
        for (byte b : s.getBytes()) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    @Test
    public void fileWithItsCrcPassesAndAChangedFileFails() {
        String crc = Integer.toHexString(crc16(BODY)).toUpperCase();
        assertEquals(0, new TrackAirProConfigParse(BODY + "\"CRC\":\"" + crc + "\"}").checkFileValid());
        String changed = BODY.replace("20240102030405", "20240102030406");
        assertEquals(306, new TrackAirProConfigParse(changed + "\"CRC\":\"" + crc + "\"}").checkFileValid());
    }
}
