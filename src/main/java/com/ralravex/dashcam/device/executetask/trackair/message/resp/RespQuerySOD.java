package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;

public class RespQuerySOD extends BaseRespMessage{
    public String codeStatus;
    public String videoSource;

    @Override
    public String[] encodeParams() {
        boolean showRTOSerialNumber = MessageCFG.At.isShowRTOSerialNumber();
        // The serial number is added as a third field only when RTO serial numbers are shown.
        String[] params = new String[showRTOSerialNumber ? 3 : 2];
        params[0] = codeStatus;
        params[1] = videoSource;
        if (showRTOSerialNumber) {
            params[2] = serialNumber;
        }
        return params;
    }

    /**
     * The last digit of an open code, appended by getCodeStatus when open is true.
     */
    public interface OpenCodePostfix {
        /**
         * RTP push successful
         */
        String POSTFIX_0_OPEN_PUSH_SUCCESS = "0";
        /**
         * + SOD (1: 3: 1) stream already open
         */
        String POSTFIX_1_STREAM_ALREADY_OPEN = "1";
        /**
         * + SOD (1: 3: 2) url error
         */
        String POSTFIX_2_ERROR_URL = "2";
        /**
         * + SOD (1: 3: 3) RTP push failed
         */
        String POSTFIX_3_PUSH_FAILS = "3";
        /**
         *  reaches the upper limit
         */
        String POSTFIX_4_PUSH_UPPER_LIMIT = "4";
        /**
         * + SOD (1: 3: 5) unknown error
         */
        String POSTFIX_5_UNKNOWN_ERROR = "5";
    }


    /**
     * The last digit of a close code, appended by getCodeStatus when open is false.
     */
    public interface CloseCodePostfix {

        /**
         * + SOD (2: 3: 0) Closes the push flow success
         */
        String POSTFIX_0_CLOSE_PUSH_SUCCESS = "0";
        /**
         * + SOD (2: 3: 1) url error
         */
        String POSTFIX_1_ERROR_URL = "1";
        /**
         * + SOD (2: 3: 2) Closes the push flow failed
         */
        String POSTFIX_2_CLOSE_PUSH_FAILS = "2";
        /**
         * + SOD (2: 3: 3) unknown error
         */
        String POSTFIX_3_UNKNOWN_ERROR = "3";
    }

    /**
     * "1" for open or "2" for close, then the video source, then the postfix. For example, opening
     * source "3" when the stream is already open gives "131".
     */
    public static String getCodeStatus(boolean open, String videoSource, String postfix) {
        return (open ? "1" : "2") + videoSource + postfix;
    }
}
