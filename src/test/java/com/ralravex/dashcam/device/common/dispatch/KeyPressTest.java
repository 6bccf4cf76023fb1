/*
 * Drives the upload key through the device's key broadcast and checks two outcomes. A short press
 * should post a CameraMediaEvent of type 9 on EventBus and leave a BTN message in the TrackAir
 * buffer. Holding the key should leave an SOS message. The test subscribes itself to EventBus to
 * collect clip requests and saves two TrackAir settings before creating the task control manager.
 * It then sends key intents, idling the main looper so the receiver runs, and polls until each
 * result appears or its time runs out.
 */
package com.ralravex.dashcam.device.common.dispatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.task.TrackAirTaskControlManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.common.utils.SoundPoolRing;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The device's key broadcast (RALRAVEX_KEY) reaches KeyListenerReceiver and KeyListenerManager:
 * a press of the upload key asks for a clip and reports BTN; holding it 3 s reports SOS.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyPressTest {
    /**
     * Written by whichever thread posts the event and streamed by the polling loop, so a
     * copy-on-write list lets both proceed without locking.
     */
    private final List<CameraMediaEvent> clipRequests = new CopyOnWriteArrayList<>();
    private Application app;

    /**
     * Receives every CameraMediaEvent posted on the default bus once this instance is registered.
     */
    @Subscribe
    public void onCameraMediaEvent(CameraMediaEvent event) {
        clipRequests.add(event);
    }

    @After
    public void tearDown() {
        // The default bus is shared across tests, so this instance must not stay subscribed after
        // the test.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void uploadKeyPressAndHold() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        // Reports kept in the buffer (AT+GTSRI mode 5); SOS raises the alert and reports (AT+GTSOS mode 2).
        TrackAirMMKV.instance().save("AT+GTSRIREPORT_MODE", "5");
        TrackAirMMKV.instance().save("AT+GTSOSMODE", "2");
        // Registered before any key is sent, so the type-9 clip request cannot be posted unseen.
        EventBus.getDefault().register(this);
        SoundPoolRing.INSTANCE.init(ProtocolControl.get(IProtocolConfig.VOL.class).getTTSVoiceOptionStr());
        // Created only after the two settings above are saved.
        TrackAirTaskControlManager.getInstance(app);

        // Down followed at once by up is a short press, well under the 3 s hold.
        key(KeyListenerManager.KEY_CODE_BTN, true);
        key(KeyListenerManager.KEY_CODE_BTN, false);
        assertTrue(waitFor(() -> clipRequests.stream().anyMatch(e -> e.mEventType == 9), 3000));
        assertTrue(waitFor(() -> reported("BTN"), 3000));

        // Only a down is sent here. The 5000 ms wait gives the 3 s hold time to elapse while the
        // looper keeps being idled.
        key(KeyListenerManager.KEY_CODE_BTN, true);
        assertTrue(waitFor(() -> reported("SOS"), 5000));
        // Releases the key, so it is not left held.
        key(KeyListenerManager.KEY_CODE_BTN, false);
    }

    /**
     * Under Robolectric the broadcast is queued on the main looper, and idling it runs the
     * receiver before this returns.
     */
    private void key(int code, boolean down) {
        Intent intent = new Intent("android.intent.action.RALRAVEX_KEY");
        intent.putExtra(KeyListenerReceiver.EXTRA_RALRAVEX_KEY_CODE, code);
        intent.putExtra(KeyListenerReceiver.EXTRA_RALRAVEX_KEY_ACTION,
                down ? KeyListenerReceiver.KEY_DOWN : KeyListenerReceiver.KEY_UP);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks for an exact match on each buffered message's cmd, so it finds a report that has not
     * yet been sent.
     */
    private static boolean reported(String cmd) {
        return TrackAirBufferManager.getInstance().getAllMessage().stream()
                .anyMatch(m -> cmd.equals(((BaseTrackAirMessage) m).cmd));
    }

    /**
     * Idles the main looper and sleeps 10 ms between checks, so a 3000 ms limit allows roughly 300
     * rounds. The final check means a condition that turns true right at the deadline still
     * passes.
     */
    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
