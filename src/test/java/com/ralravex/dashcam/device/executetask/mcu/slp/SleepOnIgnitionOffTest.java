package com.ralravex.dashcam.device.executetask.mcu.slp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.executetask.PtyPort;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.mcu.task.HBDTask;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The MCU (played here on /dev/ttyHSL2) reports ignition off: once nothing holds the device awake (recording
 * stopped, the ignition-off position given up after 150 s without a fix), SleepManager closes the device's
 * resources and, after its settling time, switches the outputs off (IOC) and asks the MCU to sleep (SLP)
 * until 20 s before the next timed task; when the board wakes (the screen comes on) the program sends RDY again
 * and its heartbeats start again.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepOnIgnitionOffTest {
    @Test
    public void ignitionOffPutsTheDeviceToSleep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("860000000000007");
        MMKVManager.init(app);
        Utils.init(app);
        try (PtyPort mcu = new PtyPort("ttyHSL2")) {
            System.setProperty("robolectric.bindRealServices", "true");
            GNSSManager.init();
            McuTaskControlManager.getInstance().init();
            for (int i = 0; i < 6000 && !CommunicationManager.getInstance(app).isSerialPortInit(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull(mcu.next("+RDY"::equals, 5));
            mcu.write("+ACK:RDY,B1.0,M1.02,R1.03,0,1,SN12345\r\n");
            assertNotNull(mcu.next(l -> l.startsWith("+HBD:"), 5));
            mcu.write("AT+PWR=1,1,1,1,12000,0,12000,4000,90\r\n");
            assertNotNull(mcu.next("+PWR:OK"::equals, 5));
            mcu.write("AT+IGN=1\r\n");
            assertNotNull(mcu.next("+IGN:OK"::equals, 5));
            assertTrue(IgnitionManager.getInstance().isIgnitionOn());

            mcu.write("AT+IGN=0\r\n");
            assertNotNull(mcu.next("+IGN:OK"::equals, 5));
            // No GNSS fix comes for the ignition-off position: the 150 s the device waits for one go by.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(151));
            long off = System.currentTimeMillis();
            List<String> frames = new ArrayList<>();
            String slp = mcu.next(frame -> frames.add(frame) && frame.startsWith("+SLP"), 40);
            assertNotNull("SLP after ignition off, frames " + frames, slp);
            assertTrue("resources settle first", System.currentTimeMillis() - off >= SleepManager.MIN_CLOSE_RES_TIME);
            assertTrue("outputs off before sleep " + frames, frames.contains("+IOC:0"));
            // Asleep until 20 s before the next timed task, in seconds: here the DOG reboot, 7 days from today at
            // 02:00, so more than a week away between midnight and 02:00, and always less than 8 days.
            long seconds = Long.parseLong(slp.substring("+SLP:".length()));
            assertTrue(slp, seconds > 0 && seconds <= (SleepManager.MAX_SLEEP_INTERVAL + 86_400_000L - SleepManager.ADVANCE_STARTUP_TIME) / 1000);

            // The MCU takes the board to sleep (the screen goes off) and wakes it at the ignition or the SLP time
            // (the screen comes on): the program starts its MCU link again, RDY and then heartbeats.
            mcu.write("+ACK:SLP,OK\r\n");
            for (int i = 0; i < 6000 && !HBDTask.getInstance().isStop(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            PowerManager power = app.getSystemService(PowerManager.class);
            shadowOf(power).turnScreenOn(false);
            shadowOf(power).turnScreenOn(true);
            assertNotNull("RDY on waking", mcu.next("+RDY"::equals, 60));
            mcu.write("+ACK:RDY,B1.0,M1.02,R1.03,0,8,SN12345\r\n");
            assertNotNull("heartbeats on waking", mcu.next(l -> l.startsWith("+HBD:"), 60));
        }
    }
}
