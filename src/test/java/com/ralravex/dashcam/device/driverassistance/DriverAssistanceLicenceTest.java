package com.ralravex.dashcam.device.driverassistance;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The driver assistance licence check stays in force: a licence text the server could have sent
 * is refused by the engine for DMS and for ADAS.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverAssistanceLicenceTest {
    @Test
    public void engineRefusesTheLicence() throws Exception {
        File license = new File(RuntimeEnvironment.getApplication().getFilesDir(), "license.dat");
        Files.write(license.toPath(), "not-a-licence".getBytes(StandardCharsets.UTF_8));

        assertFalse(DriverAssistanceManager.INSTANCE.isActivated(license.getAbsolutePath(), "1"));
        assertFalse(DriverAssistanceManager.INSTANCE.isActivated(license.getAbsolutePath(), "2"));
    }
}
