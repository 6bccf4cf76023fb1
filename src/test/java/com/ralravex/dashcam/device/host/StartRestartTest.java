package com.ralravex.dashcam.device.host;

import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.testhost.HostProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The camera recovery as ./start runs it: the recovery the camera's watchdog asks for when frames stop ends
 * with the program killing its own process; the host sees that process end, which ends the run (./start then
 * starts the program again, as Android does), while the test's JVM goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRestartTest {
    @Test
    public void cameraRecoveryKillsTheProgramsProcess() {
        DeviceHost host = new DeviceHost();
        assertTrue("the MCU link is up", host.runUntil(() -> IgnitionManager.getInstance().isIgnitionOn(), 60_000));

        RebootManager.rebootForCameraRecover(false);
        assertTrue("the program kills its process", host.runUntil(HostProcess::killed, 60_000));
    }
}
