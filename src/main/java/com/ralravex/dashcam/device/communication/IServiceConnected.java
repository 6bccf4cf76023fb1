/*
 * No-argument callback that runs after a bound service has been stored and given its listener.
 */
package com.ralravex.dashcam.device.communication;

public interface IServiceConnected {
    void onServiceConnected();
}
