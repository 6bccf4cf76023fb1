/*
 * Drives the YUV replay screen under Robolectric. Each test types a folder and a duration into the
 * screen's fields, taps Start, and reads the outcome from the latest toast or from log lines under
 * TAG. A replay ends while the test thread sleeps, so the tests poll ShadowLog for an "end " line
 * and give up after 10 s. MMKVManager and Utils are initialised before each test.
 */
package com.ralravex.dashcam.device.carrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.executetask.TaskContants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DssTestActivityTest {
    /**
     * The tag logged() reads the replay's lines under.
     */
    private static final String TAG = "[11 DmsTestActivity";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void startOfTheProgram() {
        MMKVManager.init(RuntimeEnvironment.getApplication());
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startReplaysTheFolderFramesOverTheGivenDuration() throws Exception {
        DssTestActivity activity = Robolectric.buildActivity(DssTestActivity.class).setup().get();
        EditText folder = activity.findViewById(R.id.et_yuv);
        ((EditText) activity.findViewById(R.id.et_duration)).setText("1");

        // A folder with no files must be refused with a toast. Idling the main looper runs any
        // pending work so the toast is recorded before it is read.
        folder.setText(tmp.newFolder("empty").getAbsolutePath());
        LogTestActivityTest.button(activity, "Start").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("目录没有文件", ShadowToast.getTextOfLatestToast());

        // Two 1280*720 NV12 frames, one a file, spread over one second.
        File frames = tmp.newFolder("yuv");
        // Each file holds exactly one NV12 frame: 1280 * 720 = 921,600 luma bytes plus half that
        // again in chroma, 1,382,400 bytes in all.
        Files.write(new File(frames, "0001.yuv").toPath(), new byte[1280 * 720 * 3 / 2]);
        Files.write(new File(frames, "0002.yuv").toPath(), new byte[1280 * 720 * 3 / 2]);
        folder.setText(frames.getAbsolutePath());
        // Clearing the log means logged() can only match lines from this run.
        ShadowLog.clear();
        long start = System.currentTimeMillis();
        LogTestActivityTest.button(activity, "Start").performClick();
        // Two whole frames over a duration of 1 s give fps=2. The check runs straight after the
        // click, so this line is logged before Start returns.
        assertTrue(logged("fps=2"));
        // A replay counts as finished only when an "end " line is logged and the static
        // TaskContants.testSpeedKmH is back at -1. That static is shared with other tests. Each 20
        // ms poll fails the test once 10 s have passed.
        while (!logged("end ") || TaskContants.testSpeedKmH != -1) {
            assertTrue(System.currentTimeMillis() - start < 10_000);
            Thread.sleep(20);
        }
        // At least 1000 ms elapsed shows the frames were paced over the whole duration: 1000 ms /
        // 2 frames = 500.0 ms per frame, as the start line reports.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(logged("start, sleep every time=500.0ms"));
    }

    @Test
    public void startRefusesAnInvalidDurationAndEndsAReplayOfLessThanAFrame() throws Exception {
        DssTestActivity activity = Robolectric.buildActivity(DssTestActivity.class).setup().get();
        File frames = tmp.newFolder("short");
        Files.write(new File(frames, "0001.yuv").toPath(), new byte[1024]);
        ((EditText) activity.findViewById(R.id.et_yuv)).setText(frames.getAbsolutePath());
        EditText duration = activity.findViewById(R.id.et_duration);

        // An empty duration is refused with a toast before the folder is read.
        duration.setText("");
        LogTestActivityTest.button(activity, "Start").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("时长无效", ShadowToast.getTextOfLatestToast());

        duration.setText("1");
        ShadowLog.clear();
        long start = System.currentTimeMillis();
        LogTestActivityTest.button(activity, "Start").performClick();
        // 1024 bytes is less than one frame, so the frame count and fps are 0. The replay must
        // still reach its "end " line rather than hang.
        assertTrue(logged("fps=0"));
        while (!logged("end ")) {
            assertTrue(System.currentTimeMillis() - start < 10_000);
            Thread.sleep(20);
        }
    }

    /**
     * True when any line under TAG starts with the prefix. Lines from earlier runs count unless
     * ShadowLog was cleared.
     */
    private static boolean logged(String prefix) {
        return ShadowLog.getLogsForTag(TAG).stream().anyMatch(item -> item.msg.startsWith(prefix));
    }
}
