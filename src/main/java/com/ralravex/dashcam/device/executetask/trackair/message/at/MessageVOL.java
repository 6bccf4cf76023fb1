/*
 * Applies and reports the device volume settings carried by a GTVOL AT command. Position i of the
 * parameters holds the value for key i-1 of getParamsKeys. checkParams validates positions 1 to 5,
 * and decodeParams passes the three level indexes and the voice option to setVol. setVol scales
 * each audio stream's maximum volume by a table entry and sets it. The getters read stored values
 * from TrackAirMMKV with defaults, and encodeParams returns them in key order. The TTS alert mask
 * is not applied by setVol; it is consulted bit by bit through the isTts methods.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.content.Context;
import android.media.AudioManager;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class MessageVOL {

    public static class At extends BaseAtMessage {

        private static final String TAG = "MessageVOL.At";

        //音量百分比0%~100%
        private static final float[] MEDIA_LEVEL_ARRAY = new float[]{0f, 0.5f, 0.8f, 1f};
        /**
         * Each table is indexed by a level from 0 to 3 and gives a fraction of the stream's
         * maximum volume; media and ring level 0 mute the stream, while call level 0 still gives
         * 30 percent.
         */
        private static final float[] CALL_LEVEL_ARRAY = new float[]{0.3f, 0.5f, 0.8f, 1f};
        private static final float[] RING_LEVEL_ARRAY = new float[]{0f, 0.4f, 0.7f, 1f};

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    "AT+GTVOLMULTIMEDIA_VOLUME_LEVELS", "AT+GTVOLCALL_VOLUME_LEVELS", "AT+GTVOLRING_VOLUME_LEVELS", "AT+GTVOLTTS_ALERTS_MASK", "AT+GTVOLVOICE_OPTION"
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_3(params[1])
                    && MatcherUtil.matchesRange0_3(params[2])
                    && MatcherUtil.matchesRange0_3(params[3])
                    && MatcherUtil.matchesRange0_FFFFFF(params[4])
                    && MatcherUtil.matchesRangeDEC(params[5], 0, 9);
        }

        @Override
        public void decodeParams(String[] params) {
            // The TTS mask at position 4 is validated but not passed on; only the three levels and
            // the voice option reach setVol.
            setVol(params[1], params[2], params[3], params[5]);
        }

        @Override
        public String[] encodeParams() {
            // Five stored values in key order, padded with ten nulls to a fixed length of fifteen
            // entries.
            return new String[]{
                    getMultimediaVolumeLevelsStr(),
                    getCallVolumeLevelsStr(),
                    getRingVolumeLevelsStr(),
                    getTtsAlertsMaskStr(),
                    getVoiceOptionStr(), null, null, null, null, null, null, null, null, null, null
            };
        }

        /**
         * Integer.parseInt throws NumberFormatException on non-numeric input, and a level outside
         * 0 to 3 indexes past the tables, so callers must pass values that checkParams accepted;
         * the voice option goes to SoundPoolMusic after the volumes are set.
         */
        public static void setVol(String media, String call, String ring, String ttsVoiceOption) {
            int mediaLevel = Integer.parseInt(media);
            int callLevel = Integer.parseInt(call);
            int ringLevel = Integer.parseInt(ring);

            AudioManager audioManager = (AudioManager) Utils.getApp().getSystemService(Context.AUDIO_SERVICE);

            // The int cast truncates the product: with a stream maximum of 15, media level 2 gives
            // 15 * 0.8 = 12, and with a maximum of 7, call level 1 gives 3.5, which is set as 3.
            int mediaVol = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * MEDIA_LEVEL_ARRAY[mediaLevel]);//多媒体v
            int callVol = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * CALL_LEVEL_ARRAY[callLevel]);//通话v
            int ringVol = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) * RING_LEVEL_ARRAY[ringLevel]);//铃声vol

            LoggerUtil.i("01", TAG, "media vol = " + mediaVol + ", call vol = " + callVol + ", ring vol = " + ringVol);

            // Flag 0 sets the volume without showing the system volume UI or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVol, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVol, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVol, 0);

            SoundPoolMusic.INSTANCE.init(ttsVoiceOption);
        }

        public static String getMultimediaVolumeLevelsStr() {
            // Defaults are media level 2, call level 3 and ring level 1, read under the same keys
            // that getParamsKeys lists.
            return TrackAirMMKV.instance().get("AT+GTVOLMULTIMEDIA_VOLUME_LEVELS", "2");
        }

        public static String getCallVolumeLevelsStr() {
            return TrackAirMMKV.instance().get("AT+GTVOLCALL_VOLUME_LEVELS", "3");
        }

        public static String getRingVolumeLevelsStr() {
            return TrackAirMMKV.instance().get("AT+GTVOLRING_VOLUME_LEVELS", "1");
        }

        public static String getTtsAlertsMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTVOLTTS_ALERTS_MASK", "3F");
        }

        public static String getVoiceOptionStr() {
            return TrackAirMMKV.instance().get("AT+GTVOLVOICE_OPTION", "0");
        }

        public static byte getMultimediaVolumeLevels() {
            return NumberUtils.parseByte(getMultimediaVolumeLevelsStr());
        }

        public static byte getCallVolumeLevels() {
            return NumberUtils.parseByte(getCallVolumeLevelsStr());
        }

        public static byte getRingVolumeLevels() {
            return NumberUtils.parseByte(getRingVolumeLevelsStr());
        }

        public static boolean isTtsAlertsMaskEnable(int bitIndex) {
            // The mask is a hex string; the default 3F has its low six bits set, matching the six
            // bit indexes 0 to 5 queried by the methods below.
            int ttsAlertsMask = NumberUtils.parseInt(getTtsAlertsMaskStr(), 16);

            return ByteUtils.isBitEnable(ttsAlertsMask, bitIndex);
        }

        public static boolean isTtsCrashDetectedNotification() {
            return isTtsAlertsMaskEnable(0);
        }

        public static boolean isTtsOverSpeedNotification() {
            return isTtsAlertsMaskEnable(1);
        }

        public static boolean isTtsHarshAccelerationNotification() {
            return isTtsAlertsMaskEnable(2);
        }

        public static boolean isTtsHarshBrakingNotification() {
            return isTtsAlertsMaskEnable(3);
        }

        public static boolean isTtsHarshTurningNotification() {
            return isTtsAlertsMaskEnable(4);
        }

        public static boolean isTtsWifiSwitch() {
            return isTtsAlertsMaskEnable(5);
        }
    }

}
