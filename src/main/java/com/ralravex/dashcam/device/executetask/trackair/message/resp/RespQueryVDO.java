/*
 * Encodes a video reply as code status and video source, plus the inherited serial number in a
 * third slot when RTO serial numbers are enabled. Static helpers build each code as an operation
 * digit, the video source and a result digit.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;

public class RespQueryVDO extends BaseRespMessage{
    public String codeStatus;
    public String videoSource;

    @Override
    public String[] encodeParams() {
        boolean showRTOSerialNumber = MessageCFG.At.isShowRTOSerialNumber();
        String[] params = new String[showRTOSerialNumber ? 3 : 2];
        params[0] = codeStatus;
        params[1] = videoSource;
        if (showRTOSerialNumber) {
            params[2] = serialNumber;
        }
        return params;
    }

    /**
     * Operation 1 gives result "0" when confirmed and "1" when not, so source "3" confirmed gives
     * "130".
     */
    public static String getCodeByConfirm(String videoSource, boolean confirm) {
        //result: success, fail
        return "1" + videoSource + (confirm ? "0" : "1");
    }

    public static String getCodeByTryAgainLater(String videoSource) {
        return "1" + videoSource + "2";
    }

    /**
     * Operation 2 is the search result. The upload codes below use operation 3 with result 0 for
     * start, 1 for finish, 2 for final failure and 3 for temporary failure.
     */
    public static String getCodeBySearch(String videoSource, boolean haveVideo) {
        //result: have downloadable video, no video
        return "2" + videoSource + (haveVideo ? "0" : "1");
    }

    public static String getCodeByUploadStart(String videoSource) {
        return "3" + videoSource + "0";
    }

    public static String getCodeByUploadFinish(String videoSource) {
        return "3" + videoSource + "1";
    }

    public static String getCodeByUploadFails(String videoSource, boolean isFinalFails) {
        //result: upload failed finally, upload failed temporarily
        return "3" + videoSource + (isFinalFails ? "2" : "3");
    }
}
