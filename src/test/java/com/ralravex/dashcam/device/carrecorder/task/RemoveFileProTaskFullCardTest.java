/*
 * Sets up an 8 GiB card holding 7.25 GiB of files outside the program's folders plus one 0.25 GiB
 * recording, leaving 0.5 GiB free. It then starts the card-state manager and the removal task, and
 * checks that the pass deletes the recording and the expired event file but leaves the other file
 * in place.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import static com.ralravex.dashcam.device.carrecorder.task.HostCard.GIB;
import static com.ralravex.dashcam.device.carrecorder.task.HostCard.expired;
import static com.ralravex.dashcam.device.carrecorder.task.HostCard.file;
import static com.ralravex.dashcam.device.carrecorder.task.HostCard.insert;
import static com.ralravex.dashcam.device.carrecorder.task.HostCard.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.storage.StorageManager;

import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.tencent.mmkv.MMKV;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** RemoveFileProTask on a card that other files fill up to less than the 1 GiB it keeps free. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCard.CardStatFs.class)
public class RemoveFileProTaskFullCardTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The pass deletes all the video it may, finds nothing more to delete and goes on to its other work. */
    @Test
    public void passEndsWhenNoVideoIsLeftToDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        // Internal storage gets its own folder so that it is not the card.
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("internal").toPath());
        File card = insert(app.getSystemService(StorageManager.class), tmp.newFolder("card"));
        // 7.25 + 0.25 GiB used leaves 0.5 GiB free; deleting the recording brings that only to
        // 0.75 GiB, still short of 1 GiB.
        File own = file(card, "Movies/trip.mp4", 29 * GIB / 4);
        File last = file(card, "ralravex/video/20240301/10/20240301_100000_00_1.mp4", GIB / 4);
        File stale = expired(file(card, "ralravex/event/20231201_080000_00_1.mp4", 1024));

        TFCardStateManager.getInstance().init();
        waitFor(TFCardStateManager.getInstance()::isMounted);
        RemoveFileProTask.getInstance();
        // The expired event file going is the sign that the pass got past the video deletion; 60 s
        // without it fails the test.
        waitFor(() -> !stale.exists());
        assertFalse(last.exists());
        assertTrue(own.exists());
    }
}
