/*
 * Each default send method casts the implementer to BaseTrackAirMessage and delegates to it. An
 * implementer must therefore also extend BaseTrackAirMessage, or each call throws
 * ClassCastException.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;

public interface IRespSend {

    default boolean send() {
        return ((BaseTrackAirMessage) this).send();
    }

    default boolean sendForResult() {
        return ((BaseTrackAirMessage) this).sendForResult();
    }

    default boolean sendForResult(int timeout) {
        return ((BaseTrackAirMessage) this).sendForResult(timeout);
    }
}
