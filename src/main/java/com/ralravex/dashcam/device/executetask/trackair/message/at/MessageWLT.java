/*
 * Handles the GTWLT call whitelist command, which carries a hex call filter mask, a start and an
 * end slot between 1 and 10, and phone numbers for those slots. getParamsValues merges the
 * incoming numbers into the stored comma-separated list of MAX_NUMBER_SIZE slots through
 * MessageBMK.At.getMultipleParams. It returns five entries whose positions 1 to 4 match the four
 * keys. isInWhiteList matches an incoming number against the stored list by suffix. The
 * isCallFilterEnable queries read single bits of the stored mask.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;
import java.util.List;

public class MessageWLT {

    public static class At extends BaseAtMessage {

        public static final int MAX_NUMBER_SIZE = 10;//白名单号码个数

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    "AT+GTWLTCALL_FILTER", "AT+GTWLTPHONE_NUMBER_START", "AT+GTWLTPHONE_NUMBER_END", "AT+GTWLTWHITE_NUMBER_LIST"
            };
        }

        @Override
        public String[] getParamsValues() {
            // Without both a start and an end slot no merge is possible, so null is returned.
            if (params[2].isEmpty() || params[3].isEmpty()) {
                return null;
            }

            String[] ps = new String[5];
            int length = params.length - 5;

            System.arraycopy(params, 0, ps, 0, 4);
            // Slots become zero-based, so slots 1 to 3 become indexes 0 to 2; positions 0 to 3 are
            // copied unchanged and only position 4 is replaced by the merged list.
            int start = NumberUtils.parseInt(params[2]) - 1;
            int end = NumberUtils.parseInt(params[3]) - 1;

            ps[4] = MessageBMK.At.getMultipleParams(params, 4, length, start, end, getWhiteNumberList(), MAX_NUMBER_SIZE);

            return ps;
        }

        @Override
        public boolean checkParams(String[] p) {
            if (!super.checkParams(p)) {
                return false;
            }

            boolean check = MatcherUtil.matchesRange0_7(p[1])
                    && MatcherUtil.matchesRange1_10(p[2])
                    && MatcherUtil.matchesRange1_10(p[3]);

            if (!check) {
                return false;
            }

            // The parameter count must equal the slot difference plus 10: start 2 and end 5
            // require 13 entries, and equal start and end require exactly 10.
            int length = NumberUtils.parseInt(p[3]) - NumberUtils.parseInt(p[2]);

            return length + MAX_NUMBER_SIZE == p.length;
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                    getCallFilterStr(), getPhoneNumberStartStr(), getPhoneNumberEndStr(), getWhiteNumberListStr(), null, null, null, null
            };
        }

        public static String getCallFilterStr() {
            return TrackAirMMKV.instance().get("AT+GTWLTCALL_FILTER", "0");
        }

        public static String getPhoneNumberStartStr() {
            return TrackAirMMKV.instance().get("AT+GTWLTPHONE_NUMBER_START", "1");
        }

        public static String getPhoneNumberEndStr() {
            return TrackAirMMKV.instance().get("AT+GTWLTPHONE_NUMBER_END", "1");
        }

        public static String getWhiteNumberListStr() {
            return TrackAirMMKV.instance().get("AT+GTWLTWHITE_NUMBER_LIST", ",,,,,,,,,");
        }

        public static byte getPhoneNumberStart() {
            return NumberUtils.parseByte(getPhoneNumberStartStr());
        }

        public static byte getPhoneNumberEnd() {
            return NumberUtils.parseByte(getPhoneNumberEndStr());
        }

        public static List<String> getWhiteNumberList() {
            // The -1 limit keeps trailing empty strings, so the default of nine commas splits into
            // ten empty slots, one for each MAX_NUMBER_SIZE entry.
            return Arrays.asList(getWhiteNumberListStr().split(",", -1));
        }

        public static boolean isInWhiteList(String number) {
            List<String> whiteNumberList = getWhiteNumberList();

            for (String num : whiteNumberList) {
                if (checkNumber(number, num)) {
                    return true;
                }
            }

            return false;
        }

        public static boolean checkNumber(String origin, String number) {
            // Because of this check, empty slots in the list never match.
            if (TextUtils.isEmpty(origin) || TextUtils.isEmpty(number)) {
                return false;
            }

            origin = origin.replaceFirst("\\+", "");
            number = number.replaceFirst("\\+", "");

            // After the first plus sign is stripped, the longer string becomes origin, and the
            // numbers match when the shorter one is its suffix: +4412345 and 12345 differ by 2
            // digits and match, while a difference of 7 or more digits is rejected.
            int length = origin.length() - number.length();

            if (length < 0) {
                length = number.length() - origin.length();
                String s = number;
                number = origin;
                origin = s;
            }

            if (length > 6) {//差距大于6位则不认为它们是同一个号码
                return false;
            }

            return origin.endsWith(number);
        }

        private static boolean isCallFilterEnable(int index) {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getCallFilterStr(), 16), index);
        }

        public static boolean isWLTEnable() {
            // Returns true when any of the low eight filter bits is set, so the default mask 0
            // leaves the whitelist disabled.
            for (byte i = 0; i < getCallFilterBitLength(); i++) {
                if (isCallFilterEnable(i)) {
                    return true;
                }
            }
            return false;
        }

        public static boolean isLocationByCallEnable() {
            return isCallFilterEnable(0);
        }

        public static boolean isVoiceAnsweringEnable() {
            return isCallFilterEnable(1);
        }

        public static boolean isSmsEnable() {
            return isCallFilterEnable(2);
        }

        private static byte getCallFilterBitLength() {
            return 8;
        }

    }

}
