/*
 * Sends a byte protocol over the channel chosen by a TYPE_ constant. The one-argument form uses
 * TYPE_SERIAL_PORT, and Type is a source-only marker annotation.
 */
package com.ralravex.dashcam.device.communication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IProtocolSender {
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
    }

    int TYPE_SERIAL_PORT = 0;

    int TYPE_TRACK_AIR = 1;

    int TYPE_QMS = 2;

    int TYPE_SMS = 3;

    int TYPE_TRACK_AIR_PRO = 4;

    default void sendProtocol(byte[] protocol) {
        sendProtocol(protocol, TYPE_SERIAL_PORT);
    }

    boolean sendProtocol(byte[] protocol, @Type int type);
}
