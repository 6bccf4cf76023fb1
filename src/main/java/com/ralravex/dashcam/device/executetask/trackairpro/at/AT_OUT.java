/*
 * Describes one output-configuration command whose settings exist once for each pair of trigger
 * source and sub-parameter. TRIGGER_SOURCES lists each source with its allowed sub-parameters.
 * getMultipleEncodeParam expands that table into (source, sub-parameter) pairs, and each pair
 * becomes curEncodeParamValue for encodeParams. encodeParams then reads the fields from
 * TrackAirProMMKV under keys built as prefix + source + "$" + sub-parameter. checkParams validates
 * an incoming field array against the same table, and getTriggerSourceByEventType maps event
 * numbers onto the TriggerSource codes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.StringDef;
import androidx.core.util.Pair;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AT_OUT extends BaseAT {
    /**
     * These are key prefixes only: each getter appends the decimal trigger source, a "$" and the
     * sub-parameter, so IGNITION_ON (0x10) with no sub-parameter reads
     * "KEY_TRACK_AIR_PRO_OUT_OUTPUT_ID16$".
     */
    private static final String KEY_OUTPUT_ID = "KEY_TRACK_AIR_PRO_OUT_OUTPUT_ID";
    private static final String KEY_OUTPUT_ENABLE_DEFINITION = "KEY_TRACK_AIR_PRO_OUT_OUTPUT_ENABLE_DEFINITION";
    private static final String KEY_OUTPUT_RELEASE_DEFINITION = "KEY_TRACK_AIR_PRO_OUT_OUTPUT_RELEASE_DEFINITION";
    private static final String KEY_WAVEFORM = "KEY_TRACK_AIR_PRO_OUT_WAVEFORM";
    private static final String KEY_DURATION = "KEY_TRACK_AIR_PRO_OUT_DURATION";
    private static final String KEY_COUNT = "KEY_TRACK_AIR_PRO_OUT_COUNT";
    private static final String KEY_TIME = "KEY_TRACK_AIR_PRO_OUT_TIME";
    private static final String KEY_PARAMETER = "KEY_TRACK_AIR_PRO_OUT_PARAMETER";


    @NonNull
    @Override
    public String[] getParamsKeys() {
        // Eleven positions that line up with the array encodeParams builds; only indexes 2 and 5
        // to 8 carry a key, and the null slots have none.
        return new String[]{null, null, KEY_OUTPUT_ID, null, null, KEY_WAVEFORM, KEY_DURATION, KEY_COUNT, KEY_TIME, null, null};
    }

    @NonNull
    @Override
    public String[] encodeParams() {
        String[] params = new String[getParamsKeys().length];
        // The cast holds only if the caller set curEncodeParamValue to one of the pairs from
        // getMultipleEncodeParam. A null sub-parameter, used for sources without a list, becomes
        // "" so it matches the key the one-argument getters read.
        Pair<Integer, String> pair = (Pair<Integer, String>) curEncodeParamValue;
        int triggerSource = pair.first;
        String parameter = pair.second == null ? "" : pair.second;

        // Source and sub-parameter go out as plain text in decimal, e.g. GEO with "3" gives "4"
        // and "3".
        params[0] = String.valueOf(triggerSource);
        params[1] = parameter;

        params[2] = getOutputIDStr(triggerSource, parameter);
        params[3] = null;
        params[4] = null;
        params[5] = getWaveformStr(triggerSource, parameter);
        params[6] = getDurationStr(triggerSource, parameter);
        params[7] = getCountStr(triggerSource, parameter);
        params[8] = getTimeStr(triggerSource, parameter);
        params[9] = null;
        params[10] = null;
        return params;
    }

    @Override
    public boolean checkParams(@NonNull String[] params) {
        // In the checked array, index 1 holds the trigger source as decimal text and index 2 its
        // sub-parameter. The one-or-two character limit fits every TriggerSource, the widest being
        // REAL_TIME_CONTROL, 0x5A, written "90".
        String parameter = params[1];
        // Field limits: index 3 must be 0 or 1, index 6 in 0..4, index 7 in 1..300 (at most three
        // characters), index 8 in 0..1000 (four) and index 9 in 1..120 (three); indexes 3 to 6 are
        // one character or empty.
        boolean check = super.checkParams(params) && (
                parameter.length() > 0 && parameter.length() <= 2) &&
                (params[3].length() == 1 || params[3].isEmpty()) &&
                (params[4].length() == 1 || params[4].isEmpty()) &&
                (params[5].length() == 1 || params[5].isEmpty()) &&
                (params[6].length() == 1 || params[6].isEmpty()) &&
                params[7].length() <= 3 && params[8].length() <= 4 && params[9].length() <= 3 &&
                MatcherUtil.matcherArr(Arrays.asList(0, 1), params[3]) &&
                MatcherUtil.matchesRangeDEC(params[6], 0, 4) &&
                MatcherUtil.matchesRangeDEC(params[7], 1, 300) &&
                MatcherUtil.matchesRangeDEC(params[8], 0, 1000) &&
                MatcherUtil.matchesRangeDEC(params[9], 1, 120);

        if (!check) {
            return false;
        }

        boolean checkParameter = false;
        List<String> parameters = null;
        // The source text is compared with Integer.toString of each table entry, so "30" finds
        // DIGITAL_INPUT (0x1E), while "1E" finds nothing and the check fails.
        for (Pair<Integer, List<String>> pair : TRIGGER_SOURCES) {
            if (parameter.equals(pair.first.toString())) {
                checkParameter = true;
                parameters = pair.second;
                break;
            }
        }

        if (!checkParameter) {
            return false;
        }

        // Sources listed with a null sub-parameter list, such as SOS or CRASH, accept any index 2
        // value. The others need an exact member, e.g. GEO accepts "1" to "40" and rejects "41".
        if (parameters != null) {
            return parameters.contains(params[2]);
        }

        return true;
    }

    @NonNull
    @Override
    public List<Object> getMultipleEncodeParam() {
        // Builds one entry per stored configuration: 1 for SOS, 40 for GEO, 4 for overspeed, 3 for
        // harsh behavior, 7 for the sources without a list and 1 for digital input, 56 pairs in
        // all. REAL_TIME_CONTROL is skipped, so no stored settings are encoded for it.
        List<Object> params = new ArrayList<>();
        for (Pair<Integer, List<String>> pair : TRIGGER_SOURCES) {
            int triggerSource = pair.first;
            if (triggerSource == TriggerSource.REAL_TIME_CONTROL){
                continue;
            }
            List<String> parameter = pair.second;
            if (parameter != null) {
                for (String p : parameter) {
                    params.add(new Pair<>(triggerSource, p));
                }
            } else {
                params.add(new Pair<>(triggerSource, null));
            }
        }
        return params;
    }

    @Override
    public boolean isCacheInstance() {
        return false;
    }

    @Override
    public boolean isEncodeParamValidForGTC(Object encodeParam) {
        //忽略该项
        Pair<Integer, String> pair = (Pair<Integer, String>) encodeParam;
        // The final TRIGGER_SOURCES entry is REAL_TIME_CONTROL, so pairs with that source are
        // reported invalid. Adding entries after it in the static block would move this exclusion
        // to another source.
        return pair.first != TRIGGER_SOURCES.get(TRIGGER_SOURCES.size() - 1).first;
    }

    @Override
    public Integer getPrimaryKeyIndexForMultiple() {
        // Index 1 here and index 2 in the next method point at the positions checkParams reads as
        // trigger source and sub-parameter.
        return 1;
    }

    @Override
    public Integer getPrimaryKeyIndexForMultiple2() {
        return 2;
    }

    public static String getOutputIDStr(int triggerSource) {
        // The one-argument overloads use an empty sub-parameter, which is the same key
        // encodeParams builds for a source with a null list.
        return getOutputIDStr(triggerSource, "");
    }

    public static String getOutputIDStr(int triggerSource, String parameter) {
        // Unset entries read as "0", which is OutputID.UNBIND.
        return TrackAirProMMKV.instance().get(KEY_OUTPUT_ID + triggerSource + "$" + parameter, "0");
    }

    public static String getOutputEnableDefinitionStr(int triggerSource) {
        return getOutputEnableDefinitionStr(triggerSource, "");
    }

    public static String getOutputEnableDefinitionStr(int triggerSource, String parameter) {
        return TrackAirProMMKV.instance().get(KEY_OUTPUT_ENABLE_DEFINITION + triggerSource + "$" + parameter, "0");
    }

    public static String getOutputReleaseDefinitionStr(int triggerSource) {
        return getOutputReleaseDefinitionStr(triggerSource, "");
    }

    public static String getOutputReleaseDefinitionStr(int triggerSource, String parameter) {
        return TrackAirProMMKV.instance().get(KEY_OUTPUT_RELEASE_DEFINITION + triggerSource + "$" + parameter, "0");
    }

    public static String getWaveformStr(int triggerSource) {
        return getWaveformStr(triggerSource, "");
    }

    public static String getWaveformStr(int triggerSource, String parameter) {
        return TrackAirProMMKV.instance().get(KEY_WAVEFORM + triggerSource + "$" + parameter, "0");
    }

    public static String getDurationStr(int triggerSource) {
        return getDurationStr(triggerSource, "");
    }

    public static String getDurationStr(int triggerSource, String parameter) {
        // Defaults differ by field: duration reads "10", time reads "1" and the other getters read
        // "0".
        return TrackAirProMMKV.instance().get(KEY_DURATION + triggerSource + "$" + parameter, "10");
    }

    public static String getCountStr(int triggerSource) {
        return getCountStr(triggerSource, "");
    }

    public static String getCountStr(int triggerSource, String parameter) {
        return TrackAirProMMKV.instance().get(KEY_COUNT + triggerSource + "$" + parameter, "0");
    }

    public static String getTimeStr(int triggerSource) {
        return getTimeStr(triggerSource, "");
    }

    public static String getTimeStr(int triggerSource, String parameter) {
        return TrackAirProMMKV.instance().get(KEY_TIME + triggerSource + "$" + parameter, "1");
    }

    public static int getTriggerSourceByEventType(int eventType) {
        // Event types 5, 6 and 7 all map to HARSH_BEHAVIOR, so the result can't tell them apart.
        // Unlisted types, including 11 to 13, return -1, which is no TriggerSource and matches no
        // TRIGGER_SOURCES entry.
        return switch (eventType) {
            case 1 -> TriggerSource.IGNITION_ON;
            case 2 -> TriggerSource.IGNITION_OFF;
            case 3 -> TriggerSource.EXTERNAL_POWER_SUPPLY_MONITORING;
            case 4 -> TriggerSource.CRASH;
            case 5, 6, 7 -> TriggerSource.HARSH_BEHAVIOR;
            case 8 -> TriggerSource.OVERSPEED_ALARM;
            case 9 -> TriggerSource.FUNCTION_BUTTON_SINGLE_CLICK;
            case 10 -> TriggerSource.SOS;
            case 14 -> TriggerSource.GEO;
            case 15 -> TriggerSource.PARKING_SAFEGUARD_ALARM;
            case 243 -> TriggerSource.INTERNAL_TEMPERATURE_ALARM;
            case 244 -> TriggerSource.DIGITAL_INPUT;
            default -> -1;
        };
    }

    /**
     * Ordered table of trigger sources and their allowed sub-parameters, where null means none.
     * getMultipleEncodeParam follows this order, and isEncodeParamValidForGTC relies on
     * REAL_TIME_CONTROL being added last; the list is public and mutable, so changes made anywhere
     * alter both.
     */
    public static final List<Pair<Integer, List<String>>> TRIGGER_SOURCES = new ArrayList<>();

    static {
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.SOS, null));
        List<String> parameters = new ArrayList<>();
        // The list is added to the table before it is filled; the table holds the same reference,
        // so the entries the loop adds still appear in it.
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.GEO, parameters));
        // A byte counter is enough here because it stops at 40, giving the strings "1" to "40".
        for (byte i = 1; i <= (byte) 40; i++) {
            parameters.add(String.valueOf(i));
        }

        parameters = new ArrayList<>();
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.OVERSPEED_ALARM, parameters));
        for (int i = 1; i <= 4; i++) {
            parameters.add(String.valueOf(i));
        }

        parameters = new ArrayList<>();
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.HARSH_BEHAVIOR, parameters));
        // The values "0" to "2" are the HarshBehaviorParameter strings.
        for (int i = 0; i <= 2; i++) {
            parameters.add(String.valueOf(i));
        }


        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.CRASH, null));
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.EXTERNAL_POWER_SUPPLY_MONITORING, null));
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.INTERNAL_TEMPERATURE_ALARM, null));
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.IGNITION_ON, null));
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.IGNITION_OFF, null));
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.PARKING_SAFEGUARD_ALARM, null));
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.FUNCTION_BUTTON_SINGLE_CLICK, null));

        parameters = new ArrayList<>();
        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.DIGITAL_INPUT, parameters));
        parameters.add(DigitalInputParameter.DIGITAL_INPUT_ID_1);

        TRIGGER_SOURCES.add(new Pair<>(TriggerSource.REAL_TIME_CONTROL, null));
    }


    /**
     * Trigger source
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TriggerSource.DIGITAL_INPUT,
            TriggerSource.FUNCTION_BUTTON_SINGLE_CLICK,
            TriggerSource.EXTERNAL_POWER_SUPPLY_MONITORING,
            TriggerSource.PARKING_SAFEGUARD_ALARM,
            TriggerSource.IGNITION_ON, TriggerSource.IGNITION_OFF,
            TriggerSource.SOS, TriggerSource.OVERSPEED_ALARM,
            TriggerSource.HARSH_BEHAVIOR, TriggerSource.CRASH,
            TriggerSource.INTERNAL_TEMPERATURE_ALARM,
            TriggerSource.GEO, TriggerSource.REAL_TIME_CONTROL})
    public @interface TriggerSource {
        // Codes are written in hex but compared in checkParams as decimal text, e.g.
        // EXTERNAL_POWER_SUPPLY_MONITORING 0x0A is "10".
        int SOS = 0x01;
        int EXTERNAL_POWER_SUPPLY_MONITORING = 0x0A;
        int GEO = 0x04;
        int OVERSPEED_ALARM = 0x05;
        int HARSH_BEHAVIOR = 0x07;
        int CRASH = 0x08;
        int IGNITION_ON = 0x10;
        int IGNITION_OFF = 0x11;
        int PARKING_SAFEGUARD_ALARM = 0x12;
        int INTERNAL_TEMPERATURE_ALARM = 0x0D;
        int FUNCTION_BUTTON_SINGLE_CLICK = 0x15;
        int DIGITAL_INPUT = 0x1E;
        int REAL_TIME_CONTROL = 0x5A;
    }

    /**
     * Overspeed alarm parameter
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({OverspeedAlarmParameter.OVERSPEED_ALARM_1, OverspeedAlarmParameter.OVERSPEED_ALARM_2, OverspeedAlarmParameter.OVERSPEED_ALARM_3, OverspeedAlarmParameter.OVERSPEED_ALARM_4})
    public @interface OverspeedAlarmParameter {
        // These match the "1" to "4" list built for OVERSPEED_ALARM in the static block.
        String OVERSPEED_ALARM_1 = "1";
        String OVERSPEED_ALARM_2 = "2";
        String OVERSPEED_ALARM_3 = "3";
        String OVERSPEED_ALARM_4 = "4";
    }

    /**
     * Digital input parameter
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({DigitalInputParameter.DIGITAL_INPUT_ID_1})
    public @interface DigitalInputParameter {
        // The only value in the DIGITAL_INPUT list.
        String DIGITAL_INPUT_ID_1 = "1";
    }

    /**
     * Harsh behavior parameter
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({HarshBehaviorParameter.HARSH_ACCELERATION, HarshBehaviorParameter.HARSH_DECELERATION, HarshBehaviorParameter.HARSH_CORNERING})
    public @interface HarshBehaviorParameter {
        String HARSH_ACCELERATION = "0";
        String HARSH_DECELERATION = "1";
        String HARSH_CORNERING = "2";
    }

    /**
     * Values for the output-ID field; "0" is also the default that getOutputIDStr returns.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({OutputID.UNBIND, OutputID.DIGITAL_OUTPUT_1})
    public @interface OutputID {
        String UNBIND = "0";
        String DIGITAL_OUTPUT_1 = "1";
    }
}
