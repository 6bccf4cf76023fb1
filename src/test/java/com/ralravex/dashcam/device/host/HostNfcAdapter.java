package com.ralravex.dashcam.device.host;

import android.content.Intent;
import android.nfc.NfcAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The device's NFC reader: switched on or off, it announces its new state (ACTION_ADAPTER_STATE_CHANGED),
 * as the platform does; Robolectric's adapter only changes it.
 */
@Implements(NfcAdapter.class)
public class HostNfcAdapter extends ShadowNfcAdapter {
    @Implementation
    @Override
    protected boolean enable() {
        return announce(super.enable(), NfcAdapter.STATE_ON);
    }

    @Implementation
    @Override
    protected boolean disable() {
        return announce(super.disable(), NfcAdapter.STATE_OFF);
    }

    private static boolean announce(boolean done, int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state));
        return done;
    }
}
