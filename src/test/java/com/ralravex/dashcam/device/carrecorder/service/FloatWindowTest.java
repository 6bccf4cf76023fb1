/*
 * Checks the float window as HostApplication brings it up. It must be attached, full screen and
 * showing both camera views, and each of its buttons must start a test screen in a new task.
 * assertOpens ties a button to the intent it starts, then builds that screen from the intent to
 * prove it opens with its views. startFloatWindow repeats the application start up to the float
 * window for tests that run on a plain application, clearing the singleton first.
 */
package com.ralravex.dashcam.device.carrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.ralravex.cv200.camera.test.CameraActivity;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.DssEventActivity;
import com.ralravex.dashcam.device.carrecorder.DssTestActivity;
import com.ralravex.dashcam.device.carrecorder.R;
import com.ralravex.dashcam.device.carrecorder.TestActivity;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.host.HostApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    private Application app;

    /** The start's steps up to the float window (RecorderApplication.onCreate), for a test on a plain application. */
    public static FloatWindowManager startFloatWindow(Application app) throws Exception {
        MMKVManager.init(app);
        Utils.init(app);
        // The window is a process singleton: each test's process starts without one.
        java.lang.reflect.Field instance = FloatWindowManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        FloatWindowManager window = FloatWindowManager.getInstance(app);
        window.setFullScreen();
        // Running the main looper's pending work lets the window finish going up before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return window;
    }

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shared storage the camera test screen keeps its files on.
        ShadowEnvironment.addExternalDir(storage.newFolder("emulated").getAbsolutePath());
    }

    @Test
    @Config(application = HostApplication.class)
    public void floatWindowComesUpWithItsViewsAndItsButtonsOpenTheTestScreens() throws Exception {
        // RecorderApplication.onCreate has put the window up, full screen.
        FloatWindowManager window = FloatWindowManager.getInstance(app);
        // Runs pending main looper work so the layout is attached and shown before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        View layout = window.mFloatLayout;
        assertTrue(layout.isAttachedToWindow());
        assertTrue(window.isFullScreen());
        assertTrue(layout.findViewById(R.id.ttv_front).isShown());
        assertTrue(layout.findViewById(R.id.ttv_back).isShown());
        assertEquals("Pause", ((Button) layout.findViewById(R.id.txt_front)).getText().toString());

        // Each button starts its screen, which opens from that intent with its views.
        assertOpens(layout, R.id.btn_1, TestActivity.class, R.id.tv_msg);
        assertOpens(layout, R.id.btn_camera, CameraActivity.class, R.id.cb_open_close_camera);
        assertOpens(layout, R.id.btn_dss, DssEventActivity.class, R.id.btn_fcw);
        assertOpens(layout, R.id.btn_dss2, DssTestActivity.class, R.id.et_yuv);

        // Checking the temperature box swaps it for the temperature line.
        layout.findViewById(R.id.cb_temperature).performClick();
        assertEquals(View.GONE, layout.findViewById(R.id.cb_temperature).getVisibility());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.temperature).getVisibility());

        layout.findViewById(R.id.btn_hide).performClick();
        assertFalse(window.isFullScreen());
        // Hiding shrinks the window to one pixel wide but leaves the layout attached.
        assertEquals(1, window.wmParams.width);
        assertTrue(layout.isAttachedToWindow());
    }

    private <T extends Activity> void assertOpens(View layout, int button, Class<T> screen, int view) {
        layout.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only its own
        // button's intent. If nothing was started it returns null, and the next line fails.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Building the screen from the started intent proves it opens from that intent and has the
        // expected view.
        assertNotNull(Robolectric.buildActivity(screen, started).setup().get().findViewById(view));
    }
}
