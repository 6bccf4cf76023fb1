package com.ralravex.testhost;

import android.os.MessageQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * A looper's wait for its next message as on the device, where the wait (epoll) doesn't see the thread's
 * interrupt flag: the flag stays set for the code that runs next, and the wait goes on. Robolectric's
 * wait sets the flag again and returns at once, so a looper thread that was interrupted while idle (the
 * program's Nv12Encoder interrupts its own when a photo is done) would spin for good.
 */
@Implements(MessageQueue.class)
public class HostMessageQueue extends ShadowPausedMessageQueue {
    @Override
    @Implementation
    protected void nativePollOnce(long ptr, int timeoutMillis) {
        boolean interrupted = Thread.interrupted();
        try {
            super.nativePollOnce(ptr, timeoutMillis);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
