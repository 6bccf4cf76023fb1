/*
 * Keeps per-event settings for a set of numbered detection events. Each setting is stored in
 * TrackAirMMKV under a command prefix followed by the event id, and the class builds outgoing
 * records from them, checks incoming records and reads typed values for other code. encodeParams
 * builds one record for the event id it is given, and getMultipleEncodeParam supplies the full
 * list of ids. checkParams applies the same per-event range helpers that the string getters use.
 * Trigger speed and silent duration therefore fall back to their per-event defaults whenever a
 * stored value fails those checks.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.graphics.Rect;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_DSMEVT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageDSS {

    public static class At extends BaseAtMessage {

        @Override
        public boolean isNeedPost() {
            return true;
        }

        @Override
        public boolean isCacheInstance() {
            return false;
        }

        @Override
        public String[] getParamsKeys() {
            // Each prefix lines up with its position in encodeParams, with no key for the event id
            // at position 0 or the null positions. The getters below read each prefix with the
            // event id appended.
            return new String[] {
                    null,
                    "AT+GTDSSMODE",
                    "AT+GTDSSTRIGGER_SPEED",
                    null,
                    "AT+GTDSSSILENT_DURATION",
                    "AT+GTDSSSENSITIVITY_LEVEL",
                    null,
                    "AT+GTDSSREPORT_ENABLE",
                    "AT+GTDSSRIGHT_HAND_DRIVE",
                    "AT+GTDSSDMS_DISTRACT_SCOPE",
                    null, null
            };
        }

        @Override
        public Integer getPrimaryKeyIndexForMultiple() {
            // Index 1 is also where checkParams finds the event id in an incoming record.
            return 1;
        }

        @Override
        public String[] encodeParams() {
            // curEncodeParamValue must hold an event id string; any other type fails this cast
            // with ClassCastException.
            String eventId = (String) curEncodeParamValue;
            // Values come through the getters, so trigger speed and silent duration are already
            // replaced by their defaults when the stored value is out of range.
            return new String[] {
                    eventId,
                    getModeStr(eventId),
                    getTriggerSpeedStr(eventId),
                    null,
                    getSilentDurationStr(eventId),
                    getSensitivityLevelStr(eventId),
                    null,
                    getReportEnableStr(eventId),
                    getRightHandDriveStr(eventId),
                    getDMSDistractScope(eventId),
                    null, null
            };
        }

        @Override
        public List<Object> getMultipleEncodeParam() {
            // The result lists EVENT_ID_LIST, then EVENT_ID_LIST2, then ADAS_EVENT_ID_LIST, and
            // addAll keeps any id that appears in more than one list.
            List<Object> multipleEncodeParam = new ArrayList<>(AT_DSMEVT.EVENT_ID_LIST);
            multipleEncodeParam.addAll(AT_DSMEVT.EVENT_ID_LIST2);
            multipleEncodeParam.addAll(AT_DSMEVT.ADAS_EVENT_ID_LIST);
            return multipleEncodeParam;
        }

        @Override
        public boolean isNeedEncodeMultipleParamsWhenReset() {
            return false;
        }

        @Override
        public void decodeParams(String[] params) {

        }

        @Override
        public boolean checkParams(String[] params) {
            // Incoming fields sit one index above their encodeParams position: params[1] is the
            // event id, params[2] the mode, params[3] trigger speed, params[5] silent duration,
            // params[6] sensitivity, params[8] report enable, params[9] right-hand drive and
            // params[10] the distraction scope.
            String eventId = params[1];
            // Length limits come first. params[8] and params[9] may be empty or one character
            // long, and each is also tested against the list 0, 1.
            if (!(super.checkParams(params) &&
                    MatcherUtil.matchesRangeDEC(eventId, 1, 8, 20, 21, 22) &&
                    MatcherUtil.matchesRange0_1(params[2]) &&
                    (params[3].length() <= 3) &&
                    params[6].length() <= 1 &&
                    (params[5].length() <= 3) &&
                    (params[8].length() == 1 || params[8].isEmpty()) &&
                    (params[9].length() == 1 || params[9].isEmpty()) &&
                    MatcherUtil.matcherArr(Arrays.asList(0, 1), params[8]) &&
                    MatcherUtil.matcherArr(Arrays.asList(0, 1), params[9])
            )) {
                return false;
            }
            // These are the same static helpers the getters use, so any value accepted here is one
            // the getters keep rather than replace with a default.
            if (!checkTriggerSpeedRange(eventId, params[3])) {
                return false;
            }
            if (!checkSensitivityLevelRange(eventId, params[6])) {
                return false;
            }
            if (!checkSilentDurationRange(eventId, params[5])) {
                return false;
            }

            String DMSDistractScope = params[10];
            // An empty scope passes, which covers every event except "3", because those events
            // store no scope.
            if (TextUtils.isEmpty(DMSDistractScope)) {
                return true;
            }

            // Four angles separated by '|': [-90,0] | [0,90] | [0,90] | [-90,0]
            String[] angles = DMSDistractScope.split("\\|");
            // String.split drops trailing empty pieces, so a value made only of separators, such
            // as "|||", splits to zero pieces and passes. One to three pieces, or five or more,
            // are rejected.
            if (angles.length == 0 || angles.length == 4) {
                if (angles.length == 4) {
                    // Integer.MIN_VALUE is passed as the fallback, and it lies below every allowed
                    // range, so a piece that produces it is rejected. Example: "-30|30|30|-30"
                    // passes all four checks.
                    int angle1 = NumberUtils.parseInt(angles[0], 10, Integer.MIN_VALUE);
                    if (angle1 < -90 || angle1 > 0) {
                        return false;
                    }

                    angle1 = NumberUtils.parseInt(angles[1], 10, Integer.MIN_VALUE);
                    if (angle1 < 0 || angle1 > 90) {
                        return false;
                    }

                    angle1 = NumberUtils.parseInt(angles[2], 10, Integer.MIN_VALUE);
                    if (angle1 < 0 || angle1 > 90) {
                        return false;
                    }

                    angle1 = NumberUtils.parseInt(angles[3], 10, Integer.MIN_VALUE);
                    return angle1 >= -90 && angle1 <= 0;
                }
            } else {
                return false;
            }
            return true;
        }

        @Override
        public String[] getExtraAckParams() {
            return new String[] { params[1] };
        }

        public static boolean checkSensitivityLevelRange(String eventId, String value) {
            // eventId is ignored, so every event shares one sensitivity range.
            return MatcherUtil.matchesRange0_2(value);
        }

        public static boolean checkTriggerSpeedRange(String eventId, String value) {
            // Ids "20" to "22" share the bounds of "3", and "0" gets 0 and 255. An unlisted id
            // such as "9" returns false whatever the value.
            switch (eventId) {
                case "3":
                case "20":
                case "21":
                case "22":
                    return MatcherUtil.matchesRangeDEC(value, 30, 255);
                case "1":
                case "2":
                case "4":
                case "5":
                case "6":
                case "7":
                case "8":
                    return MatcherUtil.matchesRangeDEC(value, 30, 255, 0);
                case "0":
                    return MatcherUtil.matchesRangeDEC(value, 0, 255);
                default:
                    return false;
            }
        }

        public static boolean checkSilentDurationRange(String eventId, String value) {
            // Every listed non-zero id has bounds 120 and 180, while "0" has 0 and 180. Unlisted
            // ids always fail.
            switch (eventId) {
                case "1":
                case "2":
                case "3":
                case "4":
                case "5":
                case "6":
                case "7":
                case "8":
                case "20":
                case "21":
                case "22":
                    return MatcherUtil.matchesRangeDEC(value, 120, 180);
                case "0":
                    return MatcherUtil.matchesRangeDEC(value, 0, 180);
                default:
                    return false;
            }
        }

        public static String getTriggerSpeedDefValue(String eventId) {
            // Ids bounded from 30 above default to "30". Every other id, including unlisted ones,
            // defaults to "0".
            switch (eventId) {
                case "3":
                case "20":
                case "21":
                case "22":
                    return "30";
                default:
                    return "0";
            }
        }

        public static String getSilentDurationDefValue(String eventId) {
            // Only event "0" defaults to "5"; every other id gets "180".
            switch (eventId) {
                case "0":
                    return "5";
                default:
                    return "180";
            }
        }

        public static String getSensitivityLevelDefValue(String eventId) {
            switch (eventId) {
                default:
                    return "1";
            }
        }

        public static String getModeStr(String eventId) {
            // Example key: "AT+GTDSSMODE3". A missing key reads as "0", so an event stays off
            // until "1" is stored for it.
            return TrackAirMMKV.instance().get("AT+GTDSSMODE" + eventId, "0");
        }

        public static String getTriggerSpeedStr(String eventId) {
            // Example: a stored "10" for event "3" fails the 30 to 255 check, and "30" is returned
            // instead, so out-of-range stored values never reach callers.
            String value = TrackAirMMKV.instance().get("AT+GTDSSTRIGGER_SPEED" + eventId, getTriggerSpeedDefValue(eventId));
            if (!checkTriggerSpeedRange(eventId, value)) {
                value = getTriggerSpeedDefValue(eventId);
            }
            return value;
        }

        public static String getSilentDurationStr(String eventId) {
            // Example: a stored "60" for event "2" is outside 120 to 180 and becomes "180".
            String value = TrackAirMMKV.instance().get("AT+GTDSSSILENT_DURATION" + eventId, getSilentDurationDefValue(eventId));
            if (!checkSilentDurationRange(eventId, value)) {
                value = getSilentDurationDefValue(eventId);
            }
            return value;
        }

        public static String getSensitivityLevelStr(String eventId) {
            // Unlike trigger speed and silent duration, the stored sensitivity is returned without
            // a range check.
            return TrackAirMMKV.instance().get("AT+GTDSSSENSITIVITY_LEVEL" + eventId, getSensitivityLevelDefValue(eventId));
        }

        public static String getReportEnableStr(String eventId) {
            return TrackAirMMKV.instance().get("AT+GTDSSREPORT_ENABLE" + eventId, "1");
        }

        public static String getRightHandDriveStr(String eventId) {
            return TrackAirMMKV.instance().get("AT+GTDSSRIGHT_HAND_DRIVE" + eventId,"0");
        }

        public static String getDMSDistractScope(String eventId) {
            // Only event "3" has a stored scope. Every other id yields "", which checkParams
            // accepts and encodeParams places at position 9.
            if ("3".equals(eventId)) {
                return TrackAirMMKV.instance().get("AT+GTDSSDMS_DISTRACT_SCOPE" + eventId, "-30|30|30|-30");
            }
            return "";
        }

        /**
         * Packs the four angles of event "3" into a Rect as left, top, right and bottom; this is
         * only a container for four ints. Any string that does not split into exactly four pieces
         * gives -30, 30, 30, -30, the same values as the stored default.
         */
        public static Rect getDMSDistractScope() {
            String DMSDistractScopeStr = getDMSDistractScope("3");
            String[] angles = DMSDistractScopeStr.split("\\|");
            if (angles.length == 4) {
                return new Rect(NumberUtils.parseInt(angles[0]),
                        NumberUtils.parseInt(angles[1]),
                        NumberUtils.parseInt(angles[2]),
                        NumberUtils.parseInt(angles[3]));
            } else {
                return new Rect(-30, 30, 30, -30);
            }

        }

        public static boolean isReportEnable(String eventId) {
            // Only the exact string "1" counts as enabled, and a missing key reads as "1".
            return "1".equals(getReportEnableStr(eventId));
        }

        public static boolean isRightHandDriveForSeatbelt() {
            // Reads the flag stored for event id "8" only.
            return "1".equals(getRightHandDriveStr("8"));
        }

        public static boolean isEnable() {
            // Scans the three lists in the same order getMultipleEncodeParam joins them and stops
            // at the first event whose mode is "1". It returns false only after every id has been
            // checked.
            for (String eventId : AT_DSMEVT.EVENT_ID_LIST) {
                if ("1".equals(getModeStr(eventId))) {
                    return true;
                }
            }

            for (String eventId : AT_DSMEVT.EVENT_ID_LIST2) {
                if ("1".equals(getModeStr(eventId))) {
                    return true;
                }
            }
            for (String eventId : AT_DSMEVT.ADAS_EVENT_ID_LIST) {
                if ("1".equals(getModeStr(eventId))) {
                    return true;
                }
            }
            return false;
        }

        public static List<String> getEventSelection() {
            // Covers EVENT_ID_LIST and EVENT_ID_LIST2 only. ADAS ids are collected separately by
            // getAdasEventSelection.
            List<String> eventSelection = new ArrayList<>();
            for (String eventId : AT_DSMEVT.EVENT_ID_LIST) {
                if ("1".equals(getModeStr(eventId))) {
                    eventSelection.add(eventId);
                }
            }
            for (String eventId : AT_DSMEVT.EVENT_ID_LIST2) {
                if ("1".equals(getModeStr(eventId))) {
                    eventSelection.add(eventId);
                }
            }
            return eventSelection;
        }

        public static List<String> getAdasEventSelection() {
            List<String> eventSelection = new ArrayList<>();
            for (String eventId : AT_DSMEVT.ADAS_EVENT_ID_LIST) {
                if ("1".equals(getModeStr(eventId))) {
                    eventSelection.add(eventId);
                }
            }
            return eventSelection;
        }

        public static int getTriggerSpeed(String eventId) {
            // Parses the range-corrected string, so a bad stored value yields the default rather
            // than the bad value.
            return NumberUtils.parseInt(getTriggerSpeedStr(eventId));
        }

        public static int getSensitivityLevel(String eventId) {
            // The sensitivity string is not range-corrected, so this parses whatever is stored.
            return NumberUtils.parseInt(getSensitivityLevelStr(eventId));
        }

        public static int getSilentDuration(String eventId) {
            return NumberUtils.parseInt(getSilentDurationStr(eventId));
        }

    }
}
