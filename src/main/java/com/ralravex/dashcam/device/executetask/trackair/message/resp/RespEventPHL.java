package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCMS;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventPHL extends BaseRespMessage {
    public String cameraId = "0"; //Camera ID, reserved, can be ignored by platform
    public String photoTime = "";

    @Override
    public String[] encodeParams() {
        // Three photo fields, seven GNSS, four cell and five trailing fields: 3 + 7 + 4 + 5 = 19;
        // masked-out fields stay empty so positions hold.
        String[] params = new String[19];
        int index = 0;
        params[index++] = MessageCMS.isAttributeMaskCameraIDEnable() ? cameraId : "";
        params[index++] = ""; //Photo Packets control, 0: Not send packets, 1: Send packets
        params[index++] = MessageCMS.isAttributeMaskPhotoTimeEnable() ? photoTime : "";

        GNSSInfoManager.fillGNSSInfo(params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(params, index);
        index += 4;
        params[index++] = ""; // VIN
        params[index++] = ""; // Request ID：0~2100000000
        params[index++] = ""; // Request source
        params[index++] = ""; // Event ID
        params[index++] = ""; // Total photos in this request
        return params;
    }
}
