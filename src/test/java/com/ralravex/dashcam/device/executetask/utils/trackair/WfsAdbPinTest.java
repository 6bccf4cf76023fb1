/*
 * Sets up WFSManager, the soft-AP callback with ApListener, the task control manager and ignition,
 * then sends AT+GTWFS through the TrackAir dispatcher. It waits for the hotspot state, checks its
 * configuration and looks for a WFS report in TrackAirBufferManager. Next come the client count,
 * the ADB setting and the SIM PIN, which is tested both through AT+GTPIN and through the PC tool's
 * AT+CLCK via ManageToolMessageDispatcher. waitFor idles the main looper between checks so
 * callbacks posted there run.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.MacAddress;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.managetool.ManageToolMessageDispatcher;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventWFS;
import com.ralravex.dashcam.device.executetask.trackair.task.TrackAirTaskControlManager;
import com.ralravex.dashcam.device.executetask.utils.AdbManager;
import com.ralravex.dashcam.device.executetask.utils.ApListener;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.host.HostSim;
import com.ralravex.dashcam.device.systemapi.ApUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * AT+GTWFS mode 1 brings the hotspot up with the configured SSID, reports WFS and counts the phones that join;
 * ADB is switched on where the platform reads it; AT+GTPIN unlocks a PIN-locked SIM, a wrong PIN costing one
 * attempt; the PC tool's AT+CLCK reads the SIM's lock, still on after the PIN was given, and switches it off with that PIN only.
 */
@RunWith(RobolectricTestRunner.class)
public class WfsAdbPinTest {
    /**
     * The password placed second in each AT+GT command.
     */
    private static final String PWD = VersionInfoManager.DEFAULT_PWD;

    @Test
    public void hotspotAdbAndSimPin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        TrackAirMMKV.instance().save("AT+GTSRIREPORT_MODE", "5");
        // What the program's start joins for these parts.
        WFSManager.INSTANCE.init();
        ApUtil.registerApCallback(app);
        ApUtil.WifiNotifier.INSTANCE.addListener(ApListener.INSTANCE);
        // Called only so that the task control manager is created.
        TrackAirTaskControlManager.getInstance(app);
        // Ignition is switched on before the hotspot command.
        IgnitionManager.getInstance().ignitionOn(false, false);

        // Mode 1 with SSID fleetcam and key secret123.
        dispatch("AT+GTWFS=" + PWD + ",1,fleetcam,secret123,,,,1,,,,0001$");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Allows up to 10 s for the AP to report enabled.
        assertTrue(waitFor(() -> wifi.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED, 10_000));
        assertEquals("fleetcam", wifi.getWifiApConfiguration().SSID);
        assertEquals("secret123", wifi.getWifiApConfiguration().preSharedKey);
        // Looks in the buffer for a RespEventWFS whose workingState is 11, within 5 s.
        assertTrue("WFS 11 (hotspot on) reported", waitFor(() -> TrackAirBufferManager.getInstance().getAllMessage().stream()
                .anyMatch(m -> m instanceof RespEventWFS && ((RespEventWFS) m).workingState == 11), 5_000));
        // A phone joins: the platform reports the list of clients.
        new ApUtil.WifiManagerSoftApCallback().onConnectedClientsChanged(
                Collections.singletonList(new WifiClient(MacAddress.fromString("02:00:00:00:00:01"), "wlan0")));
        // One client in the reported list gives a count of 1.
        assertEquals(1, ApUtil.getApNumClients());

        AdbManager.getInstance().adb(true);
        // 0 is the fallback when the setting is absent, so 1 shows that adb(true) wrote it.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0));

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setIccId("89490200000000000017").buildSubscriptionInfo());
        // The SIM is now locked with PIN 4321.
        HostSim.insertLocked(telephony, "4321");
        // Wrong PIN 1234: the SIM stays PIN_REQUIRED and the count for this ICC ID drops to 2.
        dispatch("AT+GTPIN=" + PWD + ",1,1234,,,0002$");
        assertEquals(TelephonyManager.SIM_STATE_PIN_REQUIRED, telephony.getSimState());
        assertEquals(2, PinManager.getAttemptsRemaining("89490200000000000017"));
        dispatch("AT+GTPIN=" + PWD + ",1,4321,,,0003$");
        // The right PIN unlocks the SIM.
        assertEquals(TelephonyManager.SIM_STATE_READY, telephony.getSimState());

        // Mode 2 queries the lock; it is still on, because giving the PIN only unlocks the SIM.
        assertEquals("+CLCK: 1", tool("AT+CLCK=SC,2"));
        // Switching the lock off with the wrong PIN is refused.
        assertEquals("ERROR", tool("AT+CLCK=SC,0,1234"));
        assertEquals("+CLCK: 0", tool("AT+CLCK=SC,0,4321"));
        // The query now shows the lock off.
        assertEquals("+CLCK: 0", tool("AT+CLCK=SC,2"));
    }

    /**
     * Decodes one PC-tool line and turns its response bytes into a string with the default
     * charset.
     */
    private static String tool(String line) {
        return new String(ManageToolMessageDispatcher.decode(line).getResponse());
    }

    /**
     * The dispatcher must accept the command; the AT string is the failure text.
     */
    private static void dispatch(String at) {
        Message message = Message.obtain();
        message.what = 1;
        message.obj = "+15550001";
        assertTrue(at, ProtocolControl.INSTANCE.CONFIG.getMessageDispatcher().decode(at, message));
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
