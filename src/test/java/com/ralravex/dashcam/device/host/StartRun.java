package com.ralravex.dashcam.device.host;

import com.ralravex.testhost.HostProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric creates RecorderApplication as Android would (this package's
 * robolectric.properties names it and the host's shadows), and the host runs the program,
 * reading events from standard input, until it closes or host.seconds (when above 0) have gone by, or until
 * the program reboots the device: then the JVM exits with {@link DeviceHostMain#REBOOT} and ./start starts
 * the program again on the same data, as the board boots again; or until the program's process is killed (it
 * kills itself): then with {@link DeviceHostMain#RESTART}, and ./start starts it again, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    @Test
    public void run() {
        long seconds = Long.getLong("host.seconds", 0);
        DeviceHost host = new DeviceHost().printLog().readEvents(System.in);
        host.runUntilInputCloses(seconds * 1000);
        if (host.rebooting()) {
            System.out.println("host: the program rebooted the device: the power goes off");
            System.exit(DeviceHostMain.REBOOT);
        }
        if (HostProcess.killed()) {
            System.out.println("host: the program's process was killed: Android starts the program again");
            System.exit(DeviceHostMain.RESTART);
        }
    }
}
