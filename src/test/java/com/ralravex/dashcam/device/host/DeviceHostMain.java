package com.ralravex.dashcam.device.host;

import com.ralravex.testhost.HostFileSystems;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The start command's main: runs {@link StartRun} and exits with its result (or {@link #REBOOT}, {@link #RESTART}). */
public class DeviceHostMain {
    /** The exit code when the program has rebooted the device: ./start runs it again. */
    public static final int REBOOT = 3;
    /** The exit code when the program's process was killed: ./start starts the program again, as Android does. */
    public static final int RESTART = 4;

    public static void main(String[] args) {
        JUnitCore junit = new JUnitCore();
        junit.addListener(new HostFileSystems());
        Result result = junit.run(StartRun.class);
        result.getFailures().forEach(f -> {
            System.err.println(f.getTestHeader());
            System.err.println(f.getTrace());
        });
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
