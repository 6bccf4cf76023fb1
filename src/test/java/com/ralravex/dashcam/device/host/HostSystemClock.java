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
 * for every thread that reads them.
 */
@Implements(SystemClock.class)
public class HostSystemClock extends ShadowPausedSystemClock {
    private static volatile long wallClockOffset;
    private static Thread realTime;
    /** Robolectric's uptime and elapsed real time (ns) at the clock thread's last step, and the host's nanoTime then. */
    private static volatile long[] step;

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
                step = new long[] {ShadowPausedSystemClock.uptimeNanos(), ShadowPausedSystemClock.elapsedRealtimeNanos(), now};
            }
        }, "host-clock");
        realTime.setDaemon(true);
        realTime.start();
    }

    /** A clock read: Robolectric's, or ahead of it between the clock thread's steps, the real time gone by. */
    private static long read(long robolectric, int clock) {
        long[] s = step;
        return s == null ? robolectric : Math.max(robolectric, s[clock] + System.nanoTime() - s[2]);
    }

    @Implementation
    protected static long uptimeMillis() {
        return uptimeNanos() / 1_000_000;
    }

    @Implementation
    protected static long uptimeNanos() {
        return read(ShadowPausedSystemClock.uptimeNanos(), 0);
    }

    @Implementation
    protected static long elapsedRealtime() {
        return elapsedRealtimeNanos() / 1_000_000;
    }

    @Implementation
    protected static long elapsedRealtimeNanos() {
        return read(ShadowPausedSystemClock.elapsedRealtimeNanos(), 1);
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
