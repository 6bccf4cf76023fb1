/*
 * Stores six settings in TrackAirMMKV: mode, a MAC address, connect interval, connect failure
 * count, an IMEI to match and a BTI report interval. checkParams validates incoming values one
 * position ahead of the key slots, in three stages: string lengths first, then formats and ranges,
 * then an allowed list for the connect interval. Static getters read the stored strings back with
 * defaults.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

/**
 * 值说明:
 * 0:(default)禁用此功能
 * 1:启用此功能
 */
public class MessageSVR extends BaseAtMessage {
    private static final String KEY_MODE = "AT+GTSVRMODE";
    private static final String KEY_GHOST_MAC_ADDRESS = "AT+GTSVRGHOST_MAC_ADDRESS";
    private static final String KEY_CONNECT_INTERVAL = "AT+GTSVRCONNECT_INTERVAL";
    private static final String KEY_CONNECT_FAIL_COUNT = "AT+GTSVRCONNECT_FAIL_COUNT";
    private static final String KEY_MATCH_CONNECTED_IMEI = "AT+GTSVRMATCH_CONNECTED_IMEI";
    private static final String KEY_BTI_REPORT_INTERVAL = "AT+GTSVRBTI_REPORT_INTERVAL";

    @Override
    public boolean isNeedPost() {
        return true;
    }

    @Override
    public String[] getParamsKeys() {
        // Six key slots plus two trailing null slots; encodeParams fills the same eight positions.
        return new String[]{
                KEY_MODE, // 0
                KEY_GHOST_MAC_ADDRESS, // 1
                KEY_CONNECT_INTERVAL, // 2
                KEY_CONNECT_FAIL_COUNT, // 3
                KEY_MATCH_CONNECTED_IMEI, // 4
                KEY_BTI_REPORT_INTERVAL, // 5
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        String mode = getModeStr();
        String ghostMACAddress = getGhostMACAddressStr();
        String connectInterval = getConnectIntervalStr();
        String connectFailCount = getConnectFailCountStr();
        String matchConnectedIMEI = getMatchConnectedIMEIStr();
        String btiReportInterval = getBTIReportIntervalStr();
        return new String[]{
                mode, ghostMACAddress, connectInterval, connectFailCount, matchConnectedIMEI, btiReportInterval, null, null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // Fails at the final return false if the base check rejects the array.
        if (super.checkParams(params)) {
            // Length checks: mode is one character or empty, MAC 12 characters or empty, connect
            // interval up to 4, failure count up to 2, IMEI 15 or empty, and report interval up to
            // 4. A 17-character colon-separated MAC therefore fails here, before matchesBTMac
            // runs.
            if (!((params[1].length() == 1 || params[1].isEmpty()) &&
                    (params[2].length() == 12 || params[2].isEmpty()) &&
                    params[3].length() <= 4 &&
                    params[4].length() <= 2 &&
                    (params[5].length() == 15 || params[5].isEmpty()) &&
                    params[6].length() <= 4)) {
                return false;
            }
            // Checks mode 0-1, the MAC and IMEI patterns, failure count 1-10 and report interval
            // 0-1440; params[3] is left to the list check below, e.g. "15" is rejected and "60"
            // accepted.
            if (!(MatcherUtil.matchesRange0_1(params[1]) &&
                    MatcherUtil.matchesBTMac(params[2]) &&
                    MatcherUtil.matchesRange1_10(params[4]) &&
                    MatcherUtil.matchesIMEI(params[5]) &&
                    MatcherUtil.matchesRangeDEC(params[6], 0, 1440))) {
                return false;
            }
            //连接间隔为空时不检查，否则只能取以下值
            return TextUtils.isEmpty(params[3]) || Arrays.asList("10|20|30|60|120|180|240|360|480|720|1440".split("\\|")).contains(params[3]);
        }
        return false;
    }

    public static String getModeStr() {
        return TrackAirMMKV.instance().get(KEY_MODE, "0");
    }

    public static boolean isEnable() {
        // Only "1" enables; the default "0" or any other text disables.
        return "1".equals(getModeStr());
    }

    public static String getGhostMACAddressStr() {
        return TrackAirMMKV.instance().get(KEY_GHOST_MAC_ADDRESS, "");
    }

    public static String getConnectIntervalStr() {
        // The default "10" is the first entry of the allowed connect-interval list.
        return TrackAirMMKV.instance().get(KEY_CONNECT_INTERVAL, "10");
    }

    public static String getConnectFailCountStr() {
        return TrackAirMMKV.instance().get(KEY_CONNECT_FAIL_COUNT, "1");
    }

    public static String getMatchConnectedIMEIStr() {
        return TrackAirMMKV.instance().get(KEY_MATCH_CONNECTED_IMEI, "");
    }

    public static String getBTIReportIntervalStr() {
        return TrackAirMMKV.instance().get(KEY_BTI_REPORT_INTERVAL, "0");
    }
}
