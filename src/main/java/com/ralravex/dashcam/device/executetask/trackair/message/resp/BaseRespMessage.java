/*
 * Builds `+RESP:GT` response messages with protocol type 1. The fixed end parameters begin with
 * the event time only when the concrete message implements IEventTime.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;

public class BaseRespMessage extends BaseOutMessage {
    /**
     * Event time, only sent by messages implementing {@link IEventTime}
     */
    public String eventTime;

    public BaseRespMessage() {
        prefix = "+RESP:GT";
        protocolType = 1;
    }

    @Override
    public String[] getFixedEndParams() {
        String[] d;
        // IEventTime messages get a third slot with the event time at index 0, and the offset
        // given to fillTimeAndCount changes from -1 to 0 to match.
        if (this instanceof IEventTime) {
            d = new String[3];
            d[0] = eventTime;
            fixedEndParams.fillTimeAndCount(this, d, 0);
        } else {
            d = new String[2];
            fixedEndParams.fillTimeAndCount(this, d, -1);
        }
        return d;

    }
}
