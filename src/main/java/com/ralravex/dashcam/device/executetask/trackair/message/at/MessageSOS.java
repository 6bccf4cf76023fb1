/*
 * Holds the SOS settings of the GTSOS AT command in TrackAirMMKV and tells whether a phone number
 * matches the stored SOS number or SMS gateway. getParamsKeys and encodeParams share one order,
 * with null where no setting is stored. checkParams validates an incoming array, and
 * isInSOSNumberOrGateway combines the stored mode with both stored numbers.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageSOS {

    public static class At extends BaseAtMessage {

        /**
         * Source-retained mode codes; checkParams accepts the range 0 to 4, which covers every
         * code here except 10.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface SOSMode {
            byte DISABLE = 0;
            byte MAKE_SOS_CALL_ONLY = 1;
            byte SEND_SOS_ONLY = 2;
            byte SEND_SOS_AND_MACK_CALL = 3;
            byte SEND_SOS_AND_SMS = 4;
            byte SEND_SOS_AND_SMS_AND_MACK_CALL = 10;
        }

        @Override
        public String[] getParamsKeys() {
            // Index 1 has no key, so nothing is stored or read for it.
            return new String[]{
                    "AT+GTSOSMODE",
                    null,
                    "AT+GTSOSSOS_NUMBER",
                    "AT+GTSOSSMS_GATEWAY",
                    "AT+GTSOSAUTO_EMERGENCY_CALL"
            };
        }

        @Override
        public String[] encodeParams() {
            // Eleven slots: the four keyed positions carry stored values and every other slot is
            // null.
            return new String[]{
                    getModeStr(),
                    null,
                    getSOSNumber(),
                    getSmsGateway(),
                    getAutoEmergencyCallStr(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // params[i] lines up with key i - 1: params[1] is the mode, params[3] the SOS number,
            // params[4] the gateway and params[5] the auto-call flag; the length limits are
            // reached only after the earlier checks pass.
            String sosNumber = params[3];
            String mode = params[1];
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_4(mode)
                    && MatcherUtil.matchesRange0_1(params[5])
                    && sosNumber.length() <= 20
                    && params[4].length() <= 20;
        }

        public static String getModeStr() {
            return TrackAirMMKV.instance().get("AT+GTSOSMODE", "0");
        }

        public static String getSOSNumber() {
            // No default is passed here or for the gateway, so an unset number is whatever the
            // storage returns for a missing key.
            return TrackAirMMKV.instance().get("AT+GTSOSSOS_NUMBER");
        }

        public static String getSmsGateway() {
            return TrackAirMMKV.instance().get("AT+GTSOSSMS_GATEWAY");
        }

        public static String getAutoEmergencyCallStr() {
            return TrackAirMMKV.instance().get("AT+GTSOSAUTO_EMERGENCY_CALL", "0");
        }

        public static boolean isAutoEmergencyCall() {
            // Only the exact text "1" counts as enabled.
            return "1".equals(getAutoEmergencyCallStr());
        }

        public static byte getSOSMode() {
            return NumberUtils.parseByte(getModeStr());
        }

        /**
         * 判断号码是否为SOS号码或网关号码
         *
         * @param number
         */
        public static boolean isInSOSNumberOrGateway(String number) {
            // With mode DISABLE, the stored default, no number matches whatever is stored.
            byte sosMode = getSOSMode();
            if (sosMode == SOSMode.DISABLE) {
                //没有开启SOS/网关， 直接返回false
                return false;
            }
            String sosNumber = getSOSNumber();
            String smsGateway = getSmsGateway();
            // The number is compared with the SOS number first and then the gateway, each through
            // MessageWLT.At.checkNumber; either match returns true.
            if (MessageWLT.At.checkNumber(number, sosNumber)
                    || MessageWLT.At.checkNumber(number, smsGateway)) {
                return true;
            }
            return false;
        }
    }
}
