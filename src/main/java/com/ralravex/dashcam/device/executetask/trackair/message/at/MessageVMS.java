/*
 * Configures virtual ignition detection for AT+GTVMS: a mode and two detection durations stored in
 * TrackAirMMKV. checkParams validates incoming values, and encodeParams returns the stored ones.
 * decodeParams forwards a changed mode to the MCU through the IGC message.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;

public class MessageVMS {
    public static class  At extends BaseAtMessage {
        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    "AT+GTVMSVIRTUAL_IGNITION_MODE",
                    "AT+GTVMSDETECT_VIRTUAL_IGNITION_ON_DURATION",
                    "AT+GTVMSDETECT_VIRTUAL_IGNITION_OFF_DURATION",
            };
        }


        @Override
        public void decodeParams(String[] params) {
            // Only a change at position 1, the mode, triggers a send, so changing the durations
            // alone sends nothing to the MCU.
            if (isParamChanged(1)){
                String mode = params[1];
                // mode 2 is sent to the MCU as 0
                if ("2".equals(mode)){
                    mode = "0";
                }
                McuMessageFactory.getIGCMessage().send(mode);
            }
        }

        @Override
        public String[] encodeParams() {
            // The three stored values are followed by two nulls.
            return new String[]{
                    getVirtualIgnitionModeStr(),
                    getDetectVirtualIgnitionOnDurationStr(),
                    getDetectVirtualIgnitionOffDurationStr(),
                    null,
                    null,
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // The mode must be 0-2, the on duration 15-60 and the off duration 60-600. The
            // defaults "60" and "300" fall inside these ranges.
            return super.checkParams(params) &&
                    MatcherUtil.matchesRange0_2(params[1]) &&
                    MatcherUtil.matchesRangeDEC(params[2],15,60) &&
                    MatcherUtil.matchesRangeDEC(params[3],60,600);
        }
        public static String getVirtualIgnitionModeStr() {
            return TrackAirMMKV.instance().get("AT+GTVMSVIRTUAL_IGNITION_MODE", "0");
        }
        public static String getDetectVirtualIgnitionOnDurationStr() {
            return TrackAirMMKV.instance().get("AT+GTVMSDETECT_VIRTUAL_IGNITION_ON_DURATION", "60");
        }
        public static String getDetectVirtualIgnitionOffDurationStr() {
            return TrackAirMMKV.instance().get("AT+GTVMSDETECT_VIRTUAL_IGNITION_OFF_DURATION", "300");
        }
        public static int getDetectVirtualIgnitionOnDuration() {
            // The stored strings are parsed with NumberUtils.parseInt, and no range check is
            // applied here.
            return NumberUtils.parseInt(getDetectVirtualIgnitionOnDurationStr());
        }
        public static int getDetectVirtualIgnitionOffDuration() {
            return NumberUtils.parseInt(getDetectVirtualIgnitionOffDurationStr());
        }
    }
}
