/*
 * Contract for a byte channel: read into a buffer region, write an array, then release.
 */
package com.ralravex.dashcam.device.communication;

import java.io.IOException;

public interface ICommunicator {
    int readData(byte[] buffer, int offset, int count) throws IOException;

    void writeData(byte[] data) throws IOException;

    void release();

}
