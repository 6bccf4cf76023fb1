/*
 * Holds the UART settings sent with AT+GTURT: working mode, baud rate index, data bits, stop bits
 * and parity. They are stored in TrackAirMMKV under the KEY_ constants, returned in key order by
 * encodeParams and validated by checkParams. getBaudRate turns the stored index into a rate in
 * bits per second. WorkingMode and BaudRate are source-only holders for the string codes used
 * here.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * 终端与外设的UART通信功能。
 */
public class MessageURT extends BaseAtMessage {
    private static final String KEY_WORKING_MODE = "AT+GTURTWORKING_MODE";
    private static final String KEY_BAUD_RATE_INDEX = "AT+GTURTBAUD_RATE_INDEX";
    private static final String KEY_DATA_BITS = "AT+GTURTDATA_BITS";
    private static final String KEY_STOP_BITS = "AT+GTURTSTOP_BITS";
    private static final String KEY_PARITY_BITS =   "AT+GTURTPARITY_BITS";

    @Override
    public String[] getParamsKeys() {
        // Only the first five slots carry stored settings; the four trailing nulls are unbound.
        return new String[]{
                KEY_WORKING_MODE,//serial connectivity work mode index
                KEY_BAUD_RATE_INDEX,//baud rate index
                KEY_DATA_BITS,//data bits
                KEY_STOP_BITS,//stop bits
                KEY_PARITY_BITS,
                null,
                null,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getWorkingModeStr(),
                getBaudRateIndexStr(),
                getDataBitsStr(),
                getStopBitsStr(),
                getParityBitsStr(),
                null,
                null,
                null,
                null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // Lengths are checked first: params[1] and params[2] may have up to two characters, and
        // params[3] to params[5] one character or none. Values then sit one position after their
        // key: the mode must be 0, 1, 9 or 12, the baud index 1-12, data bits 7-8, stop bits 1-2
        // and parity 0-2.
        return super.checkParams(params) &&
                params[1].length() <= 2 &&
                params[2].length() <= 2 &&
                (params[3].length() == 1 || params[3].isEmpty()) &&
                (params[4].length() == 1 || params[4].isEmpty()) &&
                (params[5].length() == 1 || params[5].isEmpty()) &&
                MatcherUtil.matcherArr(Arrays.asList(0,1,9,12),params[1]) &&
                MatcherUtil.matchesRangeDEC(params[2],1,12) &&
                MatcherUtil.matchesRangeDEC(params[3],7,8) &&
                MatcherUtil.matchesRangeDEC(params[4],1,2) &&
                MatcherUtil.matchesRangeDEC(params[5],0,2)
                ;
    }

    public static String getWorkingModeStr() {
        // The default working mode is "0", WorkingMode.DISABLE.
        return TrackAirMMKV.instance().get(KEY_WORKING_MODE, WorkingMode.DISABLE);
    }
    public static String getBaudRateIndexStr() {
        // The default is the string "12" from WorkingMode.CANBUS, which getBaudRate maps to
        // 115200.
        return TrackAirMMKV.instance().get(KEY_BAUD_RATE_INDEX, WorkingMode.CANBUS);
    }

    public static String getDataBitsStr() {
        return TrackAirMMKV.instance().get(KEY_DATA_BITS, "8");
    }
    public static String getStopBitsStr() {
        return TrackAirMMKV.instance().get(KEY_STOP_BITS, "1");
    }
    public static String getParityBitsStr() {
        return TrackAirMMKV.instance().get(KEY_PARITY_BITS, "0");
    }

    public static int getBaudRate() {
        String mode = getBaudRateIndexStr();
        // A missing index is treated as "12".
        if(mode == null) {
            mode = WorkingMode.CANBUS;
        }

        // Indexes 1 to 12 map to the standard rates, and "5" is the same string as BaudRate._9600.
        // "12" and any unlisted string, such as "0" or "13", fall through to 115200.
        switch (mode) {
            case "1":
                return 1200;
            case "2":
                return 2400;
            case "3":
                return 4800;
            case "4":
                return 7200;
            case BaudRate._9600:
                return 9600;
            case "6":
                return 14400;
            case "7":
                return 19200;
            case "8":
                return 28800;
            case "9":
                // Index 9 maps to 33600.
                return 33600;
            case "10":
                return 38400;
            case "11":
                return 57600;
            case "12":
            default:
                return 115200;
        }
    }

    @Override
    public boolean isNeedPost() {
        return true;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface WorkingMode {
        String DISABLE = "0";
        String UART_TRANSFER_DAT = "1";
        String CAMERA = "9";
        String CANBUS = "12";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BaudRate {
        /**
         * Only index 5 has a named constant.
         */
        String _9600 = "5";
    }
}
