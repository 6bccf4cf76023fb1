/*
 * Reads and validates the record-type settings stored in TrackAirProMMKV under keys unique to this
 * class, in the same five-slot layout used by the sibling configs. Slot 0 holds the record id,
 * slot 3 the action and slot 4 the data ids. Slots 1 and 2 carry no key and no value.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class RecordCfg_D0 extends BaseRecordCfg {
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_D0_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_D0_DATA_IDS";
    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_D0_RECORD_ID";

    @Override // com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg
    public String[] getParamsKeys() {
        return new String[]{KEY_RECORD_ID, null, null, KEY_ACTION, KEY_DATA_IDS};
    }

    @Override // com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg
    public String[] encodeParams() {
        return new String[]{getRecordIDStr(), null, null, getActionStr(), getDataIDsStr()};
    }

    @Override // com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg
    public boolean checkParams(String[] trackAirProParams) {
        // Slot 1 must be two characters or empty. Slot 4 must be one character or empty and pass
        // matchesRangeDEC(0, 2). Both checks run only after super.checkParams returns true.
        return super.checkParams(trackAirProParams) && (trackAirProParams[1].length() == 2 || trackAirProParams[1].isEmpty()) && ((trackAirProParams[4].length() == 1 || trackAirProParams[4].isEmpty()) && MatcherUtil.matchesRangeDEC(trackAirProParams[4], 0, 2));
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID, "D0");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "104");
    }

    @Override // com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg
    public String[] getDataIDs() {
        // Splits on a literal pipe, so a stored "104|120" gives ["104", "120"] and the fallback
        // "104" gives one entry.
        return getDataIDsStr().split("\\|");
    }
}
