/*
 * Holds the CAN reporting settings for one AT command, each kept in TrackAirMMKV under its own
 * string key and read back with a fixed default. getParamsKeys and encodeParams return parallel
 * nine-slot arrays in the same order, both null at slot 7, so a key and its current value share an
 * index. checkParams validates an incoming array whose entries sit one index above those slots.
 * The static getters let other code read the stored values, turning the mode, event and type
 * settings into booleans by comparing with "1".
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessageCAN extends BaseAtMessage {
    private static final String KEY_MODE = "AT+GTCANMODE";
    private static final String KEY_CAN_REPORT_INTERVAL = "AT+GTCANCAN_REPORT_INTERVAL";
    private static final String KEY_CAN_REPORT_INTERVAL_IGF = "AT+GTCANCAN_REPORT_INTERVAL_IGF";
    private static final String KEY_CAN_REPORT_MASK = "AT+GTCANCAN_REPORT_MASK";
    private static final String KEY_ADDITIONAL_EVENT = "AT+GTCANADDITIONAL_EVENT";
    private static final String KEY_COMMUNICATION_TYPE = "AT+GTCANCOMMUNICATION_TYPE";
    private static final String KEY_CAN_REPORT_EXPANSION_MASK = "AT+GTCANCAN_REPORT_EXPANSION_MASK";
    private static final String KEY_ELECTRIC_REPORT_MASK = "AT+GTCANCAN_ELECTRIC_REPORT_MASK";

    @Override
    public String[] getParamsKeys() {
        // Keys are matched to the values from encodeParams by position, so this order must follow
        // encodeParams entry for entry; slot 7 is null in both.
        return new String[]{
                KEY_MODE, KEY_CAN_REPORT_INTERVAL, KEY_CAN_REPORT_INTERVAL_IGF, KEY_CAN_REPORT_MASK, KEY_ADDITIONAL_EVENT, KEY_COMMUNICATION_TYPE, KEY_CAN_REPORT_EXPANSION_MASK, null, KEY_ELECTRIC_REPORT_MASK
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getModeStr(), getCANReportIntervalStr(), getCANReportIntervalIGFStr(), getCANReportMaskStr(), getAdditionalEventStr(), getCommunicationTypeStr(), getCANReportExpansionMaskStr(), null, getCANElectricReportMaskStr()
        };
    }

    @Override
    public boolean isNeedPost() {
        return true;
    }

    @Override
    public boolean checkParams(String[] params) {
        // super.checkParams runs first, and because && short-circuits, the indexed reads below
        // happen only after it passes; reading params[9] needs at least ten entries. params[8],
        // which lines up with the keyless slot 7, is not checked. Each entry gets a length limit
        // before its range matcher: the two intervals allow five characters, enough for 86400, and
        // the three masks allow eight hex digits.
        return super.checkParams(params)
                && (params[1].length() == 1 || params[1].isEmpty())
                && params[2].length() <= 5
                && params[3].length() <= 5
                && params[4].length() <= 8
                && (params[5].length() == 1 || params[5].isEmpty())
                && (params[6].length() == 1 || params[6].isEmpty())
                && params[7].length() <= 8
                && params[9].length() <= 8
                && MatcherUtil.matchesRange0_1(params[1])
                && MatcherUtil.matchesRangeDEC(params[2], 5, 86400, 0)
                && MatcherUtil.matchesRangeDEC(params[3], 5, 86400, 0)
                && MatcherUtil.matchesRange0_FFFFFFFF(params[4])
                && MatcherUtil.matchesRange0_1(params[5])
                && MatcherUtil.matchesRange0_1(params[6])
                && MatcherUtil.matchesRange0_FFFFFFFF(params[7])
                && MatcherUtil.matchesRange0_FFFFFFFF(params[9]);
    }

    public static String getModeStr() {
        // Default 0, so isEnable is false until a 1 is stored.
        return TrackAirMMKV.instance().get(KEY_MODE, "0");
    }

    public static String getCANReportIntervalStr() {
        return TrackAirMMKV.instance().get(KEY_CAN_REPORT_INTERVAL, "0");
    }

    public static String getCANReportIntervalIGFStr() {
        return TrackAirMMKV.instance().get(KEY_CAN_REPORT_INTERVAL_IGF, "0");
    }

    public static String getCANReportMaskStr() {
        // Eight hex digits, which fits the eight-character limit and the 0 to FFFFFFFF check that
        // checkParams applies to params[4].
        return TrackAirMMKV.instance().get(KEY_CAN_REPORT_MASK, "C00FFFFF");
    }

    public static String getAdditionalEventStr() {
        return TrackAirMMKV.instance().get(KEY_ADDITIONAL_EVENT, "0");
    }

    public static String getCommunicationTypeStr() {
        return TrackAirMMKV.instance().get(KEY_COMMUNICATION_TYPE, "0");
    }

    public static String getCANReportExpansionMaskStr() {
        return TrackAirMMKV.instance().get(KEY_CAN_REPORT_EXPANSION_MASK, "001FFFFF");
    }

    public static String getCANElectricReportMaskStr() {
        return TrackAirMMKV.instance().get(KEY_ELECTRIC_REPORT_MASK, "C0");
    }

    public static boolean isEnable() {
        return "1".equals(getModeStr());
    }

    public static int getCANReportInterval() {
        // Parses the stored text with NumberUtils.parseInt; with nothing stored, the default 0 is
        // parsed.
        return NumberUtils.parseInt(getCANReportIntervalStr());
    }

    public static int getCANReportIntervalIGF() {
        return NumberUtils.parseInt(getCANReportIntervalIGFStr());
    }

    public static boolean isAdditionalEvent() {
        return "1".equals(getAdditionalEventStr());
    }

    /**
     * Only the exact string 1 selects BLE; the default 0 and any other stored value give false.
     */
    public static boolean isCommunicationTypeBLE() {
        return "1".equals(getCommunicationTypeStr());
    }
}
