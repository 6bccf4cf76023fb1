/*
 * Validates and stores the network-selection settings: a mode from Mode, plus white and black
 * lists of PLMNs separated by '|', each kept in TrackAirProMMKV. checkParams first checks the
 * mode, then runs each list through isMatchesPlmnFailed, which counts entries and passes each one
 * to isCheckPlmnFailed. Finally it requires a non-empty white list in white-list-only mode.
 * Incoming values sit one index after their key, so params[1] holds the mode for keys[0]. The list
 * getters split the stored strings for other code.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AT_TOF extends BaseAT {

    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_TOF_MODE";
    private static final String KEY_PLMN_WHITE_LIST = "KEY_TRACK_AIR_PRO_TOF_PLMN_WHITE_LIST";
    private static final String KEY_PLMN_BLACK_LIST = "KEY_TRACK_AIR_PRO_TOF_PLMN_BLACK_LIST";

    @Override
    public String[] getParamsKeys() {
        String[] keys = {
                KEY_MODE,
                KEY_PLMN_WHITE_LIST,
                KEY_PLMN_BLACK_LIST,
                null,
                null,
        };
        return keys;
    }

    @Override
    public String[] encodeParams() {
        String[] params = {
                getModeStr(),
                getPLMNWhiteListStr(),
                getPLMNBlackListStr(),
                null,
                null,
        };
        return params;
    }

    @Override
    public boolean checkParams(String[] params) {
        String mode = params[1];
        boolean check = true;
        // The mode must be empty or one digit from 0 to 4, matching the five Mode constants.
        check = super.checkParams(params)
                && (mode.length() == 1 || mode.isEmpty())
                && MatcherUtil.matchesRangeDEC(mode, 0, 4);
        if (!check) {
            return false;
        }

        String plmns = params[2];
        if (isMatchesPlmnFailed(plmns)) return false;
        String blackListPlmns = params[3];
        if (isMatchesPlmnFailed(blackListPlmns)) return false;

        // Mode 1 with an empty white list is rejected. The other modes accept empty lists.
        if (Mode.WHITE_LIST_ONLY.equals(mode) && plmns.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true on failure: more than ten entries separated by '|', or any entry that
     * isCheckPlmnFailed rejects. A string without '|' is checked as a single entry, so an empty
     * list passes.
     */
    private boolean isMatchesPlmnFailed(String plmns) {
        if (plmns.contains("|")) {
            String[] plmn = plmns.split("\\|");
            if (plmn.length > 10) {
                return true;
            }
            for (String s : plmn) {
                if (isCheckPlmnFailed(s)) {
                    return true;
                }
            }
        } else {
            if (isCheckPlmnFailed(plmns)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty entry passes. Otherwise the entry needs 5 or 6 characters, three leading digits,
     * and a remainder that is all digits or all 'F'. So '46000' and '460FF' pass, while '4600F'
     * and '46A01' fail.
     */
    private boolean isCheckPlmnFailed(String plmn) {
        if (plmn.isEmpty()) {
            return false;
        }
        if (plmn.length() > 6 || plmn.length() < 5) {
            return true;
        }
        if (!plmn.substring(0, 3).matches("[0-9]+")) {
            return true;
        }
        String sub = plmn.substring(3);
        if (sub.matches("[0-9]+") || sub.matches("[F]+")) {
            return false;
        }
        return true;
    }

    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, Mode.DISABLE);
    }

    public static String getPLMNWhiteListStr() {
        return TrackAirProMMKV.instance().get(KEY_PLMN_WHITE_LIST, "");
    }

    public static String getPLMNBlackListStr() {
        return TrackAirProMMKV.instance().get(KEY_PLMN_BLACK_LIST, "");
    }

    public static List<String> getPLMNWhiteList() {
        String plmnWhiteListStr = getPLMNWhiteListStr();
        if (StringUtils.isEmpty(plmnWhiteListStr)) {
            return new ArrayList<>();
        } else {
            // Arrays.asList returns a fixed-size list backed by the split array, so callers cannot
            // add or remove entries. The empty case instead returns a growable ArrayList.
            return Arrays.asList(plmnWhiteListStr.split("\\|"));
        }
    }

    public static List<String> getPLMNBlackList() {
        String plmnBlackListStr = getPLMNBlackListStr();
        if (StringUtils.isEmpty(plmnBlackListStr)) {
            return new ArrayList<>();
        } else {
            return Arrays.asList(plmnBlackListStr.split("\\|"));
        }
    }

    /**
     * Source-only constants for the five modes. DISABLE is the default returned by getModeStr.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        String DISABLE = "0";
        String WHITE_LIST_ONLY = "1";
        String WHITE_LIST_FIRST = "2";
        String BLACK_LIST_ONLY = "3";
        String BOTH_WHITE_LIST_AND_BLACK_LIST = "4";
    }

}
