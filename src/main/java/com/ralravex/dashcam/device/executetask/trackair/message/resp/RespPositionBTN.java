/*
 * Position report carrying a MAC address. It keeps the parent layout but puts macAddress in slot 0
 * and requests no location, so the inherited default timeout applies.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;

public class RespPositionBTN extends RespPosition implements IEventTime {
    public String macAddress;

    @Override
    public String[] encodeParams() {
        String[] params = super.encodeParams();
        params[0] = macAddress;
        return params;
    }

    @Override
    public boolean isNeedRequestLocation() {
        return false;
    }
}
