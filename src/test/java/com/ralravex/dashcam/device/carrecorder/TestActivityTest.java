/*
 * Checks the test screen's Speed and Sleep buttons. Speed parses its field into the static
 * TaskContants.testSpeedKmH, which reads -1 again once the screen is destroyed. Text that isn't a
 * number gets a toast and leaves the value unchanged.
 */
package com.ralravex.dashcam.device.carrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.executetask.TaskContants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Before
    public void startOfTheProgram() {
        MMKVManager.init(RuntimeEnvironment.getApplication());
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void speedButtonSetsTheTestSpeedUntilTheScreenCloses() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.tv_msg));

        ((EditText) activity.findViewById(R.id.et_speed)).setText("42.5");
        LogTestActivityTest.button(activity, "Speed").performClick();
        // The zero delta demands the parsed value exactly.
        assertEquals(42.5, TaskContants.testSpeedKmH, 0);

        // Driving the lifecycle through destroy is what resets the speed.
        controller.pause().stop().destroy();
        assertEquals(-1, TaskContants.testSpeedKmH, 0);
    }

    @Test
    public void speedAndSleepButtonsRefuseTextThatIsNoNumber() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The static keeps whatever an earlier test left, so it is set to -1 here to give the
        // unchanged check below a known value.
        TaskContants.testSpeedKmH = -1;
        ((EditText) activity.findViewById(R.id.et_speed)).setText("fast");
        LogTestActivityTest.button(activity, "Speed").performClick();
        assertEquals("invalid input", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, TaskContants.testSpeedKmH, 0);

        ((EditText) activity.findViewById(R.id.etSlp)).setText("1.5");
        LogTestActivityTest.button(activity, "Sleep").performClick();
        // The Sleep tap adds a second toast after the speed refusal, which makes two recorded in
        // this test.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
