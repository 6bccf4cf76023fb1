/*
 * Encodes a position report tied to a call number, set through setPhoneNumber, into 14 slots: the
 * number, seven GNSS fields, four cell fields, an empty ADC1 slot and mileage.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IRespLBC;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespPositionLBC extends RespPosition implements IRespLBC {

    @Override
    public String[] encodeParams() {
        int index = 0;
        String[] params = new String[14];

        //Call Number,必选
        params[index++] = this.callNumber;

        //128BIT GNSS数据,必选,占7个参数
        GNSSInfoManager.fillGNSSInfo(params, index);
        // GNSS data took slots 1 to 7, so cell data takes 8 to 11, which leaves ADC1 at 12 and
        // mileage at 13.
        index = 8;

        //网络相关,可选,占4个参数
        CellInfoNetworkDataManager.fillCellInfo(params, index);
        index = 12;

        //ADC1
        params[index++] = null;

        //mileage  可选
        params[index++] = mileage;

        return params;
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        this.callNumber = phoneNumber;
    }

    public String callNumber;

}
