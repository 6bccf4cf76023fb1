/*
 * Makes two checks on the licence gate for the DmsManager instance keyed "1". First, with an
 * unusable licence file in place, a config change leaves that instance neither activated nor
 * enabled, and the back camera DMS flag off. Second, a posted DriverAssistantActiveEvent sends one
 * activation request to a local HTTP server whose reply carries status 403, and that reply text is
 * kept as the last activation error. Each test initialises MMKV itself.
 */
package com.ralravex.dashcam.device.carrecorder.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.device.executetask.utils.DmsStatus;
import com.ralravex.dashcam.device.executetask.utils.DriverAssistantActiveEvent;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ADAS/DMS stay behind the licence: DmsManager asks the engine, which refuses the licence text, so
 * DMS stays off; the licence server's refusal is kept as the last activation error.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DmsLicenceTest {
    @Test
    public void dmsStaysOffBehindTheLicenceCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        // A licence text where the server's licence is kept.
        File license = new File(DmsStatus.LICENSE_PATH_DMS);
        license.getParentFile().mkdirs();
        Files.write(license.toPath(), "not-a-licence".getBytes(StandardCharsets.UTF_8));

        DmsManager dms = DmsManager.getInstance("1");
        // The config change is what makes the manager read the licence.
        dms.onConfigChange();

        assertFalse(DmsStatus.INSTANCE.isActivated("1"));
        assertFalse(DmsStatus.INSTANCE.isEnabled("1"));
        assertFalse(GlobalConfigShare.isBackCamDms(app));
    }

    @Test
    public void licenceServerRefusalIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "{\"status\":\"403\"}".getBytes(StandardCharsets.UTF_8);
            // The transport answers HTTP 200, and the 403 exists only in the JSON body. The
            // refusal therefore has to be read from the body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Saving this URL sends activation requests to the local server instead of the real
            // licence service.
            DmsStatus.INSTANCE.saveDmsLicenseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/activate");
            DmsManager.getInstance("1");
            // The event is posted on the default EventBus for the instance keyed "1" with a user
            // key, which starts the activation.
            EventBus.getDefault().post(new DriverAssistantActiveEvent("1", "user-key"));
            // Polls every 50 ms, up to 200 times (about 10 s), until an activation error has been
            // recorded.
            for (int i = 0; i < 200 && DmsStatus.getDssLastActivationError() == null; i++) {
                Thread.sleep(50);
            }
            // Exactly one request reached the server during the wait.
            assertEquals(1, requests.get());
            assertTrue(DmsStatus.getDssLastActivationError().contains("\"status\":\"403\""));
            assertFalse(DmsStatus.INSTANCE.isActivated("1"));
        } finally {
            // Stopping with no delay frees the port even when an assertion above has failed.
            server.stop(0);
        }
    }
}
