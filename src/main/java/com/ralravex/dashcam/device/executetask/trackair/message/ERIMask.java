/*
 * Checks an ERI report mask that the constructor reads from the FRI configuration. Each instance
 * keeps the value read when it was created.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFRI;

public class ERIMask extends BaseMask {
    public ERIMask() {
        super(MessageFRI.At.getERIMask());
    }

    public boolean isERIReportEnable() {
        // True when position 2 (CAN) or position 8 (BLE) is enabled.
        return isERIReportCANEnable() || isERIReportBleEnable();
    }

    public boolean isERIReportCANEnable() {
        return isEnabled(2);
    }

    public boolean isERIReportBleEnable() {
        return isEnabled(8);
    }
}
