/*
 * Describes the GPJ AT command: a single mode stored under "AT+GTGPJMODE" with default "0", which
 * checkParams limits to 0 or 1 in params[1].
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;

import static com.ralravex.dashcam.device.common.data.TrackAirMMKV.instance;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0_1;

public class MessageGPJ {

    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[]{"AT+GTGPJMODE"};
        }

        @Override
        public String[] encodeParams() {
            // The mode fills the first slot and eleven nulls follow, for twelve entries in all.
            return new String[]{getModeStr(), null, null, null, null, null, null, null, null, null, null, null};
        }

        @Override
        public boolean checkParams(String[] params) {
            return super.checkParams(params) && matchesRange0_1(params[1]);
        }

        public static String getModeStr() {
            return instance().get("AT+GTGPJMODE", "0");
        }

        public static byte getMode() {
            return NumberUtils.parseByte(getModeStr());
        }
    }
}
