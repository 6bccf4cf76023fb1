/*
 * Keeps this device's phone-number whitelist in TrackAirProMMKV as one '|'-separated string and
 * validates commands that change it. checkParams reads an action from newValues[1] (replace, add
 * or remove) and numbers from newValues[2]. It allows at most 20 numbers of at most 20 characters
 * each. For add or remove it rewrites newValues[2] in place into the complete resulting list.
 * encodeParams reports the stored list tagged as a replace, and isInWhiteList reads the same
 * stored string to test an incoming number.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.text.TextUtils;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageWLT;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AT_PWL extends BaseAT {

    /**
     * TrackAirProMMKV keys for the action and the '|'-joined number list; the static getters below
     * read them with an empty-string default.
     */
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_PWL_ACTION";
    private static final String KEY_PHONE_NUMBER_LIST = "KEY_TRACK_AIR_PRO_PWL_PHONE_NUMBER_LIST";

    @Override
    public String[] getParamsKeys() {
        return new String[]{KEY_ACTION, KEY_PHONE_NUMBER_LIST};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{Action.REPLACE, getPhoneNumberListStr()};
    }

    @Override
    public List<Integer> getParamsIndexCanBeEmpty() {
        // Only parameter index 2, the number list, is reported as allowed to be empty; the action
        // at index 1 is not in this list.
        return Collections.singletonList(2);
    }

    @Override
    public boolean checkParams(String[] newValues) {
        boolean checkResult = super.checkParams(newValues);
        // The action must be one character or empty and a decimal in 0..2, which covers the three
        // Action codes.
        checkResult = checkResult && (newValues[1].length() == 1 || newValues[1].isEmpty()) && MatcherUtil.matchesRangeDEC(newValues[1], 0, 2);
        if (!checkResult) {
            return false;
        }
        String action = newValues[1];
        // Trimmed so surrounding spaces neither count toward the 20-character limit nor end up
        // inside the stored list.
        String numbers = newValues[2].trim();
        String[] splitNumbers;
        // Java's split drops trailing empty pieces but keeps leading and inner ones, so "a||b"
        // yields three entries and each counts toward the limit of 20.
        if (numbers.contains("|")) {
            splitNumbers = numbers.split("\\|");
        } else if (TextUtils.isEmpty(numbers)) {
            splitNumbers = new String[0];
        } else {
            splitNumbers = new String[]{numbers};
        }
        for (String phoneNumber : splitNumbers) {
            if (phoneNumber.length() > 20) {
                //不符合规则
                return false;
            }
        }
        // Replace only caps the new list at 20 numbers and leaves newValues[2] as given.
        if (action.equals(Action.REPLACE)) {
            if (splitNumbers.length > 20) {
                return false;
            }
        } else {
            // Add and remove work against the stored list, so newValues[2] ends up holding the
            // full list after the change, not just the delta. Any other action string matches no
            // case and leaves newValues[2] untouched.
            List<String> phoneNumberList = getPhoneNumberList();
            switch (action) {
                case Action.ADD:
                    // The cap applies to the combined list: 18 stored plus 3 new is rejected.
                    if (phoneNumberList.size() + splitNumbers.length > 20) {
                        return false;
                    }
                    String str = getPhoneNumberListStr();
                    // Adding nothing writes the stored list back unchanged.
                    if (splitNumbers.length == 0) {
                        newValues[2] = str;
                    } else {
                        StringBuilder stringBuilder = new StringBuilder(str);
                        // A separator goes in only when neither side already supplies one. For
                        // example, stored "111|222" plus "333" gives "111|222|333", while stored
                        // "" plus "333" gives "|333", which the step below trims to "333".
                        if (!(str.endsWith("|") || numbers.startsWith("|"))) {
                            stringBuilder.append("|");
                        }
                        newValues[2] = stringBuilder.append(numbers).toString();
                        if (newValues[2].startsWith("|")) {
                            newValues[2] = newValues[2].substring(1);
                        }
                    }
                    break;
                case Action.REMOVE:
                    // Remove with no numbers clears the whole list.
                    if (splitNumbers.length == 0) {
                        newValues[2] = "";
                    } else {
                        for (String phoneNumber : splitNumbers) {
                            // List.remove(Object) drops only the first equal entry, so a
                            // duplicated number must be named twice; numbers not in the list are
                            // ignored.
                            phoneNumberList.remove(phoneNumber);
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        int size = phoneNumberList.size();
                        // Rejoins with '|' between entries and none at the end; removing every
                        // entry gives "".
                        for (int i = 0; i < size; i++) {
                            stringBuilder.append(phoneNumberList.get(i));
                            if (i != (size - 1)) {
                                stringBuilder.append("|");
                            }
                        }
                        newValues[2] = stringBuilder.toString();
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Codes as carried in parameter 1. With SOURCE retention the annotation is not kept after
     * compilation; only the string constants are used.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
        String REPLACE = "1";
        String ADD = "0";
        String REMOVE = "2";
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getPhoneNumberListStr() {
        return TrackAirProMMKV.instance().get(KEY_PHONE_NUMBER_LIST, "");
    }

    /**
     * Returns a modifiable ArrayList copy so the remove branch can delete from it, since
     * Arrays.asList alone is fixed-size. An empty stored string yields an empty list rather than
     * one empty entry.
     */
    public static List<String> getPhoneNumberList() {
        String numbers = getPhoneNumberListStr();
        if (TextUtils.isEmpty(numbers)) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(Arrays.asList(numbers.split("\\|")));
        }
    }

    /**
     * Compares the number with each stored entry through MessageWLT.At.checkNumber and stops at
     * the first match; an empty whitelist gives false.
     */
    public static boolean isInWhiteList(String phoneNumber) {
        List<String> phoneNumberList = getPhoneNumberList();
        for (String allowPhoneNumber : phoneNumberList) {
            if (MessageWLT.At.checkNumber(phoneNumber, allowPhoneNumber)) {
                return true;
            }
        }
        return false;
    }
}
