/*
 * Holds the stored settings for record type D1 and turns a three-character device status into one
 * of this class's byte event codes. The key, encode and check methods use the shared five-slot
 * layout: record id, two null slots, action, and data ids. getEventCodeByStatus stands on its own
 * and reads no stored state. It returns 0 when the status matches nothing, and 0 is not any
 * EventCode value, so callers can tell a failed lookup from a real code.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RecordCfg_D1 extends BaseRecordCfg {
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_D1_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_D1_DATA_IDS";
    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_D1_RECORD_ID";
    private static final String TAG = "RecordCfg_D1";

    /**
     * Only 16, 17, 49 and 50 are ever produced by getEventCodeByStatus. The other constants are
     * not returned by any method in this class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventCode {
        public static final byte FAILS_UPLOAD = 50;
        public static final byte FINISH_UPLOAD = 49;
        public static final byte PERFORM_REQUEST = 16;
        public static final byte PREPARED_FILE = 32;
        public static final byte PREPARED_FILE_FAILS = 33;
        public static final byte REFUSED_REQUEST = 17;
        public static final byte START_UPLOAD = 48;
        public static final byte TRY_AGAIN_LATER = 18;
    }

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
        // The extra checks run only when the base check passes. Slot 1 must be two characters long
        // or empty. Slot 4 must be one character long or empty and accepted by matchesRangeDEC
        // between 0 and 2.
        return super.checkParams(trackAirProParams) && (trackAirProParams[1].length() == 2 || trackAirProParams[1].isEmpty()) && ((trackAirProParams[4].length() == 1 || trackAirProParams[4].isEmpty()) && MatcherUtil.matchesRangeDEC(trackAirProParams[4], 0, 2));
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID, "D1");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "104");
    }

    @Override // com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg
    public String[] getDataIDs() {
        return getDataIDsStr().split("\\|");
    }

    /**
     * The first character picks the group and the third character picks the outcome. The middle
     * character is never read. For example, "100" gives 16, "1x1" gives 17, "200" gives 49 and
     * "201" gives 50.
     */
    public static byte getEventCodeByStatus(String codeStatus) {
        Byte eventCode = null;
        // A null or empty status, or any length other than 3, leaves eventCode null and goes to
        // the fallback below.
        if (!TextUtils.isEmpty(codeStatus) && codeStatus.length() == 3) {
            if (codeStatus.startsWith("1")) {
                String result = codeStatus.substring(2);
                // A third character other than "0" or "1" leaves eventCode null, so "102" also
                // falls through to the fallback.
                if (!result.equals("0")) {
                    if (result.equals("1")) {
                        eventCode = EventCode.REFUSED_REQUEST;
                    }
                } else {
                    eventCode = EventCode.PERFORM_REQUEST;
                }
            } else if (codeStatus.startsWith("2")) {
                String result = codeStatus.substring(2);
                if (!result.equals("0")) {
                    if (result.equals("1")) {
                        eventCode = EventCode.FAILS_UPLOAD;
                    }
                } else {
                    eventCode = EventCode.FINISH_UPLOAD;
                }
            }
        }
        // All unmatched input ends here. The input is logged and 0 is returned, never null.
        if (eventCode == null) {
            LoggerUtil.e("010D", TAG, "--getEventCodeByStatus-- codeStatus = " + codeStatus + ", can not found EVENT_CODE!!!");
            return (byte) 0;
        }
        return eventCode.byteValue();
    }
}
