/*
 * Describes the AT+GTOPB output-control settings: ten key slots, two of them null, values encoded
 * from TrackAirMMKV, and a per-field check of incoming parameters. Typed getters parse the stored
 * strings. The event-mask helpers read the hex mask to tell which trigger events are enabled.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessageOPB {

    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            // Null entries at positions 0 and 3 keep the remaining keys at the same positions as
            // their values in encodeParams.
            return new String[]{
                null,
                "AT+GTOPBMODE",
                "AT+GTOPBEVENT_MASK",
                null,
                "AT+GTOPBOUTPUT_ID",
                "AT+GTOPBOUTPUT_STATUS",
                "AT+GTOPBDURATION",
                "AT+GTOPBTOGGLE_TIMES",
                "AT+GTOPBLONG_OPERATION",
                "AT+GTOPBOPB_REPORT",
            };
        }

        @Override
        public String[] encodeParams() {

            // Ten positional values in key order plus two trailing nulls; positions 0 and 3 are
            // null.
            return new String[]{
                getOPBIDStr(),
                getModeStr(),
                getEventMaskStr(),
                null,
                getOutputIDStr(),
                getOutputStatusStr(),
                getDurationStr(),
                getToggleTimesStr(),
                getLongOperationStr(),
                getOPBReportStr(),

                null,
                null,
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // Each checked index is one past a key's position. The mode at 2 is 0–1 and the event
            // mask at 3 is hex 0–FFFF. The output ID at 5 must be exactly "1", and the status at 6
            // is 0–1. Duration and toggle times at 7 and 8 are 0–255, long operation at 9 is
            // 0–120, and report at 10 is 0–1. Indices 1 and 4 are not checked in this override.
            return super.checkParams(params) &&
                MatcherUtil.matchesRange0_1(params[2]) &&
                MatcherUtil.matchesRange0_FFFF(params[3]) &&
                "1".equals(params[5]) &&
                MatcherUtil.matchesRange0_1(params[6]) &&
                MatcherUtil.matchesRange0_255(params[7]) &&
                MatcherUtil.matchesRange0_255(params[8]) &&
                MatcherUtil.matchesRange0_120(params[9]) &&
                MatcherUtil.matchesRange0_1(params[10]);

        }

        public static String getModeStr() {
            return TrackAirMMKV.instance().get("AT+GTOPBMODE", "0");
        }

        public static String getEventMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTOPBEVENT_MASK", "0000");
        }

        public static byte getMode() {
            return NumberUtils.parseByte(getModeStr());
        }

        /**
         * The OPB ID is not stored; always null.
         */
        public static String getOPBIDStr() {
            return null;
        }

        public static String getOutputIDStr() {
            return TrackAirMMKV.instance().get("AT+GTOPBOUTPUT_ID", "1");
        }

        public static String getOutputStatusStr() {
            return TrackAirMMKV.instance().get("AT+GTOPBOUTPUT_STATUS", "0");
        }

        public static String getDurationStr() {
            return TrackAirMMKV.instance().get("AT+GTOPBDURATION", "0");
        }

        public static String getToggleTimesStr() {
            return TrackAirMMKV.instance().get("AT+GTOPBTOGGLE_TIMES", "0");
        }

        public static String getLongOperationStr() {
            return TrackAirMMKV.instance().get("AT+GTOPBLONG_OPERATION", "0");
        }

        public static String getOPBReportStr() {
            return TrackAirMMKV.instance().get("AT+GTOPBOPB_REPORT", "0");
        }

        public static boolean isOPBReport() {
            // Only the exact string "1" counts as true; any other stored value, including the
            // default "0", is false.
            return getOPBReportStr().equals("1");
        }

        public static boolean isOutputStatus() {
            return getOutputStatusStr().equals("1");
        }

        public static int getDuration() {
            // Scales the stored count by 100, so "5" gives 500.
            return NumberUtils.parseInt(getDurationStr()) * 100;
        }

        public static short getToggleTimes() {
            // The narrowing cast keeps only the low 16 bits of the parsed int.
            return (short) NumberUtils.parseInt(getToggleTimesStr());
        }

        public static short getLongOperation() {
            return (short) NumberUtils.parseInt(getLongOperationStr());
        }

        private static boolean isOPBEventMaskEnable(int bitPos) {
            // Parses the stored mask as hexadecimal and tests one bit. For example, "0009" is 9,
            // so bits 0 and 3 are set and only the ignition-on and crash checks return true. The
            // default "0000" enables nothing.
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getEventMaskStr(), 16), bitPos);
        }

        public static boolean isOPBEventIgnitionOn() {
            /**
             * Bit0 = 0, AT+GTOPB command will not be triggered by power on event mask.
             * Bit0 = 1, AT+GTOPB command will be triggered by power on event mask.
             */
            return isOPBEventMaskEnable(0);
        }

        public static boolean isOPBEventIgnitionOff() {
            // Bit 1 selects ignition off; the helpers below map bits 2 to 9, 13 and 14 the same
            // way.
            return isOPBEventMaskEnable(1);
        }

        public static boolean isOPBEventExternalPowerDisconnected() {
            return isOPBEventMaskEnable(2);
        }

        public static boolean isOPBEventCrash() {
            return isOPBEventMaskEnable(3);
        }

        public static boolean isOPBEventHarshAcceleration() {
            return isOPBEventMaskEnable(4);
        }

        public static boolean isOPBEventHarshBraking() {
            return isOPBEventMaskEnable(5);
        }

        public static boolean isOPBEventHarshTurning() {
            return isOPBEventMaskEnable(6);
        }

        public static boolean isOPBEventOverSpeed() {
            return isOPBEventMaskEnable(7);
        }

        public static boolean isOPBEventFunctionButtonClick_ShortVideo() {
            return isOPBEventMaskEnable(8);
        }

        public static boolean isOPBEventFunctionButtonLongPressing_SOS() {
            return isOPBEventMaskEnable(9);
        }

        public static boolean isOPBEventGeoPeoFence() {
            return isOPBEventMaskEnable(13);
        }

        public static boolean isOPBEventParkingSafeguard() {
            return isOPBEventMaskEnable(14);
        }
    }
}
