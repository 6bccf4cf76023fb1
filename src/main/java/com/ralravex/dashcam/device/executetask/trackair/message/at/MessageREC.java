/*
 * Holds the recording settings of the GTREC AT command in TrackAirMMKV, with per-key defaults,
 * plus a list of per-event pre- and post-event recording times. getParamsKeys and encodeParams
 * share one order and put null in the slots with no stored key. checkParams validates an incoming
 * array field by field, then parses its last field, a list of type-pre-post entries, merges those
 * entries over the stored list and writes the merged text back into the array. Private helpers
 * parse and build that list text; getEachEventRecordingTime and isCameraFlip answer per-event and
 * per-camera queries from stored values.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.TreeMap;

public class MessageREC {

    public static class At extends BaseAtMessage {

        @Retention(RetentionPolicy.SOURCE)
        public @interface RecordMode {
            byte TURN_OFF_RECORDER = 0;
            byte TURN_ON_RECORDER = 1;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface Quality {
            byte LOW = 0;
            byte MEDIUM = 1;
            byte HIGH = 2;
            byte LOWER = 3;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface OnOff {
            byte OFF = 0;
            byte ON = 1;
        }

        /**
         * Each code fixes a front and driver frame-rate pair; codes 0 to 6 match the decimal range
         * checkParams enforces on the frame rate field.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface FPS {
            byte FRONT_FPS_30_DRIVER_FPS_15 = 0;
            byte FRONT_FPS_24_DRIVER_FPS_24 = 1;
            byte FRONT_FPS_30_DRIVER_FPS_10 = 2;
            byte FRONT_FPS_24_DRIVER_FPS_10 = 3;
            byte FRONT_FPS_15_DRIVER_FPS_15 = 4;
            byte FRONT_FPS_15_DRIVER_FPS_10 = 5;
            byte FRONT_FPS_10_DRIVER_FPS_10 = 6;

        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        @Override
        public String[] getParamsKeys() {
            // Seventeen slots; indices 5 and 14 are null, so no setting is stored or read for
            // them, and encodeParams leaves null at the same positions.
            return new String[]{
                    "AT+GTRECRECORD_MODE",//0
                    "AT+GTRECPICTURE_EVENT_MASK",//1
                    "AT+GTRECVIDEO_EVENT_MASK",//2
                    "AT+GTRECRECORD_AUDIO",//3
                    "AT+GTRECVIDEO_QUALITY_OF_FRONT_CAMERA",//4
                    null,//5
                    "AT+GTRECVIDEO_QUALITY_OF_DRIVER_CAMERA",//6
                    "AT+GTRECFRAME_RATE",//7
                    "AT+GTRECCAMERA_FLIP",//8
                    "AT+GTRECDRIVER_CAMERA_ON",//9
                    "AT+GTRECRECORDING_BEEP",//10
                    "AT+GTRECPICTURE_UPLOAD_MASK",//11
                    "AT+GTRECVIDEO_UPLOAD_MASK",//12
                    "AT+GTRECFORCED_EVENT_AUDIO_MASK",//13
                    null,//14
                    "AT+GTRECRECORDING_TIME_AFTER_IGNITION_OFF",//15
                    "AT+GTRECEVENT_RECORDING_DURATION"//16
            };
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                    getRecordModeStr(),
                    getPictureEventMaskStr(),
                    getVideoEventMaskStr(),
                    getRecordAudioStr(),
                    getVideoQualityOfFrontCameraStr(),
                    null,
                    getVideoQualityOfInteriorCameraStr(),
                    getFrameRateStr(),
                    getCameraFlip(),
                    getInteriorCameraOnStr(),
                    getRecordingBeepStr(),
                    getPictureUploadMaskStr(),
                    getVideoUploadMaskStr(),
                    getForcedEventAudioMaskStr(),
                    null,
                    getRecordingTimeAfterIgnitionOffStr(),
                    getEachEventRecordingTimeStr()
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // params[i] lines up with key i - 1, so the array must reach index 17; params[6] is
            // not checked, the frame rate code is a decimal 0 to 6 and params[16] a decimal number
            // from 0.5 to 5.
            boolean valid = super.checkParams(params)
                    && MatcherUtil.matchesRange0_1(params[1])
                    && MatcherUtil.matchesRange0_FFFFFFFF(params[2])
                    && MatcherUtil.matchesRange0_FFFFFFFF(params[3])
                    && MatcherUtil.matchesRange0_1(params[4])
                    && MatcherUtil.matchesRange0_3(params[5])
                    && MatcherUtil.matchesRange0_3(params[7])
                    && MatcherUtil.matchesRangeDEC(params[8], 0, 6)
                    && MatcherUtil.matchesRange0_F(params[9])
                    && MatcherUtil.matchesRange0_1(params[10])
                    && MatcherUtil.matchesRange0_1(params[11])
                    && MatcherUtil.matchesRange0_FFFFFFFF(params[12])
                    && MatcherUtil.matchesRange0_FFFFFFFF(params[13])
                    && MatcherUtil.matchesRange0_FFFFFFFF(params[14])
                    && MatcherUtil.matchesRangeDEC(params[15], 10, 60)
                    && MatcherUtil.matchesDoubleRange(params[16], 0.5, 5);
            if (!valid) {
                return false;
            }
            // The last field is a list of entries joined by '|', each a hex event type, a pre time
            // and a post time joined by '-'.
            String value = params[17];
            if (!TextUtils.isEmpty(value)) {
                String[] valueParts = value.split("\\|");
                TreeMap<Integer, Pair<Integer, Integer>> map = new TreeMap<>();
                int type;
                int preTime;
                int postTime;
                for (String part : valueParts) {
                    // Empty entries, as from a doubled or trailing '|', are skipped rather than
                    // rejected.
                    if (TextUtils.isEmpty(part)) {
                        continue;
                    }
                    String[] subParts = part.split("-");
                    // One entry without exactly three pieces rejects the whole array, discarding
                    // every other entry in the field.
                    if (subParts.length != 3) {
                        return false;
                    }
                    type = NumberUtils.parseInt(subParts[0], 16);
                    // Only types that CameraMediaEvent maps to a bit position are accepted.
                    if (CameraMediaEvent.getBitPos(type) == -1) {
                        return false;
                    }
                    preTime = NumberUtils.parseInt(subParts[1]);
                    if (preTime < 0) {
                        return false;
                    }
                    postTime = NumberUtils.parseInt(subParts[2]);
                    if (postTime < 0) {
                        return false;
                    }
                    // Pre and post must each be non-negative and sum to 1..60: 0 and 0 fail with
                    // total 0, 5 and 10 pass with 15, 30 and 31 fail with 61.
                    int total = preTime + postTime;
                    if (total < 1 || total > 60) {
                        return false;
                    }
                    map.put(type, new Pair<>(preTime, postTime));
                }
                //把新的参数merge入原来的参数中
                if (!map.isEmpty()) {
                    // The base is the stored list or, when nothing is stored, the generated
                    // default list, so a first partial update still keeps entries for every
                    // default type.
                    String oldValue = getEachEventRecordingTimeStr();
                    String newValue = null;
                    TreeMap<Integer, Pair<Integer, Integer>> oldMap = getEachEventRecordingTimeMap(oldValue);
                    // Input entries replace stored ones of the same type: stored {1:(15,15),
                    // 2:(15,15)} merged with input {2:(5,10)} gives {1:(15,15), 2:(5,10)}, written
                    // out in ascending type order because the map is a TreeMap.
                    oldMap.putAll(map);

                    StringBuilder newValueBuilder = new StringBuilder();
                    for (Map.Entry<Integer, Pair<Integer, Integer>> entry : oldMap.entrySet()) {
                        type = entry.getKey();
                        preTime = entry.getValue().first;
                        postTime = entry.getValue().second;
                        addEventType(newValueBuilder, type, preTime, postTime);
                    }
                    newValue = eventTypeToString(newValueBuilder);
                    // Overwrites the caller's array in place, so whatever reads params after this
                    // check sees the merged list, not the raw input.
                    params[17] = newValue;
                }
            } else {
                // A null or empty field becomes the empty string; a non-empty field holding only
                // separators, such as "||", skips the merge and stays as given.
                params[17] = "";
            }
            return true;
        }

        public static String getRecordModeStr() {
            return TrackAirMMKV.instance().get("AT+GTRECRECORD_MODE", "1");
        }

        public static String getPictureEventMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTRECPICTURE_EVENT_MASK", "0000");
        }

        public static String getVideoEventMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTRECVIDEO_EVENT_MASK", "6308");
        }

        public static String getRecordAudioStr() {
            return TrackAirMMKV.instance().get("AT+GTRECRECORD_AUDIO", "1");
        }

        public static String getVideoQualityOfFrontCameraStr() {
            return TrackAirMMKV.instance().get("AT+GTRECVIDEO_QUALITY_OF_FRONT_CAMERA", "2");
        }

        public static String getVideoQualityOfInteriorCameraStr() {
            return TrackAirMMKV.instance().get("AT+GTRECVIDEO_QUALITY_OF_DRIVER_CAMERA", "2");
        }

        public static String getFrameRateStr() {
            return TrackAirMMKV.instance().get("AT+GTRECFRAME_RATE", "0");
        }

        public static String getCameraFlip() {
            // Returns the raw stored text despite lacking the Str suffix; isCameraFlip parses it
            // as hex.
            return TrackAirMMKV.instance().get("AT+GTRECCAMERA_FLIP", "0");
        }

        public static String getInteriorCameraOnStr() {
            return TrackAirMMKV.instance().get("AT+GTRECDRIVER_CAMERA_ON", "0");
        }

        public static String getRecordingBeepStr() {
            return TrackAirMMKV.instance().get("AT+GTRECRECORDING_BEEP", "0");
        }

        public static String getPictureUploadMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTRECPICTURE_UPLOAD_MASK", "0000");
        }

        public static String getVideoUploadMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTRECVIDEO_UPLOAD_MASK", "6308");
        }

        public static String getForcedEventAudioMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTRECFORCED_EVENT_AUDIO_MASK", "00000000");
        }

        private static String getEventRecordingTimeStr() {
            // Used only to build the default per-event list; this key is not among getParamsKeys.
            return TrackAirMMKV.instance().get("AT+GTRECEVENT_RECORDING_TIME", "30");
        }

        public static String getEachEventRecordingTimeStr() {
            // Read without a default; when the result is empty a list is generated below and
            // returned without being stored.
            String value = TrackAirMMKV.instance().get("AT+GTRECEVENT_RECORDING_DURATION");
            if (TextUtils.isEmpty(value)) {
                // default: split the event recording time evenly into pre and post time for each event type
                int eventRecordingTime = NumberUtils.parseInt(getEventRecordingTimeStr());
                // Integer division: the default 30 gives 15 and 15, while a stored 25 gives 12 and
                // 12, dropping one second.
                int preTime = eventRecordingTime / 2;
                int postTime = preTime;
                StringBuilder builder = new StringBuilder();
                // Twenty event types get the same pair; 209 to 216 are decimal here and
                // addEventType writes them in hex.
                addEventType(builder, 1, preTime, postTime);
                addEventType(builder, 2, preTime, postTime);
                addEventType(builder, 3, preTime, postTime);
                addEventType(builder, 4, preTime, postTime);
                addEventType(builder, 5, preTime, postTime);
                addEventType(builder, 6, preTime, postTime);
                addEventType(builder, 7, preTime, postTime);
                addEventType(builder, 8, preTime, postTime);
                addEventType(builder, 9, preTime, postTime);
                addEventType(builder, 10, preTime, postTime);
                addEventType(builder, 14, preTime, postTime);
                addEventType(builder, 15, preTime, postTime);
                addEventType(builder, 209, preTime, postTime);
                addEventType(builder, 210, preTime, postTime);
                addEventType(builder, 211, preTime, postTime);
                addEventType(builder, 212, preTime, postTime);
                addEventType(builder, 213, preTime, postTime);
                addEventType(builder, 214, preTime, postTime);
                addEventType(builder, 215, preTime, postTime);
                addEventType(builder, 216, preTime, postTime);
                value = eventTypeToString(builder);
            }
            return value;
        }

        private static TreeMap<Integer, Pair<Integer, Integer>> getEachEventRecordingTimeMap(String value) {
            // Lenient counterpart of the checkParams parser: entries without exactly three pieces
            // are dropped silently, types are read as hex, and a later duplicate type replaces an
            // earlier one.
            String[] parts = value.split("\\|");
            TreeMap<Integer, Pair<Integer, Integer>> map = new TreeMap<>();
            for (String part : parts) {
                if (TextUtils.isEmpty(part)) {
                    continue;
                }
                String[] subParts = part.split("-");
                if (subParts.length == 3) {
                    int type = NumberUtils.parseInt(subParts[0], 16);
                    int preTime = NumberUtils.parseInt(subParts[1]);
                    int postTime = NumberUtils.parseInt(subParts[2]);
                    map.put(type, new Pair<>(preTime, postTime));
                }
            }
            return map;
        }

        private static String eventTypeToString(StringBuilder builder) {
            String newValue;
            newValue = builder.toString();
            // Removes the single '|' that addEventType leaves after the last entry; an empty
            // builder yields an empty string.
            if (newValue.endsWith("|")) {
                newValue = newValue.substring(0, newValue.length() - 1);
            }
            return newValue;
        }

        private static void addEventType(StringBuilder builder, int type, int preTime, int postTime) {
            // Writes one entry as the type in hex, '-', pre, '-', post and a trailing '|'.
            builder.append(NumberUtils.toHexString(type, 2));
            builder.append("-");
            builder.append(preTime);
            builder.append("-");
            builder.append(postTime);
            builder.append("|");
        }

        public static Pair<Integer, Integer> getEachEventRecordingTime(int type) {
            // Parses the whole stored list on every call and returns null when the type has no
            // entry.
            return getEachEventRecordingTimeMap(getEachEventRecordingTimeStr()).get(type);
        }

        public static String getRecordingTimeAfterIgnitionOffStr() {
            return TrackAirMMKV.instance().get("AT+GTRECRECORDING_TIME_AFTER_IGNITION_OFF", "3");
        }

        public static boolean isCameraFlip(String cameraId) {
            // Camera ids are decimal; a result below zero returns false before the flip mask is
            // read.
            int id = NumberUtils.parseInt(cameraId, 10, -1);
            if (id < 0) {
                return false;
            }
            // The stored flip value is parsed as hex and bit number id is tested, so each camera
            // id owns one bit of the mask.
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getCameraFlip(), 16), id);
        }

    }
}
