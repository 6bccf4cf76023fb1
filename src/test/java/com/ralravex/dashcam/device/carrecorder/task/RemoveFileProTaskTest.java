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

/**
 * The hourly pass of RemoveFileProTask, started as the program starts it: the TF card is mounted
 * (TFCardStateManager) and the task runs once its listener hears so. An 8 GiB card at the default
 * split of 70 gives normal video about 4.56 GiB and protected video about 1.95 GiB, with 1 GiB kept free.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCard.CardStatFs.class)
public class RemoveFileProTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void oldestNormalVideosGoFirstWhileProtectedAndEventFilesStayWithinTheirs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("internal").toPath());
        File card = insert(app.getSystemService(StorageManager.class), tmp.newFolder("card"));
        File video = new File(card, "ralravex/video");
        File a = file(video, "20240101/23/20240101_235900_00_1.mp4", GIB);
        File b = file(video, "20240102/08/20240102_080000_00_1.mp4", GIB);
        File c = file(video, "20240102/08/20240102_080100_00_1.mp4", GIB);
        File d = file(video, "20240102/09/20240102_090000_00_1.mp4", GIB);
        File e = file(video, "20240102/09/20240102_090100_00_1.mp4", GIB);
        File f = file(video, "20240102/09/20240102_090200_00_1.mp4", GIB);
        File kept = file(card, "ralravex/protected/20240102/08/20240102_080000_00_1.mp4", 3 * GIB / 4);
        File event = file(card, "ralravex/event/20240102_080000_00_1.mp4", 1024);
        File expired = expired(file(card, "ralravex/event/20231201_080000_00_1.mp4", 1024));
        File picture = file(card, "ralravex/pic/20240102/08/20240102_080000_00_1.jpg", 1024);
        File emptyPicture = file(card, "ralravex/pic/20240101/23/20240101_235900_00_1.jpg", 0);
        File p1 = file(card, "ralravex/pic/20240101/23/20240101_235901_00_1.jpg", 300L << 20);
        File p2 = file(card, "ralravex/pic/20240101/23/20240101_235902_00_1.jpg", 300L << 20);

        TFCardStateManager.getInstance().init();
        waitFor(TFCardStateManager.getInstance()::isMounted);
        RemoveFileProTask.getInstance();
        waitFor(() -> !expired.exists());

        // 6 GiB of normal video: the two oldest go, across the day's and the hour's folders.
        assertFalse(a.exists());
        assertFalse(new File(video, "20240101").exists());
        assertFalse(b.exists());
        // 600 MiB of pictures, over their 500 MiB: the oldest folder's go, the empty one with them.
        for (File gone : new File[]{emptyPicture, p1, p2}) {
            assertFalse(gone.getPath(), gone.exists());
        }
        for (File left : new File[]{c, d, e, f, kept, event, picture}) {
            assertTrue(left.getPath(), left.exists());
        }
    }
}
