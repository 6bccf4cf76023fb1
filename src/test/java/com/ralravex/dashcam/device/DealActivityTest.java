/*
 * Drives DealActivity under Robolectric with NFC reported as present and the float window already
 * started and hidden. It checks that the preview button makes the window full screen. While the
 * activity is resumed, NFC foreground dispatch belongs to it and a discovered tag starts
 * NfcActivity. After pause and stop, dispatch is released and the window is no longer full screen.
 */
package com.ralravex.dashcam.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.ralravex.dashcam.device.carrecorder.service.FloatWindowManager;
import com.ralravex.dashcam.device.carrecorder.service.FloatWindowTest;
import com.ralravex.dashcam.device.executetask.utils.nfc.NfcActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Runs under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class DealActivityTest {

    @Test
    public void launcherShowsTheFloatWindowAndRoutesTagsToNfcActivityWhileResumed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without the NFC feature, NfcAdapter.getDefaultAdapter would give no adapter to inspect.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        FloatWindowManager window = FloatWindowTest.startFloatWindow(app);
        // Hidden first, so the button's effect is seen as a change to full screen.
        window.hideScreen();

        ActivityController<DealActivity> controller = Robolectric.buildActivity(DealActivity.class).setup();
        DealActivity activity = controller.get();
        // The click must make the window full screen.
        activity.findViewById(R.id.btn_show_preview_float_window).performClick();
        assertTrue(window.isFullScreen());

        // While resumed, tags found by the reader are dispatched to NfcActivity.
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        // Resuming enables foreground dispatch for this activity.
        assertSame(activity, nfc.getEnabledActivity());
        // Sends the dispatch PendingIntent with a tag action, as the reader would when it finds a
        // tag.
        nfc.getIntent().send(app, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent targets NfcActivity and keeps the tag action.
        assertEquals(NfcActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, started.getAction());

        // Leaving the screen gives the dispatch back and shrinks the float window.
        controller.pause().stop();
        // Pausing gives up foreground dispatch.
        assertSame(activity, nfc.getDisabledActivity());
        // Leaving the screen also shrinks the float window.
        assertFalse(window.isFullScreen());
    }
}
