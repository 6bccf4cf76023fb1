/*
 * Checks the APN job on a Robolectric host where TelephonyManager reports a ready SIM with
 * operator 26201, one subscription is active and HostApnStore answers the telephony provider. The
 * AT+GTBSI settings are stored in TrackAirMMKV before ApnManager.start runs. The test then reads
 * the carriers table through row and selected, drives the main looper while the modem reset is
 * pending, and finally calls resetToDefault. Each check reads the provider, so it sees the rows
 * ApnManager left there.
 */
package com.ralravex.dashcam.device.executetask.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.utils.trackair.SimStateManager;
import com.ralravex.dashcam.device.host.HostApnStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

/**
 * The APN of AT+GTBSI is made in the platform's APN store for the SIM's operator and selected
 * (ApnManager through ApnSettings and ApnEditor); the operator's own APN is kept but switched off.
 * Then the modem is reset, and the APN job ends once the SIM is ready again; restoring the default
 * (the PC tool's AT+APN=0) selects the operator's APN again.
 */
@RunWith(RobolectricTestRunner.class)
public class ApnTest {
    /**
     * Base URI of the carriers table; selected appends preferapn to it to read the chosen APN.
     */
    private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");

    @Test
    public void configuredApnIsCreatedAndSelected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("26201");
        SubscriptionInfo sim = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setIccId("89490200000000000017").buildSubscriptionInfo();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sim);
        // Registers HostApnStore under the telephony authority, so queries on CARRIERS reach it.
        Robolectric.setupContentProvider(HostApnStore.class, "telephony");
        SimStateManager.getInstance().init();

        // The APN name, user and password are saved before start reads them.
        TrackAirMMKV.instance().save("AT+GTBSIAPN", "iot.fleet");
        TrackAirMMKV.instance().save("AT+GTBSIAPN_USER_NAME", "fleet");
        TrackAirMMKV.instance().save("AT+GTBSIAPN_PASSWORD", "secret");
        ApnManager.INSTANCE.start();

        ContentResolver resolver = app.getContentResolver();
        String[] made = row(resolver, "iot.fleet", "_id", "numeric", "user");
        // made holds the columns in the order asked: _id, numeric, user; numeric must match the
        // operator set above.
        assertEquals("26201", made[1]);
        assertEquals("fleet", made[2]);
        assertEquals(made[0], selected(resolver));
        // The operator's own internet row must still exist, since row asserts a match, and its
        // carrier_enabled must be "0".
        assertEquals("0", row(resolver, "internet", "carrier_enabled")[0]);

        assertTrue("the modem is reset", ApnManager.INSTANCE.isRebootingModem());
        // Polls for up to 60 s, idling the main looper every 50 ms so work posted there during the
        // reset can run.
        long end = System.currentTimeMillis() + 60_000;
        while (ApnManager.INSTANCE.isRebootingModem() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The loop also ends on timeout, so this check shows the reset really finished.
        assertTrue("the SIM is ready again after the modem's reset", !ApnManager.INSTANCE.isRebootingModem());
        assertEquals(made[0], selected(resolver));

        assertTrue(ApnManager.INSTANCE.resetToDefault());
        // After restoring the default, the preferred id is the internet row's _id.
        assertEquals(row(resolver, "internet", "_id")[0], selected(resolver));
    }

    /**
     * Returns the requested columns of the first row whose apn matches, as strings in the order
     * given, and fails the test when no row matches; try-with-resources closes the cursor.
     */
    private static String[] row(ContentResolver resolver, String apn, String... columns) {
        try (Cursor c = resolver.query(CARRIERS, columns, "apn=?", new String[]{apn}, null)) {
            assertTrue("APN " + apn, c.moveToFirst());
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = c.getString(i);
            }
            return values;
        }
    }

    private static String selected(ContentResolver resolver) {
        try (Cursor c = resolver.query(Uri.withAppendedPath(CARRIERS, "preferapn"), new String[]{"_id"}, null, null, null)) {
            // Null when preferapn has no row, which then fails the equality checks.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
