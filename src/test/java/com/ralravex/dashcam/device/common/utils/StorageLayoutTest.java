/*
 * Checks where FileUtils places each storage folder depending on the TF card's state. Each test
 * adds a removable volume to Robolectric's StorageManager in a chosen state. It then compares the
 * path getters with the card root or the internal external-storage root. setUp reads the internal
 * root before any card exists, so that prefix stays fixed whatever the card does.
 */
package com.ralravex.dashcam.device.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * Runs with a plain Application instead of the one named in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageLayoutTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * The absolute internal root, used as the expected prefix for paths that must stay internal.
     */
    private String internal;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        internal = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Makes a temporary folder named "card" and registers it as a removable volume in the given
     * state. Since a folder name can be made only once per TemporaryFolder, each test may call
     * this once. The returned absolute path is the expected prefix for card paths.
     */
    private String addCard(String state) throws Exception {
        File card = tmp.newFolder("card");
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("public:179,1", card, "SD card",
                Process.myUserHandle(), state).setIsRemovable(true).build());
        return card.getAbsolutePath();
    }

    /** With a mounted TF card the media folders lie on it (TFCardStateManager makes them there); the internal ones stay internal. */
    @Test
    public void mountedCardHoldsTheMediaFolders() throws Exception {
        String card = addCard(Environment.MEDIA_MOUNTED);
        // Both assertions below need the folders this call creates on the card.
        TFCardStateManager.getInstance().createDir(app);

        assertTrue(new File(card, "ralravex/video").isDirectory());
        assertTrue(new File(card, "ralravex/.nomedia").isFile());

        // A null context still resolves to the card root.
        assertEquals(card + "/ralravex/", FileUtils.getRootPath(null));
        assertEquals(card + "/ralravex/video/", FileUtils.getVideoPath(app));
        assertEquals(card + "/ralravex/protected/", FileUtils.getProtectedPath(app));
        assertEquals(card + "/ralravex/pic/", FileUtils.getPicPath(app));
        assertEquals(card + "/ralravex/event/", FileUtils.getEventPath(app));
        assertEquals(card + "/ralravex/track/", FileUtils.getTrackPath(app));
        assertEquals(card + "/ralravex/bin/", FileUtils.getBinPath(app));
        assertEquals(card + "/ralravex/config/", FileUtils.getConfigPath(app));
        assertEquals(card + "/ralravex/log/", FileUtils.getLogPath(app));
        assertEquals(card + "/ralravex/crash/", FileUtils.getCrashPath(app));
        assertEquals(card + "/ralravex/tmp/", FileUtils.getTmpPath(app));
        assertEquals(card + "/ralravex/thumbnail/", FileUtils.getThumbnailPath(app));
        // LOST.DIR sits at the card's own root, not under the ralravex folder.
        assertEquals(card + "/LOST.DIR/", FileUtils.getLostDirPath(app));
        // These two getters take no context and stay internal even with a mounted card.
        assertEquals(internal + "/ralravex/crash/", FileUtils.getInternalCrashPath());
        assertEquals(internal + "/ralravex/video/", FileUtils.getInternalVideoPath());
    }

    /** A card that is not mounted is passed over: the media folders fall back to internal storage. */
    @Test
    public void unmountedCardFallsBackToInternalStorage() throws Exception {
        addCard(Environment.MEDIA_UNMOUNTED);

        // With the only card unmounted, the same getter that gave a card path above now gives the
        // internal root.
        assertEquals(internal + "/ralravex/video/", FileUtils.getVideoPath(app));
        // The picture path is expected to equal the internal-picture getter's result.
        assertEquals(FileUtils.getInternalPicPath(), FileUtils.getPicPath(app));
    }
}
