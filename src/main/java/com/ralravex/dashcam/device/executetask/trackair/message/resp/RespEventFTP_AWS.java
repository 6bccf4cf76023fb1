/*
 * Encodes the same fourteen-slot upload report as RespEventFTP, but the GNSS fields come from
 * history stored for the named file, and a fourth state, suspend, is defined.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSHistoryDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RespEventFTP_AWS extends BaseRespMessage {
    public String fileName;
    public String uploadState;

    @Retention(RetentionPolicy.SOURCE)
    public @interface UploadState {
        String START = "0";
        String FINISH = "1";
        String FAILS = "2";
        String SUSPEND = "3";
    }

    @Override
    public String[] encodeParams() {
        String[] params = new String[14];
        int index = 0;
        params[index++] = uploadState;
        params[index++] = fileName;

        final String[] gnssInfo = GNSSHistoryDataManager.INSTANCE.getGnssInfoByFileName(fileName);
        // The history is copied only when it has exactly seven values; a null or different-length
        // result leaves slots 2 to 8 null, yet index still advances by seven, so cell info always
        // starts at slot 9.
        if (gnssInfo != null && gnssInfo.length == 7) {
            System.arraycopy(gnssInfo, 0, params, index, 7);
        }
        index += 7;
        CellInfoNetworkDataManager.fillCellInfo(cmd, params, index);
        return params;
    }
}
