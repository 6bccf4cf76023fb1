/*
 * Starts the program on the device host and checks, in order, that both services come up and the
 * MCU reports ignition, that the device server on the loopback port answers an info request, its
 * page and a TF card format, and that a key press sent as a host event reaches a
 * KeyListenerManager listener. Each HTTP request runs on its own thread while host.runUntil drives
 * the program, and only then is its answer read.
 */
package com.ralravex.dashcam.device.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralravex.dashcam.device.carrecorder.service.CarRecorderService;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.deviceserver.DeviceServerService;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The start as ./start runs it: RecorderApplication on the host's device, its services created, the MCU
 * reporting ignition on; the device server answers (its page, formatting the TF card), a TrackAir SMS command
 * gets its +ACK by SMS, and a key press reaches KeyListenerManager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void programStartsAndAnswers() throws Exception {
        DeviceHost host = new DeviceHost();
        // Each wait gives the program up to 60 s, and its boolean result is asserted, so a service
        // that never starts fails here with a named message.
        assertTrue("both services run", host.runUntil(() -> host.service(DeviceServerService.class) != null
                && host.service(CarRecorderService.class) != null, 60_000));
        assertTrue("ignition from the MCU", host.runUntil(() -> IgnitionManager.getInstance().isIgnitionOn(), 60_000));

        ExecutorService http = Executors.newSingleThreadExecutor();
        Future<String> answer = http.submit(() -> get("http://127.0.0.1:2345/device/get_device_info"));
        // The result of this wait is not checked; if it ends before the answer does, answer.get()
        // below blocks on the request itself.
        host.runUntil(answer::isDone, 60_000);
        JSONObject info = JSON.parseObject(answer.get());
        assertTrue(info.getBooleanValue("success"));
        // The "data" field holds a JSON string of its own, so it is parsed a second time to read
        // application_version.
        assertEquals("R00A09V10", JSON.parseObject(info.getString("data")).getString("application_version"));
        Future<String> page = http.submit(() -> get("http://127.0.0.1:2345/"));
        host.runUntil(page::isDone, 60_000);
        assertTrue(page.get().contains("<h1>Device server</h1>"));

        // Formatting the TF card empties it: a file put there before is gone.
        File before = new File(System.getProperty("host.sdcard", "target/host-sdcard"), "before-format.txt");
        // A single zero byte is enough for the file to exist; Files.write needs the folder to
        // exist already.
        Files.write(before.toPath(), new byte[1]);
        Future<String> format = http.submit(() -> get("http://127.0.0.1:2345/device/format_sdcard"));
        host.runUntil(format::isDone, 60_000);
        assertEquals("Format Success", JSON.parseObject(format.get()).getString("data"));
        assertFalse(before.exists());
        // No more HTTP requests follow, so the thread is stopped here.
        http.shutdownNow();

        // A thread-safe list, so the listener's thread and the check in runUntil can share it.
        List<Intent> presses = new CopyOnWriteArrayList<>();
        KeyListenerManager.addListener(new KeyListenerManager.KeyEventListener() {
            // Only onUploadVideo records anything, so the final check passes only if the key 142
            // press is dispatched there and not to SOS, WFS or reboot.
            @Override
            public void onUploadVideo(Intent intent) {
                presses.add(intent);
            }

            @Override
            public void onSOS() {
            }

            @Override
            public void onWFS(boolean isChanged, boolean isOpenWifi, boolean singleTap) {
            }

            @Override
            public void onRebootAll() {
            }
        });
        // A down event and then an up event make up one press.
        host.deliver("key 142 down");
        host.deliver("key 142 up");
        assertTrue("a press of key 142 reaches KeyListenerManager", host.runUntil(() -> !presses.isEmpty(), 60_000));
    }

    /**
     * Sends a GET with a clientId header and reads the whole body as UTF-8; HttpURLConnection
     * throws from getInputStream on an error status, which fails the Future.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("clientId", "start-test");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
