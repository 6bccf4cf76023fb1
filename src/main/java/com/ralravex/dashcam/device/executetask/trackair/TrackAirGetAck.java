/*
 * Exposes TrackAirMessageFactory's acknowledgement lookup through IGetAck, as one lazily created
 * instance.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.utils.base.IGetAck;

public class TrackAirGetAck implements IGetAck {

    private TrackAirGetAck() {

    }

    public static TrackAirGetAck getInstance() {
        // The holder class is loaded on the first call, so the instance is built once, without
        // locking.
        return SingleHolder.INSTANCE;
    }

    @Override
    public <T extends BaseOutMessage> T getAck(String prefix) {
        // The cast is unchecked, so a caller that asks for the wrong message type gets a
        // ClassCastException where it uses the result.
        return (T) TrackAirMessageFactory.getACK(prefix);
    }

    private static class SingleHolder {
        private static final TrackAirGetAck INSTANCE = new TrackAirGetAck();
    }
}
