/*
 * Handles the PIN command. encodeParams reports the stored mode and PIN, and checkParams accepts a
 * mode of 0 or 1 with a PIN of 4 to 8 digits or empty. decodeParams asks the PIN protocol control
 * to unlock when either of them changed.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import androidx.annotation.NonNull;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.Collections;
import java.util.List;

public class AT_PIN extends BaseAT {
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_PIN_MODE";
    private static final String KEY_PIN = "KEY_TRACK_AIR_PRO_PIN_PIN";

    @NonNull
    @Override
    public String[] getParamsKeys() {
        return new String[]{KEY_MODE, KEY_PIN, null, null};
    }

    @NonNull
    @Override
    public String[] encodeParams() {
        return new String[]{getModeStr(), getPINStr(), null, null};
    }

    @Override
    public List<Integer> getParamsIndexCanBeEmpty() {
        // Index 2 is the PIN position in the checked array, so an empty PIN is allowed there.
        return Collections.singletonList(2);
    }

    @Override
    public void decodeParams() {
        // Indexes 1 and 2 are the mode and the PIN in the checked array.
        if (isParamsChanged(1, 2)) {
            ProtocolControl.get(IProtocolConfig.PIN.class).unlock();
        }
    }

    @Override
    public boolean checkParams(@NonNull String[] params) {
        // The length test and the regex overlap, but the regex also limits the PIN to digits, so
        // "12ab" fails even though its length is 4.
        return super.checkParams(params) &&
                (params[1].length() == 1 || params[1].isEmpty()) &&
                (params[2].length() >= 4 && params[2].length() <= 8 || params[2].isEmpty()) &&
                MatcherUtil.matchesRangeDEC(params[1], 0, 1) &&
                params[2].matches("([0-9]{4,8}|)");
    }

    @NonNull
    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, "0");
    }

    @NonNull
    public static String getPINStr() {
        return TrackAirProMMKV.instance().get(KEY_PIN, "");
    }

    /**
     * Mode "1" means auto unlock; with nothing stored, the default "0" gives false.
     */
    public static boolean isAutoUnlock() {
        return "1".equals(getModeStr());
    }
}
