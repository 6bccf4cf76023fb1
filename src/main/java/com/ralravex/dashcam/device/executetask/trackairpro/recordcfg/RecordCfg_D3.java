/*
 * Holds the stored settings for record type D3 and maps a device status string to a byte event
 * code. The first character of the status picks open or close, and the last character picks the
 * outcome through OPEN_EVENT_CODE_MAP or CLOSE_EVENT_CODE_MAP. For an open status, the TF card
 * mount state can override the map result. The five-slot key and value arrays follow the same
 * layout as the sibling configs.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class RecordCfg_D3 extends BaseRecordCfg {
    private static final String KEY_ACTION = "KEY_TRACK_AIR_PRO_RECORD_CFG_D3_ACTION";
    private static final String KEY_DATA_IDS = "KEY_TRACK_AIR_PRO_RECORD_CFG_D3_DATA_IDS";
    private static final String KEY_RECORD_ID = "KEY_TRACK_AIR_PRO_RECORD_CFG_D3_RECORD_ID";
    private static final String TAG = "RecordCfg_D3";
    /**
     * Both maps are created by their initializers before the static block below fills them,
     * because static initializers run in text order. They are only read after that.
     */
    private static HashMap<String, Byte> OPEN_EVENT_CODE_MAP = new HashMap<>();
    private static HashMap<String, Byte> CLOSE_EVENT_CODE_MAP = new HashMap<>();

    /**
     * These are the last-character values of a close status ("2…"), and each key in
     * CLOSE_EVENT_CODE_MAP is one of these.
     */
    public interface CloseCodePostfix {
        public static final String POSTFIX_0_CLOSE_PUSH_SUCCESS = "0";
        public static final String POSTFIX_1_CLOSE_PUSH_FAILS = "1";
        public static final String POSTFIX_2_UNKNOWN_ERROR = "2";
        public static final String POSTFIX_3_FILE_NOT_EXIST = "3";
        public static final String POSTFIX_4_WAIT_A_LATER = "4";
    }

    /**
     * These are the last-character values of an open status ("1…"), "0" through "8", and each one
     * is a key of OPEN_EVENT_CODE_MAP.
     */
    public interface OpenCodePostfix {
        public static final String POSTFIX_0_OPEN_PUSH_SUCCESS = "0";
        public static final String POSTFIX_1_STREAM_ALREADY_OPEN = "1";
        public static final String POSTFIX_2_ERROR_URL = "2";
        public static final String POSTFIX_3_UNKNOWN_ERROR = "3";
        public static final String POSTFIX_4_FILE_NOT_EXIST = "4";
        public static final String POSTFIX_5_GENERATING_FILE = "5";
        public static final String POSTFIX_6_GENERATED_FILE_FAILS = "6";
        public static final String POSTFIX_7_WAIT_A_LATER = "7";
        public static final String POSTFIX_8_IGNITION_OFF_REJECT = "8";
    }

    /**
     * The open outcomes use values 16–21 and 32–35, and the close outcomes use 48–52.
     * FILE_GENERATION_SUCCESSFULLY (33) is not placed in either map.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventCode {
        public static final byte CLOSE_FILE_DOES_NOT_EXIST = 50;
        public static final byte CLOSE_STREAMING_FAILED = 49;
        public static final byte CLOSE_STREAMING_SUCCESSFULLY = 48;
        public static final byte CLOSE_SYSTEM_IS_BUSY = 52;
        public static final byte CLOSE_UNKNOWN_ABNORMAL = 51;
        public static final byte FILE_DOES_NOT_EXIST = 35;
        public static final byte FILE_GENERATING = 32;
        public static final byte FILE_GENERATION_FAILED = 34;
        public static final byte FILE_GENERATION_SUCCESSFULLY = 33;
        public static final byte PUSHING_STREAMING_SUCCESSFULLY = 16;
        public static final byte REQUEST_WAS_DENIED = 21;
        public static final byte STREAMING_IN_PROCESS = 17;
        public static final byte SYSTEM_IS_BUSY = 20;
        public static final byte UNKNOWN_ABNORMAL = 19;
        public static final byte URL_CAN_NOT_REACHABLE = 18;
    }

    static {
        // There are nine open entries and five close entries. For example, open postfix "7" maps
        // to 20 and close postfix "4" maps to 52. Any other character finds no entry.
        OPEN_EVENT_CODE_MAP.put(OpenCodePostfix.POSTFIX_0_OPEN_PUSH_SUCCESS, EventCode.PUSHING_STREAMING_SUCCESSFULLY);
        OPEN_EVENT_CODE_MAP.put(OpenCodePostfix.POSTFIX_1_STREAM_ALREADY_OPEN, EventCode.STREAMING_IN_PROCESS);
        OPEN_EVENT_CODE_MAP.put(OpenCodePostfix.POSTFIX_2_ERROR_URL, EventCode.URL_CAN_NOT_REACHABLE);
        OPEN_EVENT_CODE_MAP.put(OpenCodePostfix.POSTFIX_3_UNKNOWN_ERROR, EventCode.UNKNOWN_ABNORMAL);
        OPEN_EVENT_CODE_MAP.put(OpenCodePostfix.POSTFIX_4_FILE_NOT_EXIST, EventCode.FILE_DOES_NOT_EXIST);
        OPEN_EVENT_CODE_MAP.put(OpenCodePostfix.POSTFIX_5_GENERATING_FILE, EventCode.FILE_GENERATING);
        OPEN_EVENT_CODE_MAP.put(OpenCodePostfix.POSTFIX_6_GENERATED_FILE_FAILS, EventCode.FILE_GENERATION_FAILED);
        OPEN_EVENT_CODE_MAP.put(OpenCodePostfix.POSTFIX_7_WAIT_A_LATER, EventCode.SYSTEM_IS_BUSY);
        OPEN_EVENT_CODE_MAP.put(OpenCodePostfix.POSTFIX_8_IGNITION_OFF_REJECT, EventCode.REQUEST_WAS_DENIED);
        CLOSE_EVENT_CODE_MAP.put(CloseCodePostfix.POSTFIX_0_CLOSE_PUSH_SUCCESS, EventCode.CLOSE_STREAMING_SUCCESSFULLY);
        CLOSE_EVENT_CODE_MAP.put(CloseCodePostfix.POSTFIX_1_CLOSE_PUSH_FAILS, EventCode.CLOSE_STREAMING_FAILED);
        CLOSE_EVENT_CODE_MAP.put(CloseCodePostfix.POSTFIX_2_UNKNOWN_ERROR, EventCode.CLOSE_UNKNOWN_ABNORMAL);
        CLOSE_EVENT_CODE_MAP.put(CloseCodePostfix.POSTFIX_3_FILE_NOT_EXIST, EventCode.CLOSE_FILE_DOES_NOT_EXIST);
        CLOSE_EVENT_CODE_MAP.put(CloseCodePostfix.POSTFIX_4_WAIT_A_LATER, EventCode.CLOSE_SYSTEM_IS_BUSY);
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
        // Validation beyond the base class requires slot 1 to be two characters or empty. Slot 4
        // must be one character or empty, and matchesRangeDEC must accept it within 0 to 2.
        return super.checkParams(trackAirProParams) && (trackAirProParams[1].length() == 2 || trackAirProParams[1].isEmpty()) && ((trackAirProParams[4].length() == 1 || trackAirProParams[4].isEmpty()) && MatcherUtil.matchesRangeDEC(trackAirProParams[4], 0, 2));
    }

    public static String getRecordIDStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_ID, "D3");
    }

    public static String getActionStr() {
        return TrackAirProMMKV.instance().get(KEY_ACTION, "");
    }

    public static String getDataIDsStr() {
        // The default holds two ids, so getDataIDs returns ["104", "160"] until another value is
        // stored.
        return TrackAirProMMKV.instance().get(KEY_DATA_IDS, "104|160");
    }

    @Override // com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg
    public String[] getDataIDs() {
        return getDataIDsStr().split("\\|");
    }

    /**
     * Unlike the D1 version, the length is not checked. Only the first and last characters matter,
     * so "1" alone is read as open with postfix "1".
     */
    public static byte getEventCodeByStatus(String codeStatus) {
        Byte eventCode = null;
        if (!TextUtils.isEmpty(codeStatus)) {
            if (codeStatus.startsWith("1")) {
                String lastCode = codeStatus.substring(codeStatus.length() - 1);
                Byte openEventCode = OPEN_EVENT_CODE_MAP.get(lastCode);
                // A nonzero open postfix gives 21 whenever isMounted() is false, even if the
                // postfix has no map entry. So "19" gives 21 with no card and 0 with a card
                // mounted. A "0" postfix gives 16 whatever the card state.
                if (!"0".equals(lastCode) && !TFCardStateManager.getInstance().isMounted()) {
                    eventCode = EventCode.REQUEST_WAS_DENIED;
                } else {
                    eventCode = openEventCode;
                }
            } else if (codeStatus.startsWith("2")) {
                String lastCode = codeStatus.substring(codeStatus.length() - 1);
                // A close status ignores the card state. "20" gives 48, and any postfix past "4"
                // finds nothing and gives 0.
                eventCode = CLOSE_EVENT_CODE_MAP.get(lastCode);
            }
        }
        // A null or empty status, any other first character, or an unmapped postfix ends here. The
        // input is logged and 0 is returned, which is not any EventCode value.
        if (eventCode == null) {
            LoggerUtil.e("010D", TAG, "--getEventCodeByStatus-- codeStatus = " + codeStatus + ", can not found EVENT_CODE!!!");
            return (byte) 0;
        }
        return eventCode.byteValue();
    }
}
