/*
 * Record configuration 22 keeps no stored keys and rejects every params array; its data IDs come
 * from splitting the AT_RTO parameter string on pipes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RTO;

public class RecordCfg_22 extends BaseRecordCfg {

    @Override
    public boolean checkParams(String[] params) {
        return false;
    }

    @Override
    public String[] getParamsKeys() {
        return new String[0];
    }

    @Override
    public String[] getDataIDs() {
        return AT_RTO.getParametersStr().split("\\|");
    }

}
