/*
 * Inherits from RecordCfg_22 but fixes the data IDs at "143" and reports no parameter keys.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

public class RecordCfg_75 extends RecordCfg_22 {

    public static String getDataIDsStr() {
        return "143";
    }

    @Override
    public String[] getParamsKeys() {
        return new String[0];
    }

    @Override
    public String[] getDataIDs() {
        return getDataIDsStr().split("\\|");
    }
}
