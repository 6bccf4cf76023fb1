/*
 * Builds a 13-slot CRA crash event. Slot 0 holds the crash counter passed through
 * strWithPrefixZero with 2, GNSS data starts at slot 1, cell data at slot 8, and slot 12 holds the
 * crash type.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventCRA extends BaseRespPRR implements IEventTime {
    public String crashCounter;
    public String crashType;

    @Override
    public String[] encodeParams() {
        String[] paramList = new String[13];
        paramList[0] = NumberUtils.strWithPrefixZero(crashCounter, 2);

        GNSSInfoManager.fillGNSSInfo(paramList, 1);

        CellInfoNetworkDataManager.fillCellInfo(paramList, 8);
        paramList[12] = crashType;
        return paramList;
    }
}
