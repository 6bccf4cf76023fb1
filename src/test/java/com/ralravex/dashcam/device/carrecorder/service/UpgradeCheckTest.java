package com.ralravex.dashcam.device.carrecorder.service;

import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.HeldHttpServer;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.host.DeviceHost;
import com.ralravex.dashcam.device.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * CarRecorderService's upgrade check, from the program's start: a check that finds an update
 * download running does nothing, and the next one (here on the ignition) finds an MCU image on
 * the TF card and has the MCU take it; the host's MCU then restarts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class UpgradeCheckTest {
    @Test
    public void checkDuringAnUpdateLeavesTheNextCheckToRun() throws Exception {
        try (HeldHttpServer http = new HeldHttpServer()) {
            DeviceHost host = new DeviceHost();
            assertTrue(host.runUntil(() -> IgnitionManager.getInstance().isIgnitionOn(), 60000));
            // An APK update whose download the server holds; meanwhile the ignition comes on again,
            // and the check pending (at most 30 s) finds the update running.
            host.receiveSms("+15550100", "AT+GTUPD=ralravexDM,0,0,5,0,,,"
                    + http.getUrl() + "/app.apk,,0,0,,,0001$");
            assertTrue(host.runUntil(UpdateManager::isUpdating, 60000));
            host.deliver("ign off");
            host.run(3000);
            host.deliver("ign on");
            host.run(45000);
            http.release();
            assertTrue(host.runUntil(() -> !UpdateManager.isUpdating(), 60000));

            ByteArrayOutputStream image = new ByteArrayOutputStream();
            image.write("CV200_MCU_R00A01V12".getBytes());
            image.write(new byte[5000]);
            File bin = new File(FileUtils.getBinPath(RuntimeEnvironment.getApplication()));
            bin.mkdirs();
            Files.write(new File(bin, "update.enc").toPath(), image.toByteArray());
            host.deliver("ign off");
            host.run(3000);
            host.deliver("ign on");
            assertTrue("the MCU took no image", host.runUntil(host::rebooting, 120000));
        }
    }
}
