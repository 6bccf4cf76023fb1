/*
 * Extends the FRI report with ERI sections. It turns the parent's thirteen fields into strings
 * (nulls become empty) and prepends a mask slot. It appends a trailing field, marks the CAN
 * serial-port link, then optionally appends Bluetooth accessory and CAN data before writing the
 * final mask.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.ble.ERICollection;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.BaseMessageCAN;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.CAN100Communication;
import com.ralravex.dashcam.device.executetask.trackair.message.ERIMask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCAN;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFRI;

import java.util.ArrayList;
import java.util.List;

public class RespPositionERI extends RespPositionFRI {
    @Override
    public String[] encodeParams() {
        String[] params = super.encodeParams();
        List<String> paramList = new ArrayList<>();
        for (String param : params) {
            paramList.add(param != null ? param : "");
        }
        // Slot 0 holds the configured mask only until ERIMask's final mask string replaces it
        // after the optional sections.
        paramList.add(0, MessageFRI.At.getERIMask());
        paramList.add("");
        // After the prepend and append the list has 15 entries, so size - 3 is index 12, the
        // parent's MCU Task 1 output slot. It becomes "5" when CAN is connected by serial port and
        // "0" otherwise.
        paramList.set(paramList.size() - 3, CAN100Communication.INSTANCE.isConnectedBySerialPort() ? "5" : "0");
        // rebuild ERI Report Mask params
        ERIMask eriMask = new ERIMask();

        // ERI Report Mask index=3 Position
        if (eriMask.isERIReportBleEnable()) {
            paramList.addAll(ERICollection.getBluetoothAccessoryData());
        }

        // ERI Report Mask index=4 Position
        if (eriMask.isERIReportCANEnable()) {
            paramList.add(BaseMessageCAN.isNormal() ? "1" : "0");
            RespCAN.addParams(paramList, MessageCAN.getCANReportMaskStr(),
                    MessageCAN.getCANReportExpansionMaskStr(),
                    MessageCAN.getCANElectricReportMaskStr(), true);
        }

        paramList.set(0, eriMask.getFinalMaskStr(8));

        String[] paramArray = new String[paramList.size()];
        return paramList.toArray(paramArray);
    }
}
