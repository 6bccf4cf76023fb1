/*
 * Reports DMS activation, calibration and command state for id "1", with a timestamp after the
 * first two flags, between one leading and four trailing reserved bytes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.DmsStatus;

import java.util.List;

public class Data_149 extends BaseData{
    @Override
    protected void addContent(List<Byte> bytes) {
        BaseBinMessage.addReserved(bytes, 1);
        String id = "1";

        //是否已激活
        boolean activated = DmsStatus.INSTANCE.isActivated(id);
        bytes.add(activated ? (byte)1 : (byte)0);
        BaseBinMessage.addTime(DmsStatus.INSTANCE.getActivationTime(id), bytes);

        //是否已标定
        int calibration = DmsStatus.INSTANCE.getCalibration(id);
        // Only a calibration value of exactly 1 is sent as 1; any other value, such as 2 or -1, is
        // sent as 0.
        bytes.add((calibration == 1) ? (byte) 1 : (byte) 0);
        BaseBinMessage.addTime(DmsStatus.INSTANCE.getCalibrationTime(id), bytes);

        //是否启用命令
        boolean commandEnabled = DmsStatus.INSTANCE.isCommandEnabled(id);
        bytes.add(commandEnabled ? (byte)1 : (byte)0);
        BaseBinMessage.addReserved(bytes, 4);
    }
}
