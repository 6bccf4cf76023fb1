/*
 * Drives the TrackAir state managers directly, on the settings their AT commands would store in
 * TrackAirMMKV or DefMMKV, with MMKV and Utils set up before each test. Fences are entered and
 * left through GeoPeoStatusManager. ShadowSystemClock moves time for the hour meter, while the SSR
 * and digital-input checks wait in real time with Thread.sleep. Results are read back through
 * ProtocolControl's FRI view, MileageManager, HourMeterCountManager, SSRManager or DisManager.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The TrackAir state managers behind FRI and DIS reports, on the settings their commands store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackAirStateManagersTest {

    @Before
    public void setUp() {
        MMKVManager.init(RuntimeEnvironment.getApplication());
        Utils.init(RuntimeEnvironment.getApplication());
    }

    /** FFC priority 1 (into any geofence) replaces the FRI settings while a fence is entered. */
    @Test
    public void ffcSettingsApplyWhileInsideAGeofence() {
        TrackAirMMKV mmkv = TrackAirMMKV.instance();
        mmkv.save("AT+GTFRISEND_INTERVAL", "30");
        mmkv.save("AT+GTFFCMODE1", "1");
        mmkv.save("AT+GTFFCFRI_MODE1", "1");
        mmkv.save("AT+GTFFCFRI_IGN_REPORT_INTERVAL1", "60");
        mmkv.save("AT+GTFFCFRI_IGF_REPORT_INTERVAL1", "900");
        mmkv.save("AT+GTFFCCORNER_REPORT1", "30");
        FFCManager.getInstance().init();
        IProtocolConfig.FRI fri = ProtocolControl.get(IProtocolConfig.FRI.class);
        // Before any fence the FRI send interval is the stored 30, and the IGF interval is 600
        // with none stored here.
        assertEquals(30, fri.getSendInterval());
        assertEquals(600, fri.getIGFReportInterval());

        // Fence 3 is just some fence, which priority 1 covers.
        GeoPeoStatusManager.onGeoIn((byte) 3);
        assertTrue(FFCManager.getInstance().isEnable());
        // Inside the fence, slot 1's FFC values replace the FRI ones: intervals 60 and 900, corner
        // 30.
        assertEquals(60, fri.getSendInterval());
        assertEquals(60, fri.getCheckInterval());
        assertEquals(900, fri.getIGFReportInterval());
        assertEquals(30, fri.getCornerReport());

        GeoPeoStatusManager.onGeoOut((byte) 3);
        assertFalse(FFCManager.getInstance().isEnable());
        // Leaving the fence brings back the stored send interval.
        assertEquals(30, fri.getSendInterval());
    }

    /** An RTO reset zeroes the total mileage, and a restart reads the zero back. */
    @Test
    public void mileageResetSurvivesARestart() {
        DefMMKV.instance().save("KEY_TOTAL_MILEAGE", 5000.0);
        MileageManager.init();
        // init reads the stored total, in meters.
        assertEquals(5000, MileageManager.getTotalMileageUnconditionalInMeters(), 0);
        MessageRTO.At.onReset((byte) 0);
        // Reading again from the store shows the reset was saved, not only held in memory.
        MileageManager.init();
        assertEquals(0, MileageManager.getTotalMileageUnconditionalInMeters(), 0);
    }

    /** A state save while the engine runs does not count the running time twice. */
    @Test
    public void hourMeterCountsASavedSessionOnce() {
        TrackAirMMKV.instance().save("AT+GTHMCHOUR_METER_ENABLE", "1");
        HourMeterCountManager.init();
        IgnitionManager.getInstance().ignitionOn(false, false);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // The crash-type state save happens 10 minutes into the session.
        SaveStateManager.getInstance().notifyListener(null, SaveStateManager.NotifyType.APP_CRASH, true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // 20 minutes of ignition is 1200 s; counting the saved 600 s again would give 1800.
        assertEquals(1200, HourMeterCountManager.getTotalHourMeterCountInSecond());
        // getCur is in milliseconds, so dividing by 1000 compares it with the same 1200 s.
        assertEquals(1200, HourMeterCountManager.getCur() / 1000);
        IgnitionManager.getInstance().ignitionOff(false, false);
    }

    /** SSR in seconds with a start time above 127 s: moving at speed starts no STR at once. */
    @Test
    public void ssrStartTimeInSecondsAbove127IsWaitedFor() throws Exception {
        TrackAirMMKV mmkv = TrackAirMMKV.instance();
        mmkv.save("AT+GTSSRMODE", "1");
        // 130 is just above 127, the largest signed byte value.
        mmkv.save("AT+GTSSRTIME_TO_START", "130");
        mmkv.save("AT+GTSSRTIME_UNIT", "1");
        SSRManager.getInstance().init();
        IgnitionManager.getInstance().ignitionOn(false, false);
        MotionStateManager.getInstance().onMoving("22");
        // fromJson takes the getter names as keys; the speed is 10.
        SSRManager.getInstance().onLocation(GNSSLocation.fromJson(new JSONObject()
                .put("getSpeed", 10).put("getBearing", 90).put("getAccuracy", 1).put("getAltitude", 30)
                .put("getLatitude", 22.54311).put("getLongitude", 114.0579)));
        // 3 s is far short of the 130 s start time.
        Thread.sleep(3000);
        // Passes for false or null, any value except TRUE.
        assertNotEquals(Boolean.TRUE, SSRManager.getInstance().isStarted());
        IgnitionManager.getInstance().ignitionOff(false, false);
    }

    /** The digital input (key 141) takes a level only once it holds for the debounce time. */
    @Test
    public void digitalInputLevelNeedsTheDebounceTime() throws Exception {
        TrackAirMMKV.instance().save("AT+GTDISMODE1", "1");
        TrackAirMMKV.instance().save("AT+GTDISVALIDATITY_TIME1", "50");
        DisManager.INSTANCE.init();

        // A 50 ms high pulse followed by low is not taken as a level.
        KeyListenerManager.onKeyListener(null, true, KeyListenerManager.KEY_DIS);
        Thread.sleep(50);
        KeyListenerManager.onKeyListener(null, false, KeyListenerManager.KEY_DIS);
        Thread.sleep(1000);
        // 255 is the status left while no level has been taken.
        assertEquals(255, DisManager.INSTANCE.getLastTriggerStatus());

        KeyListenerManager.onKeyListener(null, true, KeyListenerManager.KEY_DIS);
        Thread.sleep(1000);
        // A high held for 1 s is taken: status 1, trigger id 1 for input slot 1.
        assertEquals(1, DisManager.INSTANCE.getLastTriggerStatus());
        assertEquals(1, DisManager.INSTANCE.getLastTriggerId());

        KeyListenerManager.onKeyListener(null, false, KeyListenerManager.KEY_DIS);
        Thread.sleep(1000);
        // A low held for 1 s is taken as 0.
        assertEquals(0, DisManager.INSTANCE.getLastTriggerStatus());
    }
}
