/*
 * Builds the CAN information reply, whose optional fields are chosen by the mask given through
 * setMask. It writes a mask slot, then version, serial number, car name and car model ID in that
 * fixed order for each flag CIFMask reports set, then one trailing blank.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANOtherData;
import com.ralravex.dashcam.device.executetask.trackair.message.CIFMask;

import java.util.ArrayList;
import java.util.List;

public class RespQueryCIF extends BaseRespMessage {

    private String maskStr;

    @Override
    public String[] encodeParams() {
        List<String> paramList = new ArrayList<>();

        CIFMask cifMask = new CIFMask(maskStr);

        // Reserves index 0 so the mask leads the reply; the slot is replaced at the end with
        // CIFMask's final mask string, after all the field checks have run.
        int maskIndex = paramList.size();
        paramList.add("");
        CANOtherData canData = CANOtherData.getInstance();

        if (cifMask.isReportCANVersionNumber()) {
            String version = canData.getVersion();
            paramList.add(version == null ? "" : version);
        }

        if (cifMask.isReportCANSerialNumber()) {
            String sn = canData.getSn();
            paramList.add(sn == null ? "" : sn);
        }

        if (cifMask.isReportCANCarName()) {
            String carName = canData.getCarName();
            paramList.add(carName == null ? "" : carName);
        }

        if (cifMask.isReportCANCarModelID()) {
            String carModeID = canData.getCarModelID();
            // An empty or null model ID is sent as "0", not blank as the other fields are.
            paramList.add(TextUtils.isEmpty(carModeID) ? "0" : carModeID);
        }

        paramList.add("");
        paramList.set(maskIndex, cifMask.getFinalMaskStr());
        return paramList.toArray(new String[0]);
    }

    public void setMask(String maskStr) {
        this.maskStr = maskStr;
    }

}
