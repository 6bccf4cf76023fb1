package com.ralravex.dashcam.device.executetask.utils.keyfob;

/**
 * Parsed advertisement; subclasses fill their fields from sourceData. MIN_LENGTH 12 = 3 flag + 4
 * UUID-list + length + type + 2 UUID + 1 frame bytes.
 */
public abstract class BaseAdvertisementData {

    public byte[] sourceData;

    /**
     * This is the AD type byte the factory expects right after the service-data length byte.
     */
    public byte getType() {
        return (byte) 0x16;
    }

    /**
     * make sure the min length is correct
     */
    public static final int MIN_LENGTH = 12;

    /**
     * the ad flags common to all objects</br>
     * 1. length</br>
     * 2. type 0x01</br>
     * 3. data 0x06</br><br><br>
     *
     * ff length wrong, update this
     */
    public static final byte[] AD_FLAGS = new byte[]{
            0x02, 0x01, 0x06
    };

    /**
     * Keeps a reference to the caller's array; no copy is made.
     */
    public BaseAdvertisementData(byte[] sourceData) {
        this.sourceData = sourceData;
    }

    /**
     * Each frame type parses its own specific format
     *
     * @return The format is correct. If is true, success; otherwise, failure
     */
    protected abstract boolean frameSpecificFormat();
}
