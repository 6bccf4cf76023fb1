/*
 * Tests that NDEF text tags delivered to NfcActivity reach a caller blocked in
 * DeviceNfcManager.readText. Before each test the package manager reports the NFC feature and the
 * shadow adapter is enabled. readText starts the reader on the executor thread and returns only
 * once that thread is in a timed wait, so the tag arrives after the reader waits. The activity is
 * then built with a tag intent, either directly or from the foreground-dispatch PendingIntent the
 * resumed activity registered.
 */
package com.ralravex.dashcam.device.executetask.utils.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.ralravex.dashcam.common.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NfcDispatchTest {
    private Application app;
    private NfcAdapter adapter;
    /**
     * A single thread: each readText call runs there, one after another.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();

    @Before
    public void nfcOn() {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        // Without the NFC feature NfcAdapter.getDefaultAdapter returns null.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void tagsDispatchedToNfcActivityReachTheWaitingReader() throws Exception {
        // A tag the system hands to NfcActivity through its manifest filter.
        Future<String> first = readText();
        Robolectric.buildActivity(NfcActivity.class, textTag("driver 42")).setup();
        // Allows up to 5 s for the reader's result.
        assertEquals("driver 42", first.get(5, TimeUnit.SECONDS));

        // While resumed, NfcActivity holds the foreground dispatch: the next tag comes back to it.
        PendingIntent dispatch = shadowOf(adapter).getIntent();
        // Non-null only once the resumed activity has enabled foreground dispatch.
        assertNotNull(dispatch);
        Future<String> second = readText();
        // Fills the pending intent with the new tag; the shadow application records the resulting
        // start instead of running it.
        dispatch.send(app, 0, textTag("driver 7"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NfcActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from that intent hands the second tag to the waiting reader.
        Robolectric.buildActivity(NfcActivity.class, started).setup();
        assertEquals("driver 7", second.get(5, TimeUnit.SECONDS));
    }

    /** A text record flagged UTF-16 (status byte bit 7) is read as its text, after the language code. */
    @Test
    public void utf16TextRecordIsRead() throws Exception {
        byte[] text = "driver 42".getBytes(StandardCharsets.UTF_16BE);
        byte[] payload = new byte[3 + text.length];
        // Status byte 0x82: bit 7 marks UTF-16 and the low bits give a language code length of 2.
        // So "en" fills bytes 1-2, and the 18 UTF-16BE bytes of "driver 42" start at byte 3, for a
        // 21-byte payload.
        payload[0] = (byte) 0x82;
        payload[1] = 'e';
        payload[2] = 'n';
        System.arraycopy(text, 0, payload, 3, text.length);
        Future<String> read = readText();
        Robolectric.buildActivity(NfcActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload))})).setup();
        assertEquals("driver 42", read.get(5, TimeUnit.SECONDS));
    }

    /**
     * Builds an ACTION_NDEF_DISCOVERED intent holding one message with one English text record.
     */
    private static Intent textTag(String text) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", text))});
    }

    /** Starts DeviceNfcManager.readText on its own thread and returns once it waits for a tag. */
    private Future<String> readText() throws InterruptedException {
        AtomicReference<Thread> thread = new AtomicReference<>();
        Future<String> text = reader.submit(() -> {
            thread.set(Thread.currentThread());
            return DeviceNfcManager.INSTANCE.readText();
        });
        // Polls every 5 ms; the null check covers the moment before the task has started.
        while (thread.get() == null || thread.get().getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        return text;
    }
}
