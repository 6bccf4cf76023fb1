package com.ralravex.dashcam.device.systemapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.OperatorInfo;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.NetTofManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;
import com.ralravex.dashcam.device.host.HostApplication;
import com.ralravex.dashcam.device.host.HostContentResolver;
import com.ralravex.dashcam.device.host.HostContextImpl;
import com.ralravex.dashcam.device.host.HostSettingsSecure;
import com.ralravex.dashcam.device.host.HostSettingsSystem;
import com.ralravex.dashcam.device.host.HostSmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The program starts on a device left in airplane mode: airplane mode is switched off, data roaming on, and
 * the daemon app's service is started.
 * AT+GTNTS (operators allowed and blocked) and AT+GTBSI (manual registration) make NetTofManager drive the
 * platform's network-settings app (played here through its broadcasts to NetTofReceiver): a search that
 * finds nothing registers the unknown operator and rechecks 2 minutes later through AlarmManagerControl;
 * the next search registers the allowed operator on its best radio, and mobile data is switched on again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NetworkSettingsTest.AirplaneModeLeftOn.class, shadows = {HostSmsManager.class,
        HostContextImpl.class, HostContentResolver.class, HostSettingsSystem.class, HostSettingsSecure.class})
public class NetworkSettingsTest {
    private static final String PWD = VersionInfoManager.DEFAULT_PWD;

    /** The device as it was left: airplane mode on. */
    public static class AirplaneModeLeftOn extends HostApplication {
        @Override
        public void onCreate() {
            Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
            super.onCreate();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void airplaneRoamingAndOperatorSelection() throws Exception {
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1));
        assertTrue(broadcasts("android.intent.action.AIRPLANE_MODE").stream()
                .anyMatch(i -> !i.getBooleanExtra("state", true)));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        assertTrue(telephony.isDataRoamingEnabled());
        // The daemon app (not installed on this device) is asked to watch both of the program's processes.
        assertTrue(waitFor(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent() != null
                && "com.ralravex.dashcam.device.daemon.DaemonService".equals(i.getComponent().getClassName())
                && i.getStringArrayListExtra("processNames").contains(app.getPackageName() + ":remote")), 5_000));

        dispatch("AT+GTNTS=" + PWD + ",1,,,26202,,,,26201,,,,0001$");
        dispatch("AT+GTBSI=" + PWD + ",,,,,,,00,,1,,,,0002$");
        assertTrue("search asked for", waitFor(() -> inputs(NetTofConstants.INPUT_SEARCH).size() > 0, 5_000));
        Intent settingsApp = shadowOf(app).getNextStartedActivity();
        assertEquals(NetTofManager.NETWORK_SETTING_MAIN, settingsApp.getComponent().getClassName());
        assertFalse("data off while searching", telephony.isDataEnabled());

        output(NetTofConstants.OUTPUT_START_COMPLETED, null);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        List<ShadowAlarmManager.ScheduledAlarm> before = shadowOf(alarms).getScheduledAlarms();
        output(NetTofConstants.OUTPUT_SEARCH_RESULT, new ArrayList<>());
        assertTrue("unknown operator registered", waitFor(() -> operators().stream().anyMatch(n -> n.startsWith("00000+")), 5_000));

        List<ShadowAlarmManager.ScheduledAlarm> recheck = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> !before.contains(a)).collect(Collectors.toList());
        assertEquals(1, recheck.size());
        assertEquals(System.currentTimeMillis() + 120_000, recheck.get(0).getTriggerAtMs(), 10_000);
        int searches = inputs(NetTofConstants.INPUT_SEARCH).size();
        shadowOf(alarms).fireAlarm(recheck.get(0));
        assertTrue("searched again", waitFor(() -> inputs(NetTofConstants.INPUT_SEARCH).size() > searches, 5_000));

        output(NetTofConstants.OUTPUT_SEARCH_RESULT, new ArrayList<>(Arrays.asList(
                new OperatorInfo("Blocked", "Blk", "26201+14", "available"),
                new OperatorInfo("Allowed", "Alw", "26202+3", "available"),
                new OperatorInfo("Allowed", "Alw", "26202+14", "available"))));
        assertTrue("allowed operator on LTE", waitFor(() -> operators().contains("26202+14"), 5_000));
        assertFalse(operators().contains("26201+14"));

        output(NetTofConstants.OUTPUT_MANUAL_REGISTRATION_DONE, null);
        assertTrue("data on again", waitFor(telephony::isDataEnabled, 5_000));
        assertTrue("settings app finished", waitFor(() -> inputs(NetTofConstants.INPUT_FINISH).size() > 0, 5_000));
    }

    /** The network-settings app reports an output to the receiver the program named. */
    private void output(int output, ArrayList<OperatorInfo> result) {
        Intent intent = new Intent(NetTofManager.BROADCAST_ACTION);
        intent.setPackage(app.getPackageName());
        intent.putExtra(NetTofConstants.EXTRA_OUTPUT, output);
        if (result != null) {
            intent.putParcelableArrayListExtra(NetTofConstants.EXTRA_RESULT, result);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private List<Intent> inputs(int input) {
        return broadcasts(NetTofConstants.ACTION_INPUT).stream()
                .filter(i -> i.getIntExtra(NetTofConstants.EXTRA_INPUT, -1) == input).collect(Collectors.toList());
    }

    /** The operators the program asked the settings app to register (input 11). */
    private List<String> operators() {
        return inputs(NetTofConstants.INPUT_MANUAL).stream()
                .map(i -> ((OperatorInfo) i.getParcelableExtra(NetTofConstants.EXTRA_OPERATOR_INFO)).getOperatorNumeric())
                .collect(Collectors.toList());
    }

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
