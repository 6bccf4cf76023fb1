/*
 * Checks a raw Bluetooth LE advertisement against one fixed Eddystone layout and, when every check
 * passes, returns an EddystoneUID parsed from the same bytes. getInstance moves a single index
 * through the flags, the service-UUID list, the service-data length and type, the Eddystone UUID
 * and the frame byte. Each failed check yields null, most of them after a log line.
 */
package com.ralravex.dashcam.device.executetask.utils.keyfob;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.ByteUtils;

public class AdvertisementDataFactory {

    private static final String TAG = "AdvertisementData";

    public static void main(String[] args) {
        String advDataStr = "02 01 06 03 03 AA FE 17 16 AA FE 00 CE 00 71 75 65 63 6C 69 6E 6B 00 01 34 81 0B 65 5D 00 00 07 09 57 50 42 33 30 30 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
        String[] strings = advDataStr.split(" ");
        byte[] data = new byte[strings.length];
        for (int i = 0; i < strings.length; i++) {
            data[i] = (byte) Integer.parseInt(strings[i], 16);
        }

        BaseAdvertisementData advData = getInstance(data);
        if (advData instanceof EddystoneUID){
            EddystoneUID eddystoneUID = (EddystoneUID) advData;

            System.out.println(eddystoneUID.batteryVoltage);
        }
    }

    public static BaseAdvertisementData getInstance(byte[] data) {
        if (data == null) {
            LoggerUtil.i("0605", TAG, "data is null");
            return null;
        }
        // A MIN_LENGTH of 12 reaches the frame byte at index 11, so the fixed-offset checks below
        // stay in bounds.
        if (data.length < BaseAdvertisementData.MIN_LENGTH) {
            LoggerUtil.i("0605", TAG, "data length wrong=" + data.length + ", min length=" + BaseAdvertisementData.MIN_LENGTH);
            return null;
        }
        int index = 0;

        // first three is advFlags
        int length = BaseAdvertisementData.AD_FLAGS.length;
        if (!AdvertisementDataFactory.equals(data, index, BaseAdvertisementData.AD_FLAGS)) {
            LoggerUtil.i("0605", TAG, "Ad flags check error=" + ByteUtils.byteToHexString(data));
            return null;
        }
        index += length;

        length = BaseEddystone.EDDYSTONE_ID.length;
        // 4 byte eddystone ID
        if (!AdvertisementDataFactory.equals(data, index, BaseEddystone.EDDYSTONE_ID)) {
            LoggerUtil.i("0605", TAG, "eddystone id check error=" + ByteUtils.byteToHexString(data));
            return null;
        }

        // the type byte follows the length byte
        int typeIndex = index + length + 1;
        // index moves from 3 to 7, the service-data length byte L. The array must then hold at
        // least 8 + L bytes, and typeIndex is 3 + 4 + 1 = 8.
        index += length;

        // one byte length index
        if (data.length < index + ByteUtils.toUnsignedInt(data[index]) + 1) {
            LoggerUtil.i("0605", TAG, "length error=" + ByteUtils.byteToHexString(data));
            return null;
        }
        // skip the length byte and the type byte
        index += 2;


        length = BaseEddystone.UUID.length;
        // 2 byte UUID
        if (!AdvertisementDataFactory.equals(data, index, BaseEddystone.UUID)) {
            LoggerUtil.i("0605", TAG, "UUID check error=" + ByteUtils.byteToHexString(data));
            return null;
        }

        // After the two-byte skip and the UUID at bytes 9 and 10, index is 11. Only a UID frame
        // byte is accepted there, and any other value returns null without logging.
        index += length;
        // frame type
        if (!AdvertisementDataFactory.equals(data, index, EddystoneUID.FRAME)) {
            return null;
        }

        // frameSpecificFormat both checks the remaining length and fills the public fields, so the
        // object must exist before invalidObject runs it.
        BaseAdvertisementData baseAdvertisementData = new EddystoneUID(data);

        if (invalidObject(data, typeIndex, baseAdvertisementData)) {
            return null;
        }
        return baseAdvertisementData;
    }

    /**
     * Returns true to reject. data[8] must equal getType(), which is 0x16 unless overridden, and
     * only then is frameSpecificFormat run.
     */
    private static boolean invalidObject(byte[] data, int typeIndex, BaseAdvertisementData baseAdvertisementData) {
        if (data[typeIndex] != baseAdvertisementData.getType()) {
            LoggerUtil.i("0605", TAG, "type check error=" + ByteUtils.byteToHexString(data));
            return true;
        }

        boolean frameSpecificFormat = baseAdvertisementData.frameSpecificFormat();
        if (!frameSpecificFormat){
            return true;
        }
        return false;
    }

    /**
     * 判断数组内容是否相等
     *
     * @param index 下标从哪里开始
     * @param dest  目标数组
     */
    public static boolean equals(byte[] data, int index, byte[] dest) {
        if (data == null || dest == null) {
            return false;
        }
        // With a 12-byte array, index 11 and a 2-byte dest, 2 > 1 gives false rather than an
        // out-of-range read.
        if (index < 0 || dest.length > data.length - index) {
            return false;
        }
        for (int i = 0; i < dest.length; i++) {
            if (dest[i] != data[i + index])
                return false;
        }
        return true;
    }
}
