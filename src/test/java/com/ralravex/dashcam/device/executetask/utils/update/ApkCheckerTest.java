package com.ralravex.dashcam.device.executetask.utils.update;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ralravex.dashcam.common.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The APK check of an update reads the package of the file it is given each time: the program's own APK,
 * downloaded to the path where an APK of another package was refused before, passes.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachDownloadToThePathIsReadAnew() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        File apk = new File(tmp.getRoot(), "update.apk");
        // another package's APK (the platform's resources, package "android")
        Files.copy(Paths.get("/usr/share/android-framework-res/framework-res.apk"), apk.toPath());
        assertEquals(ApkChecker.CheckResult.ILLEGAL_PACKAGE, new ApkChecker(apk.getPath()).check((byte) 0));

        Files.delete(apk.toPath());
        Files.copy(Paths.get(app.getPackageResourcePath()), apk.toPath());
        assertEquals(ApkChecker.CheckResult.SUCCESS, new ApkChecker(apk.getPath()).check((byte) 0));
    }
}
