/*
 * Validates and reports the WiFi configuration carried by a GTWFS AT command. Position i of the
 * parameters holds the value for key i-1 of getParamsKeys: the mode is at 1, the AP credentials at
 * 2 and 3, the STA credentials at 4 and 5, and the AP band at 7. decodeParams stores nothing
 * itself and only notifies KeyListenerManager of the change. The getters read stored values from
 * TrackAirMMKV with defaults, and encodeParams returns them in key order.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerManager;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageWFS {

    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            // The null at index 5 leaves parameter position 6 without a key; it lines up with the
            // null in encodeParams.
            return new String[]{
                    "AT+GTWFSMODE", "AT+GTWFSSSID", "AT+GTWFSPWD", "AT+GTWFSSTA_SSID", "AT+GTWFSSTA_PWD", null, "AT+GTWFSAP_BAND_MODE"
            };
        }

        @Override
        public boolean checkParams(String[] p) {
            String wfsMode = p[1];

            // Mode must be 0, 1 or 2; mode 0 (DISABLE) skips both credential checks and goes
            // straight to the band check.
            if (!super.checkParams(p) || !MatcherUtil.matchesRange0_2(wfsMode)) {
                return false;
            }

            //WIFI_AP
            if ("1".equals(wfsMode)) {
                if (!MatcherUtil.matchesSSID_31(p[2]) || !MatcherUtil.matchesWiFiPwd(p[3])) {
                    return false;
                }
            }
            //WIFI_STA
            else if ("2".equals(wfsMode)) {
                if (!MatcherUtil.matchesSSID_31(p[4]) || !MatcherUtil.matchesWiFiPwd(p[5])) {
                    return false;
                }
            }

            // Every mode must carry an AP band of 1 or 2, even when the AP is not in use.
            return MatcherUtil.matchesRangeDEC(p[7], 1, 2);
        }

        @Override
        public void decodeParams(String[] p) {
            KeyListenerManager.onWFSChanged();
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                    getModeStr(), getSSID(), getPWD(), getSTA_SSID(), getSTA_PWD(), null, getAPBandMode(), null, null, null
            };
        }

        /**
         * WiFi模式
         *
         * @return 模式
         */
        public static String getModeStr() {
            return TrackAirMMKV.instance().get("AT+GTWFSMODE", WFSMode.AP);
        }

        /**
         * WiFi SSID
         *
         * @return SSID
         */
        public static String getSSID() {
            return TrackAirMMKV.instance().get("AT+GTWFSSSID", "ralravex");
        }

        /**
         * WiFi PWD
         *
         * @return PWD
         */
        public static String getPWD() {
            return TrackAirMMKV.instance().get("AT+GTWFSPWD", "12345678");
        }

        /**
         * STA_SSID
         *
         * @return STA_SSID
         */
        public static String getSTA_SSID() {
            return TrackAirMMKV.instance().get("AT+GTWFSSTA_SSID", "ralravex");
        }

        /**
         * STA_PWD
         *
         * @return STA_PWD
         */
        public static String getSTA_PWD() {
            return TrackAirMMKV.instance().get("AT+GTWFSSTA_PWD", "12345678");
        }

        /**
         * AP频段
         *
         * @return Band
         */
        public static String getAPBandMode() {
            return TrackAirMMKV.instance().get("AT+GTWFSAP_BAND_MODE", "1");
        }

        /**
         * With source-only retention the annotation just groups the string mode constants and
         * leaves nothing at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface WFSMode {

            String DISABLE = "0";//关闭
            String AP = "1";
            String STA = "2";

        }
    }

}
