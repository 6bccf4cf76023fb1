package com.ralravex.dashcam.device.host;

import com.ralravex.dashcam.device.RecorderApplication;

/**
 * RecorderApplication as the host creates it: the device's hardware (TF card, mobile network) is in place
 * before the program's onCreate runs, as on the device.
 */
public class HostApplication extends RecorderApplication {
    @Override
    public void onCreate() {
        DeviceHost.prepareDevice(this);
        super.onCreate();
    }
}
