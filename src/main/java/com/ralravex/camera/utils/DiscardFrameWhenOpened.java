/*
 * Decides whether incoming frames are dropped during a fixed window that starts at the first frame
 * checked. newInstance returns null for a non-positive window. isDiscard starts the clock on its
 * first call and returns true until the window has passed. It then logs the dropped count, zeroes
 * its state and returns false from then on. Every false result calls the completion consumer, so
 * the consumer runs for each frame after the window, not just once.
 */
package com.ralravex.camera.utils;

import android.os.SystemClock;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.LoggerUtil;

public class DiscardFrameWhenOpened {
    private final Consumer<Void> onDiscardCompletedConsumer;
    private int discardedFrameCount;
    /**
     * elapsedRealtime of the first frame checked; 0 means the window has not started yet.
     */
    private long systemClockForDiscardFrame;
    private int discardFrameWhenOpenedInMs;

    private DiscardFrameWhenOpened(int discardFrameWhenOpenedInMs, Consumer<Void> onDiscardCompleted) {
        this.onDiscardCompletedConsumer = onDiscardCompleted;
        this.discardedFrameCount = 0;
        systemClockForDiscardFrame = 0;
        this.discardFrameWhenOpenedInMs = discardFrameWhenOpenedInMs;
    }

    /**
     * @param discardFrameWhenOpenedInMs discard duration in ms
     * @return null if the duration is not positive
     */
    public static DiscardFrameWhenOpened newInstance(int discardFrameWhenOpenedInMs, Consumer<Void> onDiscardCompleted) {
        if (discardFrameWhenOpenedInMs <= 0) {
            return null;
        }
        return new DiscardFrameWhenOpened(discardFrameWhenOpenedInMs, onDiscardCompleted);
    }

    public int getDiscardFrameWhenOpenedInMs() {
        return discardFrameWhenOpenedInMs;
    }

    public boolean isDiscard(String tag) {
        if (discardFrameWhenOpenedInMs > 0) {
            if (systemClockForDiscardFrame == 0) {
                discardedFrameCount = 1;
                systemClockForDiscardFrame = SystemClock.elapsedRealtime();
                return true;
            }

            // Example: with a 500 ms window starting at 10000, frames before 10500 are dropped,
            // and the first check at 10500 or later ends the window.
            if ((SystemClock.elapsedRealtime() - systemClockForDiscardFrame) < discardFrameWhenOpenedInMs) {
                discardedFrameCount += 1;
                return true;
            }

            LoggerUtil.e("0C", tag, "discardFrameWhenOpenedInMs=" + discardFrameWhenOpenedInMs + "," + "discardFrame=" + discardedFrameCount);

            // A zero window makes every later call skip straight to the consumer.
            discardFrameWhenOpenedInMs = 0;
            systemClockForDiscardFrame = 0;
            discardedFrameCount = 0;
        }

        onDiscardCompletedConsumer.accept(null);
        return false;
    }
}
