package com.ralravex.dashcam.device.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.communication.DevicePeers;
import com.ralravex.dashcam.device.executetask.utils.nfc.DeviceNfcManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An nfc event line as ./start takes it: the program switches NFC off at its start; once the PC manage tool
 * has switched it on (AT+NFC=1), a text tag goes through the program's NfcActivity to the reader waiting in
 * DeviceNfcManager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NfcInputTest {
    @Test
    public void textTagReachesTheWaitingReader() throws Exception {
        try (DevicePeers peers = new DevicePeers()) {
            peers.startWithIgnitionOn();
            peers.serial("AT+NFC=1\r\n", "1,1", 60_000);
            ExecutorService reader = Executors.newSingleThreadExecutor();
            AtomicReference<Thread> waiting = new AtomicReference<>();
            Future<String> text = reader.submit(() -> {
                waiting.set(Thread.currentThread());
                return DeviceNfcManager.INSTANCE.readText();
            });
            assertTrue(peers.run(() -> waiting.get() != null && waiting.get().getState() == Thread.State.TIMED_WAITING, 60_000));
            peers.host.deliver("nfc driver 42");
            assertTrue(peers.run(text::isDone, 60_000));
            assertEquals("driver 42", text.get());
            reader.shutdown();
        }
    }
}
