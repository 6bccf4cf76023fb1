/*
 * Models the data-passthrough command keyed by AT+GTDAT, whose free-form data field may itself
 * contain commas. checkParams and getParamsValues both treat the incoming array as three leading
 * entries, then a data run, then five trailing entries, and rejoin the run with commas.
 * checkParams also enforces the 1280-character limit and the hex rule. The command type and hex
 * flag are read from the TrackAirMMKV store for encoding, while the data slot is left null.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import androidx.annotation.StringDef;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

/**
 * Note:
 * Full data length must be <= 1280.
 * When <hex_convert> = 1, <data> must be a hex string with even length.
 */
public class MessageDAT  extends BaseAtMessage {
    private static final String KEY_COMMAND_TYPE = "AT+GTDATCOMMAND_TYPE";
    private static final String KEY_DATA = "AT+GTDATDATA";
    private static final String KEY_HEX_CONVERT = "AT+GTDATHEX_CONVERT";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_COMMAND_TYPE,
                null,
                KEY_DATA,
                null,
                KEY_HEX_CONVERT,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getCommandTypeStr(),
                null,
                null,
                null,
                getHexConvertStr(),
                null,
                null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        String hexConvertFlag = params[params.length - 4];
        // The data run goes from params[3] up to, but not including, params.length - 5, and
        // Math.max keeps the end at 3 for a short array, giving an empty run. With 10 entries,
        // "ab" and "cd" join to "ab,cd": five characters including a comma, so hex mode rejects
        // it. The 1280 limit counts the commas.
        String data = TextUtils.join(",", Arrays.copyOfRange(params, 3, Math.max(3, params.length - 5)));

        return super.checkParams(params)
                && params[1].length() == 1
                && data.length() <= 1280
                && hexConvertFlag.length() == 1
                && MatcherUtil.matchesRange0_3(params[1])
                && MatcherUtil.matchesRange0_1(hexConvertFlag)
                && ((!"1".equals(hexConvertFlag)) || (data.length() % 2 == 0 && data.matches("[a-fA-F0-9]+")))
                ;
    }

    @Override
    public String[] getParamsValues() {
        // Builds a 9-entry array: ret[0..2] copy the first three entries, ret[4..8] copy the last
        // five, and ret[3] holds the rejoined data run. With exactly 8 entries the loop does not
        // run and ret[3] is empty.
        String[] ret = new String[9];
        System.arraycopy(params, 0, ret, 0, 3); //数据前三项
        System.arraycopy(params, params.length - 5, ret, 4, 5); //数据后五项
        int end = params.length - 5;
        StringBuilder value = new StringBuilder();
        for (int i = 3; i < end; i++) {
            value.append(params[i]);
            if (i != end - 1) {
                value.append(",");
            }
        }
        ret[3] = value.toString();
        return ret;
    }

    public static String getCommandTypeStr() {
        return TrackAirMMKV.instance().get(KEY_COMMAND_TYPE, "");
    }

    public static String getDataStr() {
        return TrackAirMMKV.instance().get(KEY_DATA, "");
    }

    public static String getHexConvertStr() {
        return TrackAirMMKV.instance().get(KEY_HEX_CONVERT, "0");
    }

    public static boolean hexConvert() {
        return "1".equals(getHexConvertStr());
    }

    @Override
    public boolean isNeedPost() {
        return true;
    }

    @Override
    public List<Integer> getParamsIndexCanBeEmpty() {
        return Arrays.asList(1, 2, 3, 4, 5, 6, 7);
    }

    @StringDef({
            CommandType.SEND_TO_SERVER_WITH_SHORT_DAT,
            CommandType.SEND_TO_SERIAL_PORT,
            CommandType.SEND_TO_SERVER_WITH_LONG_DAT,
            CommandType.SEND_TO_SERIAL_PORT_WITHOUT_CRLF,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommandType {
        String SEND_TO_SERVER_WITH_SHORT_DAT = "0";
        String SEND_TO_SERIAL_PORT = "1";
        String SEND_TO_SERVER_WITH_LONG_DAT = "2";
        String SEND_TO_SERIAL_PORT_WITHOUT_CRLF = "3";
    }
}
