package com.ralravex.dashcam.device.executetask.utils.keyfob;

import com.ralravex.dashcam.device.common.utils.ByteUtils;

import java.nio.charset.StandardCharsets;

/**
 * UID frame fields. They keep their defaults until frameSpecificFormat returns true.
 */
public class EddystoneUID extends BaseEddystone {

    /**
     * Frame type: n/a<br><br><br>
     *
     * ff length wrong, update this
     */
    public static final byte[] FRAME = new byte[]{0x00};

    /**
     * Ranging Data: int8
     */
    public int rangingData;

    /**
     * Namespace ID: 10-byte Namespace ID parameter field
     */
    public String namespace;

    /**
     * Device type: 0x00~0x3F
     */
    public byte deviceType;

    /**
     * FW Version Major: 0x0~0xF <br>
     * FW Version Minor: 0x0~0xF
     */
    public byte majorFirmwareVersion;
    public byte minorFirmwareVersion;


    /**
     * Event type
     */
    public byte eventType;

    /**
     * Active State: 0x0~0x1 (“1” means ACTIVE<br>
     * Event Type: 0x02~0x0F (0x02 LOW VOLTAGE, 0x04 EM ST, 0x06 BUTTON)
     */
    public byte activeState;

    /**
     * Battery Voltage: 0x0000~0xFFFF
     */
    public int batteryVoltage;

    /**
     * Total Key-press Cnt: 0x00~0xFF
     */
    public int keyPressCount;

    public EddystoneUID(byte[] sourceData) {
        super(sourceData);
    }

    @Override
    protected boolean frameSpecificFormat() {
        // Header skipped: 3 flags + 4 ID + length + type + 2 UUID + 1 frame = 12. Fields therefore
        // start at byte 12, and the frame needs 12 + 17 = 29 bytes.
        int index = EddystoneUID.AD_FLAGS.length;

        index += EddystoneUID.EDDYSTONE_ID.length;
        // one byte length, one byte type
        index += 2;
        index += EddystoneUID.UUID.length;
        index += EddystoneUID.FRAME.length;

        // ranging(1) + namespace(10) + device type(1) + fw version(1) + state(1) + voltage(2) + key-press count(1)
        if (sourceData == null || sourceData.length < index + 17) {
            return false;
        }

        rangingData = ByteUtils.toUnsignedInt(sourceData[index++]);

        namespace = new String(sourceData, index, 10, StandardCharsets.ISO_8859_1);
        index += 10;

        deviceType = sourceData[index++];

        int temp = ByteUtils.toUnsignedInt(sourceData[index++]);

        // One byte holds both versions: 0x12 gives major 1, minor 2.
        majorFirmwareVersion = (byte) (temp >> 4);
        minorFirmwareVersion = (byte) (temp & 0x0F);


        temp = ByteUtils.toUnsignedInt(sourceData[index++]);

        // Bit 7 is the active flag and the low nibble is the event type; bits 4-6 are dropped. For
        // example, 0x86 gives active 1, event 6.
        activeState = (byte) (temp >> 7);
        eventType = (byte) (temp & 0x0F);

        byte high = sourceData[index++];
        byte low = sourceData[index++];
        // Big-endian: high 0x01 and low 0x2C give 300.
        batteryVoltage = (ByteUtils.toUnsignedInt(high) << 8) | ByteUtils.toUnsignedInt(low);

        // Byte 28, the last one the length check covers.
        keyPressCount = ByteUtils.toUnsignedInt(sourceData[index]);

        return true;
    }

    @Override
    public String toString() {
        return "{" +
                "rangingData=" + rangingData +
                ", namespace='" + namespace + '\'' +
                ", deviceType=" + deviceType +
                ", majorFirmwareVersion=" + majorFirmwareVersion +
                ", minorFirmwareVersion=" + minorFirmwareVersion +
                ", eventType=" + eventType +
                ", activeState=" + activeState +
                ", batteryVoltage=" + batteryVoltage +
                ", keyPressCount=" + keyPressCount +
                '}';
    }
}
