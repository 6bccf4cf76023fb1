/*
 * Encodes a fourteen-slot file-upload report: the upload state and file name in slots 0 and 1,
 * GNSS fields for the command from slot 2 and cell info from slot 9, with slot 13 left null.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RespEventFTP extends BaseRespMessage {
    public String uploadState;
    public String fileName;

    @Override
    public String[] encodeParams() {
        String[] params = new String[14];
        int index = 0;
        params[index++] = uploadState;
        params[index++] = fileName;
        GNSSInfoManager.fillGNSSInfo(cmd, params, index);
        index += 7;
        CellInfoNetworkDataManager.fillCellInfo(cmd, params, index);
        return params;
    }

    /**
     * Source-retained, so it does not exist at runtime; its constants "0", "1" and "2" name the
     * upload states.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UploadState {
        String START = "0";
        String FINISH = "1";
        String FAILS = "2";
    }
}
