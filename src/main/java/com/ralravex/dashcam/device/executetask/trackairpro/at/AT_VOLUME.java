/*
 * Keeps volume and spoken-alert settings as strings in TrackAirProMMKV. It validates a received
 * positional parameter array and rebuilds that same layout from stored values, using defaults for
 * anything unset. Static readers let other code ask whether a given spoken alert id is enabled.
 * decodeParams forwards the stored volumes and voice option to MessageVOL.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageVOL;

import java.util.Arrays;
import java.util.Objects;

/**
 * 音量
 * */
@SuppressWarnings("unused")
public class AT_VOLUME extends BaseAT {

    /**
     * Each key's trailing default note matches the fallback its getter passes to the store. The
     * two multi-value keys hold ids joined by |.
     */
    private static final String KEY_MULTIMEDIA_VOLUME = "KEY_TRACK_AIR_PRO_VOLUME_MULTIMEDIA_VOLUME";//default=2
    private static final String KEY_CALL_VOLUME = "KEY_TRACK_AIR_PRO_VOLUME_CALL_VOLUME";//default=3
    private static final String KEY_RING_VOLUME = "KEY_TRACK_AIR_PRO_VOLUME_RING_VOLUME";//default=1
    private static final String KEY_TTS_ALERTS = "KEY_TRACK_AIR_PRO_VOLUME_TTS_ALERTS";//multi allowed,default=1|2|3|4
    private static final String KEY_TTS_VOICE_OPTION = "KEY_TRACK_AIR_PRO_VOLUME_TTS_VOICE_OPTION";//default =0
    private static final String KEY_TTS_ALERTS_FOR_DSM = "KEY_TRACK_AIR_PRO_VOLUME_TTS_ALERTS_FOR_DSM";//multi allowed,default=1|2|3|4|5

    @Override
    public String[] getParamsKeys() {
        // There are nine slots, and their order must match encodeParams. A null slot has no stored
        // key.
        return new String[]{
                null,
                KEY_MULTIMEDIA_VOLUME,
                KEY_CALL_VOLUME,
                KEY_RING_VOLUME,
                KEY_TTS_ALERTS,
                KEY_TTS_VOICE_OPTION,
                KEY_TTS_ALERTS_FOR_DSM,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        // Values come from the store, or from the defaults, in the same slot order as
        // getParamsKeys. So the default output is null, 2, 3, 1, 1|2|3|4, 0, 1|2|3|4|5, null,
        // null.
        return new String[]{
                null,
                getMultimediaVolumeStr(),
                getCallVolumeStr(),
                getRingVolumeStr(),
                getTTSAlertsStr(),
                getTTSVoiceOptionStr(),
                getTTSAlertsforDSMStr(),
                null,
                null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // The base check runs first. Only when it passes are the fields examined, and any failing
        // field rejects the whole array.
        if(super.checkParams(params)){
            // Fields 2, 3, 4 and 6 must be a single character or empty. These length tests run
            // before the allowed-value tests below.
            if(!(params[2].length() == 1 || params[2].isEmpty()))return false;
            if(!(params[3].length() == 1 || params[3].isEmpty()))return false;
            if(!(params[4].length() == 1 || params[4].isEmpty()))return false;
            if(!(params[6].length() == 1 || params[6].isEmpty()))return false;

            // Fields 2 to 4 are checked against the allowed values 0 to 3.
            if(!MatcherUtil.matcherArr(Arrays.asList(0,1,2,3),params[2]))return false;
            if(!MatcherUtil.matcherArr(Arrays.asList(0,1,2,3),params[3]))return false;
            if(!MatcherUtil.matcherArr(Arrays.asList(0,1,2,3),params[4]))return false;

            // Field 6 is checked against 0, 1, 2 and 9.
            if(!MatcherUtil.matcherArr(Arrays.asList(0,1,2,9),params[6]))return false;

            String TTSVoiceOption = params[5];
            // Field 5 may be empty, one number, or several numbers joined by |. Each number is
            // checked by matchesRangeDEC against 1 to 6. For example, 2|5 checks 2 and then 5,
            // stopping at the first failure.
            if(!TTSVoiceOption.isEmpty()){
                if(TTSVoiceOption.contains("|")){
                    String[] someTTSVoiceOption = TTSVoiceOption.split("\\|");
                    for (String value : someTTSVoiceOption) {
                        if (!MatcherUtil.matchesRangeDEC(value, 1, 6)) {
                            return false;
                        }
                    }
                }else{
                    // With no separator, the single value's range check becomes the method's
                    // result. That works because field 5 is the last field checked.
                    return MatcherUtil.matchesRangeDEC(TTSVoiceOption,1,6);
                }
            }
            return true;
        }else{
            return false;
        }

    }

    @Override
    public void decodeParams() {
        // Reads the saved values, not the received params array. The two TTS alert lists are not
        // passed on.
        MessageVOL.At.setVol(getMultimediaVolumeStr(),
                getCallVolumeStr(),
                getRingVolumeStr(),
                getTTSVoiceOptionStr());
    }

    public static String getMultimediaVolumeStr(){
        return TrackAirProMMKV.instance().get(KEY_MULTIMEDIA_VOLUME,"2");
    }
    public static String getCallVolumeStr(){
        return TrackAirProMMKV.instance().get(KEY_CALL_VOLUME,"3");
    }
    public static String getRingVolumeStr(){
        return TrackAirProMMKV.instance().get(KEY_RING_VOLUME,"1");
    }
    public static String getTTSAlertsStr(){
        return TrackAirProMMKV.instance().get(KEY_TTS_ALERTS,"1|2|3|4");
    }

    public static String getTTSVoiceOptionStr(){
        return TrackAirProMMKV.instance().get(KEY_TTS_VOICE_OPTION,"0");
    }

    /**
     * Splits the stored |-joined list and looks for an exact string match. With the default
     * 1|2|3|4, ids 1 to 4 are on and 5 and 6 are off. A null id never matches.
     */
    public static boolean isAlert(String id){
        String str = getTTSAlertsStr();
        String[] arr = str.split("\\|");
        for (int i = 0; i < arr.length; i++) {
            if (Objects.equals(id,arr[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup, but against the DSM list, whose default 1|2|3|4|5 enables ids 1 to 5.
     */
    public static boolean isAlertForDsm(String id){
        String str = getTTSAlertsforDSMStr();
        String[] arr = str.split("\\|");
        for (int i = 0; i < arr.length; i++) {
            if (Objects.equals(id,arr[i])) {
                return true;
            }
        }
        return false;
    }

    public static String getTTSAlertsforDSMStr(){
        return TrackAirProMMKV.instance().get(KEY_TTS_ALERTS_FOR_DSM,"1|2|3|4|5");
    }

    /**
     * These helpers all query the general TTS alert list, not the DSM list. Each maps one event to
     * a fixed id from 1 to 6.
     */
    public static boolean isTtsCrashDetectedNotification(){
        return isAlert("1");
    }
    public static boolean isTtsOverSpeedNotification(){
        return isAlert("2");
    }
    public static boolean isTtsHarshAccelerationNotification(){
        return isAlert("3");
    }
    public static boolean isTtsHarshBrakingNotification(){
        return isAlert("4");
    }
    public static boolean isTtsHarshTurningNotification(){
        return isAlert("5");
    }
    public static boolean isTtsWifiSwitch(){
        return isAlert("6");
    }
}
