/*
 * Position report variant that only overrides isNeedRequestLocation to return false and takes all
 * of its encoding from RespPosition.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;

public class RespPositionHBM extends RespPosition implements IEventTime {

    @Override
    public boolean isNeedRequestLocation() {
        return  false;
    }

}
