package com.ralravex.dashcam.device.serialport;

public final class R {
    private R() {}
}
