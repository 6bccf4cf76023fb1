/*
 * Callback for received byte data; its onAbandon method is optional and does nothing by default.
 */
package com.ralravex.dashcam.device.communication;

public interface IProtocolDistributeListener {

    void onDistribution(byte[] data);

    default void onAbandon(byte[] data) {
    }
}
