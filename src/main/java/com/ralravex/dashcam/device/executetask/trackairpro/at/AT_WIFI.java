/*
 * Keeps the Wi-Fi settings: mode, SSIDs, passwords and AP band. It validates a received positional
 * array for lengths and allowed values. Encoding rebuilds the same layout from TrackAirProMMKV,
 * with defaults. decodeParams only tells KeyListenerManager that the settings changed.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerManager;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * WiFi设置
 * */
public class AT_WIFI extends BaseAT {

    /**
     * Mode defaults to 0 and the AP band to BAND_2_4. The SSID and password keys default to an
     * empty string.
     */
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_WIFI_MODE";                           //default=0
    private static final String KEY_SSID = "KEY_TRACK_AIR_PRO_WIFI_SSID";                           //SSID
    private static final String KEY_PASSWORD = "KEY_TRACK_AIR_PRO_WIFI_PASSWORD";
    private static final String KEY_AP_BAND_MODE = "KEY_TRACK_AIR_PRO_WIFI_AP_BAND_MODE";
    private static final String KEY_STA_SSID = "KEY_TRACK_AIR_PRO_WIFI_STA_SSID";
    private static final String KEY_STA_PASSWORD = "KEY_TRACK_AIR_PRO_WIFI_STA_PASSWORD";

    /**
     * A source-retention annotation used only to hold the two band codes. Field 7 accepts these
     * codes, and getAPBandModeStr falls back to one of them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ApBand{
        String BAND_2_4 = "1";
        String BAND_5_0 = "2";
    }

    @Override
    public String[] getParamsKeys(){
        // Ten slots; nulls mark positions with no stored value. encodeParams must keep this order.
        return new String[]{
                KEY_MODE,
                null,
                KEY_SSID,
                KEY_PASSWORD,
                null,
                null,
                KEY_AP_BAND_MODE,
                null,
                KEY_STA_SSID,
                KEY_STA_PASSWORD
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getModeStr(),
                null,
                getSSIDStr(),
                getPasswordStr(),
                null,
                null,
                getAPBandModeStr(),
                null,
                getSTASSIDStr(),
                getSTAPasswordStr()
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // Length rules come first and short-circuit. Fields 1 and 7 must be one character or
        // empty, and fields 3 and 9 at most 32 characters. Fields 4 and 10 must be empty or 8 to
        // 32 characters, so a 7-character password is rejected.
        if(super.checkParams(params)
                &&(params[1].length() == 1 || params[1].isEmpty())
                &&params[3].length()<=32
                &&(params[4].length()>=8 && params[4].length()<=32 || params[4].isEmpty())
                &&(params[7].length() == 1 || params[7].isEmpty())
                &&params[9].length()<=32
                &&(params[10].length()>=8 && params[10].length()<=32 || params[10].isEmpty())
        ){
            // Field 1 must be 0, 1 or 2, and field 7 one of the ApBand codes, 1 or 2.
            if(!MatcherUtil.matcherArr(Arrays.asList(0,1,2),params[1]))return false;
            if(!MatcherUtil.matcherArr(Arrays.asList(1,2),params[7]))return false;
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void decodeParams() {
        // No values are copied here; listeners are only told that the settings changed.
        KeyListenerManager.onWFSChanged();
    }

    public static String getModeStr(){
        return TrackAirProMMKV.instance().get(KEY_MODE,"0");
    }
    public static String getSSIDStr() {
        return TrackAirProMMKV.instance().get(KEY_SSID,"");
    }
    public static String getPasswordStr(){
        return TrackAirProMMKV.instance().get(KEY_PASSWORD,"");
    }
    public static String getAPBandModeStr(){
        return TrackAirProMMKV.instance().get(KEY_AP_BAND_MODE,ApBand.BAND_2_4);
    }
    public static String getSTASSIDStr(){
        return TrackAirProMMKV.instance().get(KEY_STA_SSID,"");
    }
    public static String getSTAPasswordStr(){
        return TrackAirProMMKV.instance().get(KEY_STA_PASSWORD,"");
    }
}
