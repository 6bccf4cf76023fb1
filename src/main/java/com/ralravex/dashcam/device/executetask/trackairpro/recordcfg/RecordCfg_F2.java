/*
 * Extends RecordCfg_22 with a fixed data id, "102", and an empty key list.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.recordcfg;

public class RecordCfg_F2 extends RecordCfg_22 {
    public static String getDataIDsStr() {
        return "102";
    }

    @Override // com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_22
    public String[] getParamsKeys() {
        return new String[0];
    }

    @Override // com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_22
    public String[] getDataIDs() {
        // Splits the fixed "102" into a one-element array.
        return getDataIDsStr().split("\\|");
    }
}
