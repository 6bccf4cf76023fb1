/*
 * Holds package-private constants: byte frame-type values and an int range bounding expected
 * transmit power.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.eddystone;

public class EddystoneConstants {
    private EddystoneConstants () { /* Filler constructor. */ }

    static final byte UID_FRAME_TYPE = 0x00;
    static final int MIN_EXPECTED_TX_POWER = -100;
    static final int MAX_EXPECTED_TX_POWER = 20;
    static final byte URL_FRAME_TYPE = 0x10;

    // Telemetry frame type.
    static final byte TLM_FRAME_TYPE = 0x20;


}
