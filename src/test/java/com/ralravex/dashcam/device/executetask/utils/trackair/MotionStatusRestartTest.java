package com.ralravex.dashcam.device.executetask.utils.trackair;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.executetask.trackair.task.WaitOtherCompleteTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The motion status a start restores (a JVM of its own, so MotionStateManager is made from the stored
 * status): ignition off in motion (12), then a movement report with the ignition off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MotionStatusRestartTest {

    /** The movement holds off sleep, as a change to 12 does. */
    @Test
    public void movementAfterARestoredMotionBlocksSleep() {
        MMKVManager.init(RuntimeEnvironment.getApplication());
        Utils.init(RuntimeEnvironment.getApplication());
        DefMMKV.instance().save("KEY_MOTION_STATUS", "12");

        MotionStateManager.getInstance().onMoving("12");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertNotNull(WaitOtherCompleteTask.getInstance().getNextTriggerTime());
    }
}
