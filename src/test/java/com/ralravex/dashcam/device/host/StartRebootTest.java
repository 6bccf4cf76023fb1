package com.ralravex.dashcam.device.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * A reboot as ./start runs it: with the app's data kept in host.data, the PC manage tool's AT+PROTOCOL=1 on
 * the port the host's MCU plays makes the program save TrackAir Pro in its data and reboot; the host sees
 * the RST, which ends the run (./start then starts the program again on that data).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartRebootTest.KeptDataApplication.class)
public class StartRebootTest {
    private static File data;

    /** The device with its app data in a folder of its own, as ./start gives it. */
    public static class KeptDataApplication extends HostApplication {
        @Override
        public void onCreate() {
            data = RuntimeEnvironment.getTempDirectory().create("host-data").toFile();
            System.setProperty("host.data", data.getPath());
            super.onCreate();
        }
    }

    @Test
    public void protocolChangeRebootsOnKeptData() throws Exception {
        DeviceHost host = new DeviceHost();
        assertTrue("the MCU link is up", host.runUntil(() -> IgnitionManager.getInstance().isIgnitionOn(), 60_000));
        assertEquals(data.getCanonicalFile(), RuntimeEnvironment.getApplication().getDataDir().getCanonicalFile());

        host.deliver("tool AT+PROTOCOL=1");
        assertTrue("the program reboots the device", host.runUntil(host::rebooting, 60_000));
    }
}
