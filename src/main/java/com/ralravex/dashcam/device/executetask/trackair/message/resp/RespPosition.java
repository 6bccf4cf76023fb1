/*
 * Base position report. encodeParams lays out a 16-slot array from the inherited number and
 * mileage, a cached report id/type, and GNSS and cell data. send goes through
 * RealTimePositioningManager. Subclasses override encodeParams or isNeedRequestLocation; the
 * latter also selects the send-for-result timeout.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IReportType;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RealTimePositioningManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.TrackAirUtil;

public class RespPosition extends BaseRespPRR implements IReportType {
    private final static String TAG = "RespPosition";
    private byte reportType;

    protected String reportIdAndType;

    @Override
    public void setReportType(byte reportType) {
        this.reportType = reportType;
    }

    @Override
    public byte getReportType() {
        return reportType;
    }

    @Override
    public String[] encodeParams() {
        String[] params = new String[16];
        params[0] = null;

        // The report id/type is computed once and reused by every later encode;
        // generateReportIdAndType recomputes it on demand.
        if (reportIdAndType == null) {
            reportIdAndType = TrackAirUtil.getReportIdAndType(this);
        }

        params[1] = reportIdAndType;

        params[2] = number;

        // GNSS fields are written from index 3 and cell fields from index 10, ahead of the fixed
        // engine-status and mileage slots.
        GNSSInfoManager.fillGNSSInfo(cmd, params, 3);

        CellInfoNetworkDataManager.fillCellInfo(cmd, params, 10);

        // Engine Status
        params[14] = null;

        // mileage
        params[15] = mileage;

        return params;
    }

    public void generateReportIdAndType() {
        reportIdAndType = TrackAirUtil.getReportIdAndType(this);
    }

    @Override
    public boolean send() {
        return RealTimePositioningManager.getInstance().asyncSendForResult(this);
    }

    @Override
    public int getDefSendForResultTimeout() {
        // Reports that request a location use a timeout of 151000 in place of the inherited
        // default.
        if (isNeedRequestLocation()) {
            return 151000;
        } else {
            return super.getDefSendForResultTimeout();
        }
    }

    public boolean isNeedRequestLocation() {
        return true;
    }
}
