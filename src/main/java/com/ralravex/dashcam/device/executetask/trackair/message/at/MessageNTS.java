/*
 * Keeps the NTS operator lists: an enable flag plus three allowed and three blocked operator
 * entries, each stored as text in TrackAirMMKV with a default of 0 for the flag and empty for the
 * operators. Keys and values line up by position at slots 0, 3 to 5 and 7 to 9. checkParams runs
 * the base check, then format checks, then a duplicate scan across all six operator slots that
 * falls back to the stored value wherever an incoming one is empty.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.HashSet;

public class MessageNTS extends BaseAtMessage {
    private static final String KEY_ENABLE = "AT+GTNTSENABLE";

    private static final String KEY_ALLOWED_OPER1 = "AT+GTNTSALLOWED_OPER1";
    private static final String KEY_ALLOWED_OPER2 = "AT+GTNTSALLOWED_OPER2";
    private static final String KEY_ALLOWED_OPER3 = "AT+GTNTSALLOWED_OPER3";

    private static final String KEY_BLOCKED_OPER1 = "AT+GTNTSBLOCKED_OPER1";
    private static final String KEY_BLOCKED_OPER2 = "AT+GTNTSBLOCKED_OPER2";
    private static final String KEY_BLOCKED_OPER3 = "AT+GTNTSBLOCKED_OPER3";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_ENABLE,// 0
                null, null,
                KEY_ALLOWED_OPER1,// 3
                KEY_ALLOWED_OPER2,// 4
                KEY_ALLOWED_OPER3,// 5
                null,
                KEY_BLOCKED_OPER1,// 7
                KEY_BLOCKED_OPER2,// 8
                KEY_BLOCKED_OPER3,// 9
                null,
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getEnableStr(),// 0
                null, null,
                getAllowedOper1Str(),// 3
                getAllowedOper2Str(),// 4
                getAllowedOper3Str(),// 5
                null,
                getBlockedOper1Str(),// 7
                getBlockedOper2Str(),// 8
                getBlockedOper3Str(),// 9
                null,
        };
    }

    // Validates the enable flag and operator fields, and rejects any operator that appears more than once
    @Override
    public boolean checkParams(String[] params) {
        if (!super.checkParams(params)) {
            return false;
        }

        // Params sit one index past the key slots: the enable flag at params[1] must be one
        // character or empty and pass the 0 to 1 check, and each operator at params[4] to [6] and
        // [8] to [10] must be at most 10 characters and pass matchesOperator.
        boolean verify_ret = (params[1].length() == 1 || params[1].isEmpty())
                && (params[4].length() <= 10)
                && (params[5].length() <= 10)
                && (params[6].length() <= 10)
                && (params[8].length() <= 10)
                && (params[9].length() <= 10)
                && (params[10].length() <= 10)
                && MatcherUtil.matchesRange0_1(params[1])
                && MatcherUtil.matchesOperator(params[4])
                && MatcherUtil.matchesOperator(params[5])
                && MatcherUtil.matchesOperator(params[6])
                && MatcherUtil.matchesOperator(params[8])
                && MatcherUtil.matchesOperator(params[9])
                && MatcherUtil.matchesOperator(params[10]);
        if (!verify_ret) {
            return false;
        }

        // One set is shared across all six calls, allowed entries first and blocked ones after, so
        // the same operator in an allowed slot and a blocked slot is also rejected; the chain
        // stops at the first repeat.
        HashSet<String> set = new HashSet<>();
        return !isOperatorRepeat(set, params, 4, getAllowedOper1Str())
                && !isOperatorRepeat(set, params, 5, getAllowedOper2Str())
                && !isOperatorRepeat(set, params, 6, getAllowedOper3Str())
                && !isOperatorRepeat(set, params, 8, getBlockedOper1Str())
                && !isOperatorRepeat(set, params, 9, getBlockedOper2Str())
                && !isOperatorRepeat(set, params, 10, getBlockedOper3Str());
    }

    /**
     * Uses the incoming value when it is non-empty, otherwise the stored one, so an unchanged slot
     * still counts. Empty results are skipped, so several blank slots are never duplicates.
     * Example: stored allowed slot 1 holds X, params[4] is empty and params[8] is X; X is added
     * for index 4, then adding X again for index 8 fails and true is returned.
     */
    private static boolean isOperatorRepeat(HashSet<String> set, String[] params, int index, String old) {
        String operator = old;
        if (!TextUtils.isEmpty(params[index])) {
            operator = params[index];
        }
        if (!TextUtils.isEmpty(operator)) {
            return !set.add(operator);
        }
        return false;
    }


    public static String getEnableStr() {
        return TrackAirMMKV.instance().get(KEY_ENABLE, "0");
    }

    public static String getAllowedOper1Str() {
        return TrackAirMMKV.instance().get(KEY_ALLOWED_OPER1, "");
    }

    public static String getAllowedOper2Str() {
        return TrackAirMMKV.instance().get(KEY_ALLOWED_OPER2, "");
    }

    public static String getAllowedOper3Str() {
        return TrackAirMMKV.instance().get(KEY_ALLOWED_OPER3, "");
    }

    public static String getBlockedOper1Str() {
        return TrackAirMMKV.instance().get(KEY_BLOCKED_OPER1, "");
    }

    public static String getBlockedOper2Str() {
        return TrackAirMMKV.instance().get(KEY_BLOCKED_OPER2, "");
    }

    public static String getBlockedOper3Str() {
        return TrackAirMMKV.instance().get(KEY_BLOCKED_OPER3, "");
    }

    @Override
    public boolean isNeedPost() {
        return true;
    }
}
