package com.ralravex.dashcam.device.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric creates RecorderApplication as Android would (this package's
 * robolectric.properties names it and the host's shadows), and the host runs the program,
 * reading events from standard input, until it closes or host.seconds (when above 0) have gone by.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    @Test
    public void run() {
        long seconds = Long.getLong("host.seconds", 0);
        new DeviceHost().printLog().readEvents(System.in).runUntilInputCloses(seconds * 1000);
    }
}
