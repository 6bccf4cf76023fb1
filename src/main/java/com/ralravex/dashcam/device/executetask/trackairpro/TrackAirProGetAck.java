/*
 * Provides Pro-protocol ACK messages by delegating to TrackAirProFactory.getACK, so each call
 * returns a new ACK for the given command.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.utils.base.IGetAck;

public class TrackAirProGetAck implements IGetAck {
    private TrackAirProGetAck() {
    }

    public static TrackAirProGetAck getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Override
    public <T extends BaseOutMessage> T getAck(String cmd) {
        return (T) TrackAirProFactory.getACK(cmd);
    }

    /**
     * Holder idiom: the instance is created when getInstance first runs, and the JVM's class
     * initialisation prevents duplicates.
     */
    private static class SingleHolder {
        private static final TrackAirProGetAck INSTANCE = new TrackAirProGetAck();
    }
}
