package com.ralravex.dashcam.device.executetask.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.Map;

/**
 * The APN of AT+GTBSI is made in the platform's APN store for the SIM's operator and selected
 * (ApnManager through ApnSettings and ApnEditor); the operator's own APN is kept but switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class ApnTest {

    @Test
    public void configuredApnIsCreatedAndSelected() {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("26201");
        SubscriptionInfo sim = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setIccId("89490200000000000017").buildSubscriptionInfo();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sim);

        HostApnStore store = Robolectric.setupContentProvider(HostApnStore.class, "telephony");
        ContentValues operatorApn = new ContentValues();
        operatorApn.put("name", "Operator Internet");
        operatorApn.put("apn", "internet.operator");
        operatorApn.put("type", "default,supl");
        operatorApn.put("numeric", "26201");
        operatorApn.put("carrier_enabled", 1);
        Uri operatorRow = app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), operatorApn);
        store.preferredId = operatorRow.getLastPathSegment();

        TrackAirMMKV.instance().save("AT+GTBSIAPN", "iot.fleet");
        TrackAirMMKV.instance().save("AT+GTBSIAPN_USER_NAME", "fleet");
        TrackAirMMKV.instance().save("AT+GTBSIAPN_PASSWORD", "secret");
        ApnManager.INSTANCE.start();

        Map<String, Object> made = null;
        for (Map<String, Object> row : store.rows) {
            if ("iot.fleet".equals(row.get("apn"))) {
                made = row;
            }
        }
        assertNotNull(made);
        assertEquals("26201", made.get("numeric"));
        assertEquals("fleet", made.get("user"));
        assertEquals(String.valueOf(made.get("_id")), String.valueOf(store.preferredId));
        assertEquals(0, ((Number) store.rows.get(0).get("carrier_enabled")).intValue());
    }
}
