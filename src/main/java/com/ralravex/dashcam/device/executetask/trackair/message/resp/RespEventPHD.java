package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCMS;

public class RespEventPHD extends BaseRespMessage {

    /**
     * Fields default to empty strings, never null, so unset values go out as empty.
     */
    public String cameraId = "0"; //Camera ID, reserved, can be ignored by platform
    public String photoTime = "";
    public String totalFrames = "";
    public String currentFrameIndex = "";
    public String photoDataLength = "";
    public String photoData = "";

    @Override
    public String[] encodeParams() {
        // Masked-out camera ID and photo time still occupy their slots as empty strings, so later
        // positions never shift; the last four event slots are always empty.
        String[] params = new String[11];
        int index = 0;
        //Upload Camera ID
        params[index++] = MessageCMS.isAttributeMaskCameraIDEnable() ? cameraId : "";

        //No photo control option
        params[index++] = "";
        //Photo time
        params[index++] = MessageCMS.isAttributeMaskPhotoTimeEnable() ? photoTime : "";
        //Total photo frames
        params[index++] = totalFrames;
        //Current photo frame index
        params[index++] = currentFrameIndex;
        //Photo data length
        params[index++] = photoDataLength;
        //Photo data content
        params[index++] = photoData;
        params[index++] = ""; //Event ID
        params[index++] = ""; //Event Time
        params[index++] = ""; //Event Source
        params[index++] = ""; //Event Speed
        return params;
    }
}
