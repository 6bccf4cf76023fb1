/*
 * Checks how UpgradeAndroid treats system packages on a mounted TF card. Each test gets a fresh
 * device: Build.ID "V1.02", the /data folder moved into a temporary folder, and a removable 16 GiB
 * card backed by another temporary folder, which setUp waits on until TFCardStateManager reports
 * it mounted. putPackage writes a small zip into FileUtils.getBinPath, and after UpgradeAndroid
 * runs, HostRecoverySystem.VERIFIED shows which package reached verification. The tests cover a
 * matching package, one for another version or already recorded as installed, and one recorded as
 * in progress before a restart.
 */
package com.ralravex.dashcam.device.executetask.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.utils.update.UpgradeUtils;
import com.ralravex.dashcam.device.host.HostRecoverySystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A system package for this platform version on the TF card is found by UpgradeAndroid and handed
 * to SystemUpdate, which has the platform's RecoverySystem (the host's recovery, which notes each
 * package it verifies) verify it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeAndroidTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        MMKVManager.init(app);
        // Recreated so that settings stored by one test start empty in the next.
        DefMMKV.instance().recreate();
        // VERIFIED is static, so it is cleared here to make its size count only this test's run.
        HostRecoverySystem.VERIFIED.clear();
        // the device's /data, where SystemUpdate copies a verified package
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", tmp.newFolder("data"));
        // platform version V1.02 (Build.ID) with modem area 1 (NA): "V1.02.1"
        ShadowBuild.setId("V1.02");

        // a 16 GiB TF card is put in
        File card = tmp.newFolder("card");
        // Robolectric's StatFs blocks are 4096 bytes: 4 Mi blocks × 4 KiB = 16 GiB in all, with 2
        // Mi blocks = 8 GiB free and available.
        ShadowStatFs.registerStats(card, 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // A removable, mounted volume at the same card folder that StatFs knows, so the storage
        // and size lookups agree.
        StorageVolume volume = new StorageVolumeBuilder("public:179,1", card, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build();
        shadowOf(sm).addStorageVolume(volume);
        // The manager is initialised before the mount broadcast is sent, so it is set up when the
        // intent arrives.
        TFCardStateManager.getInstance().init();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        // The manager also asks the device server (port 2345) for the card; a busy one may take
        // up to its read timeout to answer.
        long end = System.currentTimeMillis() + 70000;
        // Polls every 50 ms for up to 70 s, the wait the device server may need.
        while (!TFCardStateManager.getInstance().isMounted() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Fails here with a clear message instead of a later, harder-to-read failure in the
        // upgrade itself.
        assertTrue("TF card not mounted", TFCardStateManager.getInstance().isMounted());
    }

    private static File putPackage(String name) throws IOException {
        File pkg = new File(FileUtils.getBinPath(null), name);
        // The bin folder on a fresh card may not exist yet.
        pkg.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            // The only entry is the metadata file, enough for the package to be read without being
            // a real image.
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            // The pre-build version V1.02 matches the Build.ID set in setUp.
            zip.write("post-build=ralravex/cv200/V1.03\npre-build=ralravex/cv200/V1.02\n".getBytes());
            zip.closeEntry();
        }
        return pkg;
    }

    @Test
    public void packageOnTfCardIsHandedToSystemUpdate() throws Exception {
        // The V1.02.1 in the name matches the platform version that setUp builds.
        File pkg = putPackage("CV200_package_V1.02.1_V5.zip");

        UpgradeAndroid.getInstance(app).run();

        assertEquals(1, HostRecoverySystem.VERIFIED.size());
        // Both sides are made absolute, so the same file given by a relative or an absolute path
        // still compares equal.
        assertEquals(pkg.getAbsoluteFile(), HostRecoverySystem.VERIFIED.get(0).getAbsoluteFile());
    }

    @Test
    public void packageOfAnotherPlatformOrAlreadyInstalledIsPassedOver() throws Exception {
        // V1.01.1 names another platform version than V1.02.1.
        putPackage("CV200_package_V1.01.1_V4.zip");
        File installed = putPackage("CV200_package_V1.02.1_V5.zip");
        // The matching package's unique info is saved as already installed before the run.
        UpgradeUtils.saveFileMd5(UpgradeUtils.getFileUniqueInfo(installed.getAbsolutePath()), 11);

        UpgradeAndroid.getInstance(app).run();

        assertTrue(HostRecoverySystem.VERIFIED.isEmpty());
    }

    @Test
    public void packageRecordedBeforeTheRestartIsFinishedAndNotInstalledAgain() throws Exception {
        File pkg = putPackage("CV200_package_V1.02.1_V5.zip");
        UpgradeAndroid upgrade = UpgradeAndroid.getInstance(app);
        // Records the package path as if an upgrade had started before a restart.
        upgrade.setUpdateStatus(pkg.getAbsolutePath());

        upgrade.run();

        assertTrue(HostRecoverySystem.VERIFIED.isEmpty());
        // The stored path now reads back as the default, so the post-upgrade record has been
        // cleared.
        assertEquals("", DefMMKV.instance().get("KEY_ANDROID_UPDATE_PACKAGE_PATH", ""));

        // a recorded package that is no longer on the card ends the post-upgrade state too
        upgrade.setUpdateStatus(new File(pkg.getParentFile(), "CV200_package_V1.01.1_V4.zip").getAbsolutePath());
        // This path was never written to the card.
        upgrade.run();

        assertEquals("", DefMMKV.instance().get("KEY_ANDROID_UPDATE_PACKAGE_PATH", ""));
    }
}
