/*
 * Stores a DSM mode flag and an event-selection string in TrackAirProMMKV and exposes them at
 * slots 1 and 3 of a ten-position parameter array. checkParams checks incoming arrays at indices 2
 * and 4. The event IDs are checked against AT_DSMEVT.EVENT_ID_LIST.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.text.TextUtils;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.CommandVersion;

import java.util.Arrays;

@CommandVersion(version = 7)
public class AT_DSM extends BaseAT {

    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_DSM_MODE";
    private static final String KEY_EVENT_SELECTION = "KEY_TRACK_AIR_PRO_DSM_EVENT_SELECTION";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_MODE,
                null,
                KEY_EVENT_SELECTION,
                null,
                null,
                null,
                null,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                getModeStr(),
                null,
                getEventSelectionStr(),
                null,
                null,
                null,
                null,
                null,
                null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // The mode at params[2] must be a single 0 or 1, or empty, before the event list is looked
        // at.
        boolean baseCheck = super.checkParams(params)
                && (params[2].length() == 1 || params[2].isEmpty())
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[2]);

        if (!baseCheck) return false;
        String eventSelection = params[4];
        // An empty selection or "0" selects no events and passes with no further checks.
        if (TextUtils.isEmpty(eventSelection) || "0".equals(eventSelection)) {
            return true;
        }

        // Each |-separated ID must be in EVENT_ID_LIST, so "1|3|5" passes and "1|6" fails. "1||3"
        // fails on its empty piece, but a trailing "1|" passes because split drops trailing empty
        // strings.
        for (String eventId : eventSelection.split("\\|")) {
            if (!AT_DSMEVT.EVENT_ID_LIST.contains(eventId)) {
                return false;
            }
        }
        return true;
    }

    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, "0");
    }

    public static String getEventSelectionStr() {
        return TrackAirProMMKV.instance().get(KEY_EVENT_SELECTION, "0");
    }
}
