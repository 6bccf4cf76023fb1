/*
 * Checks the SVR test screen's connect box. Until SVR is switched on, the box is refused: it shows
 * a toast, stays unticked and keeps the content hidden. After that it toggles between connected
 * and disconnected. SVR is switched on the way a server message would do it: an AT+GTSVR command
 * goes to TrackAirMessageDispatcher as raw bytes, and the test waits until MessageSVR.isEnable()
 * turns true.
 */
package com.ralravex.dashcam.device.carrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageDispatcher;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSVR;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SVRTestActivityTest {

    @Before
    public void startOfTheProgram() {
        MMKVManager.init(RuntimeEnvironment.getApplication());
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void connectSimulatesThePeerOnceSvrIsSwitchedOn() throws Exception {
        SVRTestActivity activity = Robolectric.buildActivity(SVRTestActivity.class).setup().get();
        CheckBox connect = activity.findViewById(R.id.cb_connect);
        View content = activity.findViewById(R.id.layout_content);
        ((EditText) activity.findViewById(R.id.et_address)).setText("AA:BB:CC:DD:EE:FF");

        connect.performClick();
        assertEquals("需要先打开 SVR 功能", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, content.getVisibility());
        assertFalse(connect.isChecked());

        // The server switches SVR on for this ghost MAC and IMEI.
        TrackAirMessageDispatcher.INSTANCE.onDistribution(("AT+GTSVR=" + VersionInfoManager.DEFAULT_PWD
                + ",1,AABBCCDDEEFF,10,1,860000000000001,0,,,FFFF$").getBytes());
        long end = System.currentTimeMillis() + 5000;
        // Idles the main looper on each 10 ms poll so any work the command posts there can run.
        // The wait ends after 5 s either way, and the assertion after it decides.
        while (!MessageSVR.isEnable() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(MessageSVR.isEnable());

        // The refused tap left the box unticked: the next tap connects, the one after disconnects.
        connect.performClick();
        // The box's text and the content's visibility both follow the checked state on each tap.
        assertEquals("connected", connect.getText().toString());
        assertEquals(View.VISIBLE, content.getVisibility());
        connect.performClick();
        assertEquals("disconnected", connect.getText().toString());
        assertEquals(View.GONE, content.getVisibility());
    }
}
