/*
 * Checks whether the first len bytes of a buffer form a bad, incomplete or complete frame.
 */
package com.ralravex.dashcam.device.communication.protocol;

public interface IProtocol {
    int CHECK_BAD_PROTOCOL = -1;

    int CHECK_PROTOCOL_UNCOMPLETED = 0;

    int CHECK_PROTOCOL_COMPLETE = 1;

    int checkProtocolComplete(byte[] data, int len);
}
