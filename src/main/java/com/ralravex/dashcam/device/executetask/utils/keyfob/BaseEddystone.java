package com.ralravex.dashcam.device.executetask.utils.keyfob;

/**
 * Eddystone frames share this UUID list element and service-data UUID.
 */
public abstract class BaseEddystone extends BaseAdvertisementData {

    /**
     * 0x03 1B complete list of 16-bit service class UUIDs
     * 0xAA 0XFE
     */
    public static final byte[] EDDYSTONE_ID = new byte[]{0x03, 0x03, (byte) 0xAA, (byte) 0xFE};

    /**
     * The same two bytes, expected again at the start of the service data.
     */
    public static final byte[] UUID = new byte[]{(byte) 0xAA, (byte) 0xFE};

    public BaseEddystone(byte[] sourceData) {
        super(sourceData);
    }
}
