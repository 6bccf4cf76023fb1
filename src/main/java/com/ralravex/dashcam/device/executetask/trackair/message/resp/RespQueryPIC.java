/*
 * Holds one picture query or upload reply as public fields and encodes them in order. The serial
 * number is added only when the CFG settings enable RTO serial numbers. Static helpers build the
 * three-digit code status.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;

public class RespQueryPIC extends BaseRespMessage {
    public String codeStatus;
    public String pictureSource;
    public String totalFrames;
    public String currentFameIndex;
    public String photoDataLength;
    public String photoData;
    public static final int MAX_PHOTO_DATA_LENGTH = 1000;

    @Override
    public String[] encodeParams() {
        boolean showRTOSerialNumber = MessageCFG.At.isShowRTOSerialNumber();
        // Slots 6 to 8 stay null in both sizes; the inherited serialNumber fills slot 9 only in
        // the ten-slot form.
        String[] params = new String[showRTOSerialNumber ? 10 : 9];
        params[0] = codeStatus;
        params[1] = pictureSource;
        params[2] = totalFrames;
        params[3] = currentFameIndex;
        params[4] = photoDataLength;
        params[5] = photoData;
        if (showRTOSerialNumber) {
            params[9] = serialNumber;
        }
        return params;
    }

    //1xy (1: +QUERY, x: picture source, y: 0->picture, 1->error, 2->unknown error)
    public static String getQueryCodeStatus(String picSource, boolean isSuccess) {
        // Example: source "2" with a failed query gives "121".
        return "1" + picSource + (isSuccess ? "0" : "1");
    }

    public static String getQueryCodeStatus112() {
        return "112";
    }


    //2xz
    //(2: +UPLOAD, x: picture source, z: 0->upload successful, 1->failed upload final, 2->failed upload temporarily)
    public static String getUploadCodeStatus(String picSource, boolean isFinished, boolean isFailed) {
        // isFinished takes precedence over isFailed, so a finished upload gives "0" whatever
        // isFailed holds; source "1", unfinished and failed, gives "211".
        return "2" + picSource + (isFinished ? "0" : (isFailed ? "1" : "2"));
    }
}
