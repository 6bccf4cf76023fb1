/*
 * Initialises MMKVManager and reopens the four singleton stores before each test. The tests then
 * write values, reopen stores with recreate and read back what the files hold: saved and removed
 * keys, a store copied into another, and stores emptied by clearAll.
 */
package com.ralravex.dashcam.device.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The MMKV-backed settings keep their values across a restart of the program: each store is
 * closed and opened again from its files under the MMKV root.
 */
@RunWith(RobolectricTestRunner.class)
public class MMKVStoresTest {

    @Before
    public void setUp() {
        MMKVManager.init(RuntimeEnvironment.getApplication());
        // The stores are singletons: open them under this run's root.
        DefMMKV.instance().recreate();
        TrackAirMMKV.instance().recreate();
        TrackAirProMMKV.instance().recreate();
        TrackAirProFactoryMMKV.instance().recreate();
    }

    @Test
    public void settingsOutliveRestart() {
        // Values of several types, a set, and a key saved and then removed, so the reopened store
        // shows both kept and deleted entries.
        DefMMKV.instance().saveLong("KEY_LAST_ADB_ENABLED_FLAG", 1700000000000L);
        DefMMKV.instance().saveInt("KEY_UPDATE_TYPE", 11);
        TrackAirMMKV.instance().save("pwd", "ab12cd");
        TrackAirMMKV.instance().save("ign", true);
        TrackAirMMKV.instance().saveSet("numbers", new HashSet<>(Arrays.asList("+100", "+200")));
        TrackAirMMKV.instance().save("gone", "x");
        TrackAirMMKV.instance().remove("gone");

        DefMMKV.instance().recreate();
        TrackAirMMKV.instance().recreate();

        assertEquals(1700000000000L, DefMMKV.instance().getLong("KEY_LAST_ADB_ENABLED_FLAG", 0));
        assertEquals(11, DefMMKV.instance().getInt("KEY_UPDATE_TYPE", -1));
        assertEquals("ab12cd", TrackAirMMKV.instance().get("pwd"));
        assertTrue(TrackAirMMKV.instance().get("ign", false));
        assertEquals(new HashSet<>(Arrays.asList("+100", "+200")), TrackAirMMKV.instance().getSet("numbers"));
        // A removed key reads as null.
        assertNull(TrackAirMMKV.instance().get("gone"));
    }

    @Test
    public void copiedStoreIsReadAfterReopen() {
        TrackAirProMMKV.instance().save("AT@GTC", "5");
        // The factory store is reopened after the copy, so the value read must come from the
        // copied files.
        MMKVManager.copy(MMKVManager.ID_TRACK_AIR_PRO, MMKVManager.ID_TRACK_AIR_PRO_FACTORY);
        TrackAirProFactoryMMKV.instance().recreate();
        assertEquals("5", TrackAirProFactoryMMKV.instance().get("AT@GTC"));
    }

    @Test
    public void clearAllEmptiesTheStoresForGood() {
        DefMMKV.instance().save("k", "v");
        MMKVManager.clearAll();
        DefMMKV.instance().recreate();
        assertNull(DefMMKV.instance().get("k"));
        // An emptied store answers getAll with null, not with an empty map.
        assertNull(DefMMKV.instance().getAll());
    }
}
