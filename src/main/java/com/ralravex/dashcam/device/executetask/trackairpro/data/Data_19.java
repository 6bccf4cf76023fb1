/*
 * Supplies the default time field: under RecordCfg_01 it sends the current time minus the value
 * from getCalibrateSpentTime, otherwise the current system time.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_01;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;

import java.util.List;

public class Data_19 extends BaseData {

    @Override
    protected void addDefaultContent(List<Byte> bytes) {
        if (isInRecord(RecordCfg_01.class)) {
            // E.g. a current time of 1,000,000 ms and a stored value of 400,000 passes 600,000 to
            // addTime.
            long duration = System.currentTimeMillis() - SaveStateManager.getInstance().getCalibrateSpentTime();
            bytes.addAll(BaseBinMessage.addTime(duration));
        } else {
            bytes.addAll(BaseBinMessage.addCurrSystemTime());
        }
    }
}
