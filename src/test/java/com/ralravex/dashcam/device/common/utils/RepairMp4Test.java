/*
 * Checks both directions of the RepairMp4 exchange. A repair request must become a started-service
 * intent for the repair app, carrying the good file's path and a one-element list with the broken
 * file. Broadcasts sent to the receiver named in that request must reach a registered listener as
 * onSuccess or onFailed. The request is read back from Robolectric's record of started services.
 * The three answers are delivered by idling the main looper, then compared in the order they were
 * sent.
 */
package com.ralravex.dashcam.device.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** RepairMp4 asks the repair app to mend a video; the app's answer comes back through RepairMp4Receiver. */
@RunWith(RobolectricTestRunner.class)
public class RepairMp4Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void requestGoesToTheRepairAppAndItsAnswerToTheListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The good file is created because a request is only made when it exists; the broken one
        // is just a path that is never written.
        File good = tmp.newFile("20240101_100000_00_1.mp4");
        File broken = new File(tmp.getRoot(), "20240101_100100_00_1.mp4");
        // Records each listener call in order, so the final assertion also checks the order of
        // delivery.
        List<String> results = new ArrayList<>();
        RepairMp4.getInstance().addListener(new RepairMp4.OnRepairMp4Listener() {
            @Override
            public void onSuccess(String file) {
                results.add("fixed " + file);
            }

            @Override
            public void onFailed(String file) {
                results.add("failed " + file);
            }
        });

        RepairMp4.getInstance().repairMp4(good, broken);
        // Takes the oldest recorded service start and removes it, which is why the later null
        // check proves the second call started nothing.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("com.ralravex.untrunc", "com.ralravex.untrunc.RepairService"), request.getComponent());
        assertEquals(good.getAbsolutePath(), request.getStringExtra(RepairMp4Constants.EXTRA_GOOD_FILE_PATH));
        assertEquals(List.of(broken.getAbsolutePath()), request.getStringArrayListExtra(RepairMp4Constants.EXTRA_CORRUPTED_FILE_PATH_LIST));
        // Without a good file to learn from nothing is asked.
        RepairMp4.getInstance().repairMp4(new File(tmp.getRoot(), "none.mp4"), broken);
        // Only one start was recorded, and it was already taken above.
        assertNull(shadowOf(app).getNextStartedService());

        // The repair app answers to the package and receiver named in the request.
        ComponentName receiver = new ComponentName(request.getStringExtra(RepairMp4Constants.EXTRA_RECEIVER_PACKAGE_NAME),
                request.getStringExtra(RepairMp4Constants.EXTRA_RECEIVER_CLASS));
        app.sendBroadcast(new Intent().setComponent(receiver)
                .putExtra(RepairMp4Constants.EXTRA_FIX_RESULT_FILE_PATH, broken.getAbsolutePath())
                .putExtra(RepairMp4Constants.EXTRA_IS_FIX_SUCCESS, true));
        app.sendBroadcast(new Intent().setComponent(receiver)
                .putExtra(RepairMp4Constants.EXTRA_FIX_RESULT_FILE_PATH, broken.getAbsolutePath())
                .putExtra(RepairMp4Constants.EXTRA_IS_FIX_SUCCESS, false));
        // A success with no file counts as a failure.
        app.sendBroadcast(new Intent().setComponent(receiver).putExtra(RepairMp4Constants.EXTRA_IS_FIX_SUCCESS, true));
        // Runs the three queued broadcasts, giving one listener call each.
        shadowOf(Looper.getMainLooper()).idle();
        // The third answer has no path extra, so the listener gets null and the entry reads
        // "failed null".
        assertEquals(List.of("fixed " + broken.getAbsolutePath(), "failed " + broken.getAbsolutePath(), "failed null"), results);
    }
}
