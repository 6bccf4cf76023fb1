/*
 * Gives messages an event-time property stored in BaseRespMessage.eventTime. On any other
 * implementer the setter does nothing and the getter returns null.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.executetask.trackair.message.resp.BaseRespMessage;

public interface IEventTime {

    default void setEventTime(String eventTime) {
        if (this instanceof BaseRespMessage) {
            ((BaseRespMessage) this).eventTime = eventTime;
        }
    }

    default String getEventTime() {
        if (this instanceof BaseRespMessage) {
            return ((BaseRespMessage) this).eventTime;
        }
        return null;
    }
}
