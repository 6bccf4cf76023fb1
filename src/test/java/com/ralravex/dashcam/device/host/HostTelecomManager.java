package com.ralravex.dashcam.device.host;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone network's side of TelecomManager: each ringing call the program answers or ends is printed
 * and kept, in order.
 */
@Implements(TelecomManager.class)
public class HostTelecomManager extends ShadowTelecomManager {
    /** "answer" or "end", one per call handled. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void acceptRingingCall() {
        CALLS.add("answer");
        System.out.println("host: call answered");
    }

    @Implementation
    @Override
    public boolean endCall() {
        CALLS.add("end");
        System.out.println("host: call ended");
        return true;
    }
}
