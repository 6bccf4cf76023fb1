package com.ralravex.qlpwd;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class QLPWD {
    static {
        System.loadLibrary("qlpwd");
    }

    /**
     * Encrypts a payload together with the given date, time and status information.
     *
     * @param payloadByteBuffer  content buffer to be encrypted
     * @param year_minus_2000    the year minus 2000, e.g. 19 for 2019
     * @param month_add_1        the month, 1 for January
     * @param day_of_month       day of the month
     * @param hour_of_day        current hour
     * @param minute             current minute
     * @param second             current second
     * @param currentDayOfWeek   day of the week, 0 for Sunday
     * @param statusPayloadLen   length of the status data
     * @param statusPayloadBytes the status data
     */
    public native static byte[] encryptsvr(byte[] payloadByteBuffer, byte year_minus_2000, byte month_add_1, byte day_of_month,
                                           byte hour_of_day, byte minute, byte second, byte currentDayOfWeek,
                                           byte statusPayloadLen, byte[] statusPayloadBytes);

    /**
     * @param hexContentBuffer   the hex encoded content which will be encrypted
     * @param statusPayloadBytes the state information
     * @return null if the content is empty
     */
    public static byte[] encryptsvr(String hexContentBuffer, byte[] statusPayloadBytes) {
        // An empty or null string returns null. statusPayloadBytes must not be null, because its
        // length is read below.
        if (TextUtils.isEmpty(hexContentBuffer)) return null;
        List<Byte> byteList = new ArrayList<>();
        for (int subBeginIndex = 0; subBeginIndex < hexContentBuffer.length(); subBeginIndex += 2) {
            // An odd-length string keeps a single trailing digit as its own byte, so "ABC" becomes
            // 0xAB, 0x0C.
            int sub_endIndex = (subBeginIndex + 2) < hexContentBuffer.length() ? (subBeginIndex + 2) : hexContentBuffer.length();
            String subString = hexContentBuffer.substring(subBeginIndex, sub_endIndex);
            // Pairs above 7F wrap to negative bytes, e.g. "FF" becomes -1. A non-hex pair throws
            // NumberFormatException.
            byte b = (byte) Integer.parseInt(subString, 16);
            byteList.add(b);
        }
        byte[] rdata = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            rdata[i] = byteList.get(i);
        }
        // The fields are local time in the default time zone. The locale only affects week rules,
        // which no field read here uses.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        byte year_minus_2000 = (byte) ((calendar.get(Calendar.YEAR)) - 2000);
        // Calendar.MONTH is 0-based, so January becomes 1.
        byte month_add_1 = (byte) (calendar.get(Calendar.MONTH) + 1);
        byte day_of_month = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        byte hour_of_day = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) calendar.get(Calendar.MINUTE);
        byte second = (byte) calendar.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so Sunday becomes 0 and Saturday 6.
        byte currentDayOfWeek = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        // The length is cut to one byte, so 200 becomes -56 and 256 becomes 0.
        byte statusPayloadLen = (byte) statusPayloadBytes.length;
        return QLPWD.encryptsvr(rdata, year_minus_2000, month_add_1, day_of_month, hour_of_day,
                minute, second, currentDayOfWeek, statusPayloadLen, statusPayloadBytes);
    }

    /**
     * @param rdata    input data
     * @param resolver receives the decrypted result, see {@link SVRDecryptInfo}
     */
    public native static void decryptsvr(byte[] rdata, SVRDecryptInfo resolver);

    public native static byte[] encrypt(String str);

    public native static boolean checkEncFile(byte[] file_byte, String isImeiEncrypt);

    public static String encryptPwd(String rawString) {
        byte[] encryptBytes = QLPWD.encrypt(rawString);
        String encryptString = "";
        for (byte b : encryptBytes) {
            // Masking stops sign extension, so -1 prints as "FF". Each byte gives two upper-case
            // digits, and the result is twice the input length.
            encryptString += String.format("%02X", 0xff & b);
        }
        return encryptString;
    }
}
