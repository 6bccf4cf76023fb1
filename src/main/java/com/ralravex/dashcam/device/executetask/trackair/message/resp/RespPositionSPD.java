/*
 * Position report variant whose only change is that isNeedRequestLocation returns false.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

public class RespPositionSPD extends RespPosition {

    @Override
    public boolean isNeedRequestLocation() {
        return false;
    }

}
