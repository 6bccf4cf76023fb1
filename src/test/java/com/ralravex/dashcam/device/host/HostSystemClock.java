package com.ralravex.dashcam.device.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The device's real-time clock: SystemClock.setCurrentTimeMillis sets the wall clock, as on Android, and
 * leaves the uptime clock alone (Robolectric moves its uptime clock instead). The host's own clock can't be
 * set, so the device's wall clock is kept as an offset from it. While the host runs the program
 * ({@link #runInRealTime}), the uptime and elapsed-real-time clocks move on with real time, as on the device,
 * for every thread that reads them, and SystemClock.sleep waits in real time (Robolectric moves its clock on
 * by the time asked instead, for every thread). Every read is Robolectric's clock, the one its loopers and
 * Choreographer read too (a read ahead of it makes a traversal due later than the frame that should run it,
 * and the view's sync barrier then holds up the main looper for good).
 */
@Implements(SystemClock.class)
public class HostSystemClock extends ShadowPausedSystemClock {
    private static volatile long wallClockOffset;
    private static volatile Thread realTime;

    /**
     * From now on a thread of the host's moves the clock on by the real time gone by, each millisecond; the
     * loopers run what falls due (the main looper at its next idle). Robolectric's clock stays paused before.
     */
    public static synchronized void runInRealTime() {
        if (realTime != null) {
            return;
        }
        realTime = new Thread(() -> {
            long last = System.nanoTime();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                last = now;
            }
        }, "host-clock");
        realTime.setDaemon(true);
        realTime.start();
    }

    /**
     * As on Android: waits until the uptime clock has moved on by that much, an interrupt noted and set again at
     * the end. Before the host runs in real time, Robolectric's paused clock moves on instead.
     */
    @Implementation
    protected static void sleep(long millis) {
        if (realTime == null) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long end = uptimeMillis() + millis;
        boolean interrupted = false;
        for (long left = millis; left > 0; left = end - uptimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static boolean setCurrentTimeMillis(long millis) {
        wallClockOffset = millis - System.currentTimeMillis();
        return true;
    }

    /** The device's wall clock (what System.currentTimeMillis() reads on the device after a set). */
    public static long deviceTimeMillis() {
        return System.currentTimeMillis() + wallClockOffset;
    }
}
