package com.ralravex.dashcam.device.executetask.utils.trackair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventWFS;
import com.ralravex.dashcam.device.executetask.trackair.task.TrackAirTaskControlManager;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.systemapi.ApUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * AT+GTWFS mode 2 joins the configured network as a Wi-Fi station and reports WFS state 4 (connected).
 */
@RunWith(RobolectricTestRunner.class)
public class WfsStationTest {

    @Test
    public void stationJoinsTheNetworkAndReportsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        TrackAirMMKV.instance().save("AT+GTSRIREPORT_MODE", "5");
        // What the program's start joins for these parts.
        WFSManager.INSTANCE.init();
        ApUtil.registerWifiReceiver(app);
        TrackAirTaskControlManager.getInstance(app);
        IgnitionManager.getInstance().ignitionOn(false, false);

        Message message = Message.obtain();
        message.what = 1;
        message.obj = "+15550001";
        String at = "AT+GTWFS=" + VersionInfoManager.DEFAULT_PWD + ",2,,,HomeNet,pass1234,,1,0001$";
        assertTrue(at, ProtocolControl.INSTANCE.CONFIG.getMessageDispatcher().decode(at, message));

        assertTrue("WFS 4 (station connected) reported", waitFor(() -> TrackAirBufferManager.getInstance().getAllMessage()
                .stream().anyMatch(m -> m instanceof RespEventWFS && ((RespEventWFS) m).workingState == 4)));
        assertEquals("\"HomeNet\"", app.getSystemService(WifiManager.class).getConnectionInfo().getSSID());
    }

    /** Waits up to a minute; the device's clock moves on meanwhile (the program waits for the address a second). */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
