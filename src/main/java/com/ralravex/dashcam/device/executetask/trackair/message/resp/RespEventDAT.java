/*
 * Returns the data alone when no report type is set. Otherwise it builds a 21-slot DAT report: the
 * type at slot 0, null at slots 1 and 2, the data at slot 3, GNSS data from slot 4 and cell data
 * from slot 11. Slots the fillers do not write stay null.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RespEventDAT extends BaseRespMessage {
    public String reportType;
    public String data;

    @Override
    public String[] encodeParams() {
        if (reportType == null) {
            // A null data value gives a one-element array holding null.
            return new String[]{data};
        }
        // 0: report type, 1-2: empty, 3: data, GNSS info from 4, cell info from 11
        String[] paramList = new String[21];
        paramList[0] = reportType;
        paramList[1] = null;
        paramList[2] = null;
        paramList[3] = data;
        GNSSInfoManager.fillGNSSInfo(cmd, paramList, 4);
        CellInfoNetworkDataManager.fillCellInfo(cmd, paramList, 11);
        return paramList;
    }

    /**
     * Known report type values; FROM_SERIAL_PORT is "1".
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReportType {
        String FROM_SERIAL_PORT = "1";
    }
}
