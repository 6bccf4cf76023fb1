/*
 * Reads a CAN info mask, positions 0 to 3, through BaseMask.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

public class CIFMask extends BaseMask {
    public CIFMask(String mask) {
        super(mask);
    }

    public boolean isReportCANCarModelID() {
        return isEnabled(3);
    }

    public boolean isReportCANCarName() {
        return isEnabled(2);
    }

    public boolean isReportCANSerialNumber() {
        return isEnabled(1);
    }

    public boolean isReportCANVersionNumber() {
        return isEnabled(0);
    }
}
