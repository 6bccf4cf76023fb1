/*
 * Stores and validates the SOS settings: a mode, up to three contact numbers joined by '|', a
 * number mode and a duration. Each value is kept in TrackAirProMMKV under its own key and has a
 * default. getParamsKeys and encodeParams return arrays in the same order, so a key and its stored
 * value share an index. checkParams reads each incoming value one slot later, so params[1] pairs
 * with keys[0]. The public static getters let other code read the stored settings, and
 * getSOSDuration converts the stored duration to milliseconds.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AT_SOS extends BaseAT {

    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_SOS_MODE";
    private static final String KEY_SOS_NUMBER = "KEY_TRACK_AIR_PRO_SOS_SOS_NUMBER";
    private static final String KEY_SOS_NUMBER_MODE = "KEY_TRACK_AIR_PRO_SOS_SOS_NUMBER_MODE";
    private static final String KEY_SOS_DURATION = "KEY_TRACK_AIR_PRO_SOS_SOS_DURATION";

    @Override
    public String[] getParamsKeys() {
        // The two trailing null slots pad the layout to six positions, and encodeParams uses the
        // same six-slot shape.
        String[] keys = {
                KEY_MODE,
                KEY_SOS_NUMBER,
                KEY_SOS_NUMBER_MODE,
                KEY_SOS_DURATION,
                null, null,
        };
        return keys;
    }

    @Override
    public String[] encodeParams() {
        String[] params = {
                getModeStr(),
                getSOSNumberStr(),
                getSOSNumberModeStr(),
                getSOSDurationStr(),
                null, null,
        };
        return params;
    }

    @Override
    public List<Integer> getParamsIndexCanBeEmpty() {
        // Position 2 is the only one reported as allowed to be empty.
        return Collections.singletonList(2);
    }

    @Override
    public boolean checkParams(String[] params) {
        boolean check = true;
        // The mode must be one digit, 0 or 1, and the number mode one digit from 0 to 3. The
        // duration must be at most four characters in the range 5 to 4320, with 0 also passed to
        // the range matcher.
        check = super.checkParams(params)
                && (params[1].length() == 1 || params[1].isEmpty())
                && (params[3].length() == 1 || params[3].isEmpty())
                && (params[4].length() <= 4)
                && MatcherUtil.matchesRangeDEC(params[1], 0, 1)
                && MatcherUtil.matchesRangeDEC(params[3], 0, 3)
                && MatcherUtil.matchesRangeDEC(params[4], 5, 4320, 0);
        if (!check) {
            return false;
        }
        // An empty contacts string passes. With '|' present, at most three entries of up to 20
        // characters each are allowed, so '111|222|333|444' fails on count. Without '|', the whole
        // string is limited to 20 characters.
        String contacts = params[2];
        if (contacts.contains("|")) {
            String[] contactsList = contacts.split("\\|");
            if (contactsList.length > 3) {
                return false;
            }
            for (String contact : contactsList) {
                if (contact.length() > 20) {
                    return false;
                }
            }
        } else {
            if (contacts.length() > 20) {
                return false;
            }
        }
        return true;
    }

    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, "1");
    }

    public static String getSOSNumberStr() {
        return TrackAirProMMKV.instance().get(KEY_SOS_NUMBER, "");
    }

    public static List<String> getSOSNumber() {
        String s = getSOSNumberStr();
        // Splitting an empty stored value yields one empty string, so the list then holds a single
        // blank entry rather than none. The result is a fresh ArrayList that the caller may
        // modify.
        String[] split = s.split("\\|");
        return new ArrayList<>(Arrays.asList(split));
    }

    public static String getSOSNumberModeStr() {
        return TrackAirProMMKV.instance().get(KEY_SOS_NUMBER_MODE, "0");
    }

    public static String getSOSDurationStr() {
        return TrackAirProMMKV.instance().get(KEY_SOS_DURATION, "0");
    }

    public static int getSOSDuration() {
        // Multiplies by 60 000, so a stored '30' gives 1 800 000, and the largest accepted value,
        // 4320, gives 259 200 000, well inside int range. An unset value falls back to the default
        // '0'.
        return NumberUtils.parseInt(getSOSDurationStr()) * 60 * 1000;
    }

    /**
     * Source-only constants naming the four values, 0 to 3, that checkParams accepts for the
     * number mode.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SosNumberMode {
        String NONE = "0";
        String SMS_ONLY = "1";
        String CALL_ONLY = "2";
        String SMS_AND_CALL = "3";
    }

}
