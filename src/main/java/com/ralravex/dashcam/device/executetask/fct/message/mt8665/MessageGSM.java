package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import com.ralravex.dashcam.device.executetask.entity.CellEntity;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that reports the serving cell: network type, MCC, MNC, LAC and cell id.
 */
public class MessageGSM {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            CellEntity cell = DeviceInformation.getInstance(getContext()).getRegisterCell();
            if (cell == null) {
                sendError();
            } else {
                // Reply example: +GSM:NETWORK_4G,460,0,9763,10186261.
                send(String.format("+GSM:%s,%s,%s,%s,%s", cell.networkType, cell.mcc, cell.mnc, cell.lac, cell.cellID), true);
            }
            return false;
        }
    }
}
