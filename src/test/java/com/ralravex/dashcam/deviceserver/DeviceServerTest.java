/*
 * Runs the device HTTP server end to end, the way a phone client talks to it. Each test starts
 * DeviceServerService through Robolectric's service controller, waits until port 2345 accepts
 * connections, then sends real HTTP requests from one worker thread while the main looper is idled
 * in a loop, so main-thread work the server queues can run. Files go under a fixed SD card folder
 * whose ralravex tree is wiped before each test, and Settings.Global values are read back to check
 * what the server stored. After each test the service is destroyed and the test waits for the port
 * to close, so the next test's server can bind it again.
 */
package com.ralravex.dashcam.deviceserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralravex.dashcam.common.utils.GlobalConfigShare;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The device HTTP server as the mobile app uses it: DeviceServerService started as Android starts
 * it, real HTTP on 127.0.0.1:2345.
 */
@RunWith(RobolectricTestRunner.class)
// Thumbnails are taken from frames the test registers, not from the host's MP4 reader.
@Config(shadows = ShadowMediaMetadataRetriever.class)
public class DeviceServerTest {

    /**
     * The port here must match the 2345 that waitForPort probes.
     */
    private static final String BASE = "http://127.0.0.1:2345";
    /**
     * get and post send this as the clientId header; oneClientAtATime shows that requests with no
     * id or another id are answered with errorCode 301, while this id is served.
     */
    private static final String CLIENT = "phone-1";
    /** One SD card for the whole run: the server keeps paths under it in static fields. */
    private static final File SD_CARD = new File("target/test-sdcard").getAbsoluteFile();

    /**
     * A single thread, so requests run one at a time and off the main looper, which request keeps
     * idling while it waits; stopServer shuts it down.
     */
    private final ExecutorService http = Executors.newSingleThreadExecutor();
    private Application app;
    /**
     * Kept so stopServer can destroy the same service instance it started.
     */
    private ServiceController<DeviceServerService> service;
    /**
     * ralravex/video on the card, created again empty for each test; video() writes test files
     * beneath it.
     */
    private File videoDir;

    /**
     * One HTTP answer: status, content type, the Set-Cookie headers cut to name=value pairs, and
     * the raw body, which comes from the error stream when the status is 400 or more.
     */
    private static class Response {
        int code;
        String contentType;
        String setCookie;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * Parses the whole body as an object; many endpoints put their payload in "data" as a JSON
         * string, so callers parse that field a second time.
         */
        JSONObject json() {
            return JSON.parseObject(text());
        }
    }

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage must point at SD_CARD before the service is created, so the paths the server
        // derives from it fall under the test card.
        ShadowEnvironment.setExternalStorageDirectory(SD_CARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Removes files from earlier tests, which would otherwise show up in file lists; the
        // mkdirs assertion then fails if the folder could not be cleared.
        deleteRecursively(new File(SD_CARD, "ralravex"));
        videoDir = new File(SD_CARD, "ralravex/video");
        assertTrue(videoDir.mkdirs());

        // Created and started with flags 0 and start id 1, as the system would start the service.
        service = Robolectric.buildService(DeviceServerService.class, new Intent(app, DeviceServerService.class))
                .create().startCommand(0, 1);
        waitForPort(true);
    }

    @After
    public void stopServer() throws Exception {
        service.destroy();
        // Waiting for the port to close lets the next test's server bind 2345 without a clash.
        waitForPort(false);
        // shutdownNow interrupts any request still in flight.
        http.shutdownNow();
    }

    @Test
    public void deviceInfoAndSdCardState() throws Exception {
        File card = new File(SD_CARD, "card");
        card.mkdirs();
        StorageManager storageManager = app.getSystemService(StorageManager.class);
        // A removable, mounted volume rooted at card gives the server an SD card to report.
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("sd", card, "SD card",
                Process.myUserHandle(), "mounted").setIsRemovable(true).build());
        // 1000 blocks in total with 250 free and 250 available, so the expected totalSpace is 1000
        // blocks and usedSpace is 1000 - 250 = 750 blocks, each of ShadowStatFs.BLOCK_SIZE bytes.
        ShadowStatFs.registerStats(card, 1000, 250, 250);
        WifiConfiguration ap = new WifiConfiguration();
        ap.SSID = "DashCam-AP";
        ap.preSharedKey = "secret88";
        // The hotspot configuration set here is what the device info must echo as ssid and
        // password.
        app.getSystemService(WifiManager.class).setWifiApConfiguration(ap);

        JSONObject state = JSON.parseObject(get("/device/get_sdcard_state").json().getString("data"));
        assertEquals("mounted", state.getString("state"));
        assertFalse(state.getBooleanValue("isFormatting"));
        long blockSize = ShadowStatFs.BLOCK_SIZE;
        assertEquals(String.valueOf(1000 * blockSize), state.getString("totalSpace"));
        assertEquals(String.valueOf(750 * blockSize), state.getString("usedSpace"));

        JSONObject answer = get("/device/get_device_info?obtainSdCardInfoInterval=0").json();
        assertTrue(answer.getBooleanValue("success"));
        assertEquals(200, answer.getIntValue("errorCode"));
        JSONObject info = JSON.parseObject(answer.getString("data"));
        assertEquals("R00A09V10", info.getString("application_version"));
        assertEquals("DashCam-AP", info.getString("ssid"));
        assertEquals("secret88", info.getString("password"));
        assertEquals("CV200", info.getString("device_name"));
        assertEquals("FAT32", info.getString("sd_card_format"));
        assertEquals(32, info.getString("imei").length());
        // The reported id must equal the value kept in Settings.Global under "ralravex_id".
        assertEquals(info.getString("imei"), Settings.Global.getString(app.getContentResolver(), "ralravex_id"));
        // With no camera previewing, the preview state carries previewCameraId -1.
        assertTrue(info.getString("cameraPreviewState").contains("\"previewCameraId\":-1"));

        // format: the card is formatted and not left "formatting"
        JSONObject format = get("/device/format_sdcard").json();
        assertTrue(format.getBooleanValue("success"));
        assertEquals("Format Success", format.getString("data"));
        assertFalse(JSON.parseObject(get("/device/get_sdcard_state").json().getString("data")).getBooleanValue("isFormatting"));
    }

    @Test
    public void videoFilesFilteredByTimeEventAndCamera() throws Exception {
        // Names follow date_time_event_camera.mp4, grouped in day and hour folders; the event part
        // (00, 04, D1) and camera part (_1, _2) are what the filters below match.
        File a = video("20240101/10/20240101_100000_00_1.mp4");
        File b = video("20240101/10/20240101_100100_04_2.mp4");
        File c = video("20240101/11/20240101_110000_04_1.mp4");
        File d = video("20240102/09/20240102_090000_D1_1.mp4");

        // With no filter all four files come back in descending name order, d first.
        assertEquals(names(d, c, b, a), names(files("")));
        // A range of two 14-digit times covering 20240101 leaves out d, dated 20240102.
        assertEquals(names(c, b, a), names(files("time_type=20240101000000:20240101235959")));
        assertEquals(names(c, b), names(files("event_type=_04_")));
        // The camera filter is a substring match on "_1.", which picks a, c and d but not b.
        assertEquals(names(d, c, a), names(files("camera_type=_1.")));
        // 8-digit bounds work too; with both filters only c matches all three conditions.
        assertEquals(names(c), names(files("time_type=20240101:20240102&event_type=_04_&camera_type=_1.")));
        // offset=1 skips d and count=2 stops after c and b.
        assertEquals(names(c, b), names(files("count=2&offset=1")));

        JSONObject first = files("count=1").getJSONObject(0);
        assertEquals(d.getAbsolutePath(), first.getString("path"));
        assertEquals(d.length(), first.getLongValue("size"));

        // a custom folder relative to the SD card
        File protectedVideo = new File(SD_CARD, "ralravex/protected/20240103_080000_04_2.mp4");
        write(protectedVideo, "protected");
        assertEquals(names(protectedVideo), names(files("videoRelativePathOfSDCard=ralravex/protected")));

        // the file itself, under its absolute path
        assertEquals("video " + d.getName(), get(d.getAbsolutePath()).text());
        // a file off the card, which the file list never hands out, is not served
        File appFile = new File(app.getFilesDir(), "settings.txt");
        write(appFile, "private");
        assertEquals(404, get(appFile.getAbsolutePath()).code);
    }

    @Test
    public void videoThumbnail() throws Exception {
        File video = video("20240101/10/20240101_100000_00_1.mp4");
        // The shadow hands back this 1280x720 bitmap for the video's path, so a thumbnail can be
        // produced without decoding the MP4.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));

        // no clientId needed for thumbnails
        Response response = request("GET", "/device/get_video_thumbnail_info?videoPath="
                + URLEncoder.encode(video.getAbsolutePath(), "UTF-8"), null, null, null);
        assertEquals(200, response.code);
        assertTrue(response.contentType.startsWith("image/jpeg"));
        // kept in the thumbnail folder the recorder's clean-up watches, named after the video
        File thumbnail = new File(SD_CARD, "ralravex/thumbnail/20240101_100000_00_1.jpg");
        // The body length must equal the stored jpg's length, showing the response is that saved
        // file.
        assertEquals(thumbnail.length(), response.body.length);
        assertTrue(response.body.length > 0);

        // A video path that does not exist gets status 500 and success false.
        Response missing = request("GET", "/device/get_video_thumbnail_info?videoPath="
                + URLEncoder.encode(new File(videoDir, "none.mp4").getAbsolutePath(), "UTF-8"), null, null, null);
        assertEquals(500, missing.code);
        assertFalse(missing.json().getBooleanValue("success"));
    }

    @Test
    public void deleteFiles() throws Exception {
        File a = video("20240101/10/20240101_100000_00_1.mp4");
        File b = video("20240101/10/20240101_100100_04_2.mp4");
        // Entries carry path and name, like the entries the file list returns.
        JSONArray list = new JSONArray();
        JSONObject file = new JSONObject();
        file.put("path", a.getAbsolutePath());
        file.put("name", a.getName());
        list.add(file);
        // a file off the card, which the file list never hands out, stays
        File appFile = new File(app.getFilesDir(), "settings.txt");
        write(appFile, "kept");
        JSONObject other = new JSONObject();
        other.put("path", appFile.getAbsolutePath());
        other.put("name", appFile.getName());
        list.add(other);

        // The list goes as a URL-encoded JSON array in the filesBeDelete form field; only a is
        // removed, while b and the app file remain.
        assertEquals("success", post("/device/delete_file", "filesBeDelete=" + URLEncoder.encode(list.toJSONString(), "UTF-8")).json().getString("data"));
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertTrue(appFile.exists());
        assertEquals(names(b), names(files("")));

        // With no filesBeDelete field the answer is 400 with success false.
        Response missing = post("/device/delete_file", "");
        assertEquals(400, missing.code);
        assertFalse(missing.json().getBooleanValue("success"));
    }

    @Test
    public void driverAssistanceCalibration() throws Exception {
        // Seven pipe-separated extrinsic values, stored and later returned as one string.
        String params = "540|0|100|0|10|20|30";
        // ADAS (type 2) not activated yet
        assertEquals(2, calibrate("type=2&calibration=1&adasExtrinsicParams=" + URLEncoder.encode(params, "UTF-8")).getIntValue("result"));
        GlobalConfigShare.setFrontCamAdasActivated(app, true);
        // Once activated, a set whose first value is 2000 gets result 0, and the set in params
        // gets 1.
        assertEquals(0, calibrate("type=2&calibration=1&adasExtrinsicParams=" + URLEncoder.encode("2000|0|100|0|1|2|3", "UTF-8")).getIntValue("result"));
        assertEquals(1, calibrate("type=2&calibration=1&adasExtrinsicParams=" + URLEncoder.encode(params, "UTF-8")).getIntValue("result"));
        // params=0 returns the stored ADAS parameters exactly as sent.
        assertEquals(params, get("/device/get_driver_assistance_calibration_params?params=0").json().getString("data"));
        // The stored calibration setting begins with the request's type and calibration values,
        // "2,1,".
        assertTrue(Settings.Global.getString(app.getContentResolver(), GlobalConfigShare.KEY_RALRAVEX_CAM_CALIBRATION).startsWith("2,1,"));

        // DMS (type 1) needs the back camera activated and available
        assertEquals(2, calibrate("type=1&calibration=0").getIntValue("result"));
        GlobalConfigShare.setBackCamDmsActivated(app, true);
        GlobalConfigShare.setBackCamAvailable(app, true);
        assertEquals(1, calibrate("type=1&calibration=0").getIntValue("result"));
        assertTrue(Settings.Global.getString(app.getContentResolver(), GlobalConfigShare.KEY_RALRAVEX_CAM_CALIBRATION).startsWith("1,0,"));
    }

    @Test
    public void rtmpStateFiles() throws Exception {
        // Live push: url, camera, start flag, audio, timeout and serial number as form fields.
        JSONObject live = post("/device/update_rtmp_state", "rtmpUrl=" + URLEncoder.encode("rtmp://media.example/live/1", "UTF-8")
                + "&cameraId=1&start=true&pushingAudio=1&pushingTimeout=60&serialNumber=7").json();
        assertEquals("success", live.getString("data"));
        // The server records the push state as JSON in ralravex/rtmp.txt on the card.
        JSONObject rtmp = JSON.parseObject(read(new File(SD_CARD, "ralravex/rtmp.txt")));
        assertEquals("rtmp://media.example/live/1", rtmp.getString("rtmpUrl"));
        assertTrue(rtmp.getBooleanValue("start"));
        assertEquals(1, rtmp.getIntValue("cameraId"));
        // streamType is not sent here, yet the file must hold "0".
        assertEquals("0", rtmp.getString("streamType"));
        assertEquals("7", rtmp.getString("serialNumber"));
        assertTrue(Settings.Global.getString(app.getContentResolver(), "KEY_RTMP_STATE") != null);
        // get_camera_state must report the url the push was started with.
        JSONObject cameraState = JSON.parseObject(get("/device/get_camera_state").json().getString("data"));
        assertEquals("rtmp://media.example/live/1", cameraState.getString("rtmpUrl"));

        // Playback push: the same fields plus video path, stream type, start and end times and
        // frame number.
        JSONObject vod = post("/device/update_rtmp_vdo_state", "rtmpUrl=" + URLEncoder.encode("rtmp://media.example/vod/2", "UTF-8")
                + "&cameraId=2&videoPath=" + URLEncoder.encode("/video/20240101_100000_00_2.mp4", "UTF-8")
                + "&start=true&streamType=1&startTime=20240101100000&endTime=20240101100100&frameNumber=25&serialNumber=8").json();
        assertEquals("success", vod.getString("data"));
        JSONObject rtmpVod = JSON.parseObject(read(new File(SD_CARD, "ralravex/rtmp_vod.txt")));
        assertEquals("rtmp://media.example/vod/2", rtmpVod.getString("rtmpUrl"));
        assertEquals("/video/20240101_100000_00_2.mp4", rtmpVod.getString("videoPath"));
        assertEquals("1", rtmpVod.getString("streamType"));
        assertEquals("20240101100100", rtmpVod.getString("endTime"));
        assertTrue(Settings.Global.getString(app.getContentResolver(), "KEY_RTMP_VOD_STATE") != null);

        // A playback request that carries only url and camera gets 400 with success false.
        Response missing = post("/device/update_rtmp_vdo_state", "rtmpUrl=x&cameraId=2");
        assertEquals(400, missing.code);
        assertFalse(missing.json().getBooleanValue("success"));
    }

    @Test
    public void userRoutesAndIndexPage() throws Exception {
        // The /user routes check path variables, required and optional parameters, GET and POST
        // forms, and a JSON body.
        assertEquals("42", get("/user/get/42").json().getString("data"));
        assertEquals("get", get("/user/mustKey?name=get").json().getString("data"));
        assertEquals("post", post("/user/mustKey", "name=post").json().getString("data"));
        assertEquals("123", get("/user/include?name=123").json().getString("data"));
        assertEquals("Exclude is successful.", get("/user/exclude?name=1").json().getString("data"));
        assertEquals("NoName is successful.", get("/user/noName").json().getString("data"));
        assertEquals("Produce is successful", get("/user/produce").json().getString("data"));
        assertEquals("7", request("POST", "/user/jsonBody", CLIENT, null, "{\"userId\":\"7\",\"userName\":\"n\"}")
                .json().getJSONObject("data").getString("userId"));

        // userInfo asks for a login
        assertEquals(401, get("/user/userInfo").code);
        Response login = post("/user/login", "account=admin&password=pw");
        assertEquals("Login successful.", login.json().getString("data"));
        // Whatever the login sets as a cookie must not hold the password that was sent.
        assertFalse("no password in the cookie", login.setCookie.contains("pw"));
        // The cookie pairs taken from the login answer are sent back, with CLIENT, to get the user
        // info.
        Response user = request("GET", "/user/userInfo", CLIENT, login.setCookie, null);
        assertEquals(200, user.code);
        assertEquals("AndServer", user.json().getJSONObject("data").getString("userName"));

        // "/" forwards to the index page of the server's root folder
        write(new File(DeviceServerService.getRootDir(), "index.html"), "<html>device</html>");
        assertEquals("<html>device</html>", get("/").text());
    }

    @Test
    public void oneClientAtATime() throws Exception {
        // No clientId header: the answer is errorCode 301 "Camera Busy".
        Response anonymous = request("GET", "/device/get_camera_state", null, null, null);
        JSONObject busy = anonymous.json();
        assertFalse(busy.getBooleanValue("success"));
        assertEquals(301, busy.getIntValue("errorCode"));
        assertEquals("Camera Busy", busy.getString("errorMsg"));

        assertTrue(get("/device/get_camera_state").json().getBooleanValue("success"));
        assertEquals(301, request("GET", "/device/get_camera_state", "phone-2", null, null).json().getIntValue("errorCode"));
        // "LocalRequest" as the client id is served, whereas "phone-2" is refused with 301.
        assertTrue(request("GET", "/device/get_camera_state", "LocalRequest", null, null).json().getBooleanValue("success"));
    }

    private JSONObject calibrate(String form) throws Exception {
        // The data field of the answer is itself a JSON string, holding the result code.
        return JSON.parseObject(post("/device/driver_assistance_calibration", form).json().getString("data"));
    }

    private JSONArray files(String form) throws Exception {
        // Every listing must be 200; the names are then taken from the array in data.
        Response response = post("/device/get_video_files_info", form);
        assertEquals(200, response.code);
        return JSON.parseArray(response.json().getString("data"));
    }

    private File video(String relativePath) throws IOException {
        File file = new File(videoDir, relativePath);
        // The content "video <name>" lets tests compare a served file with the one written, and
        // gives each file a non-zero size.
        write(file, "video " + file.getName());
        return file;
    }

    /**
     * Joins names, each followed by a comma, so order and count are compared; for example names(b,
     * a) is "20240101_100100_04_2.mp4,20240101_100000_00_1.mp4,".
     */
    private static String names(File... files) {
        StringBuilder builder = new StringBuilder();
        for (File file : files) {
            builder.append(file.getName()).append(',');
        }
        return builder.toString();
    }

    /**
     * Same format from a JSON list's "name" fields, so the two overloads can be compared with
     * assertEquals.
     */
    private static String names(JSONArray list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.getJSONObject(i).getString("name")).append(',');
        }
        return builder.toString();
    }

    private Response get(String path) throws Exception {
        return request("GET", path, CLIENT, null, null);
    }

    private Response post(String path, String form) throws Exception {
        return request("POST", path, CLIENT, null, form);
    }

    /** Runs the request off the main thread and keeps the main looper going until it is answered. */
    private Response request(String method, String path, String clientId, String cookie, String body) throws Exception {
        Future<Response> future = http.submit(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            if (clientId != null) {
                connection.setRequestProperty("clientId", clientId);
            }
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                connection.setDoOutput(true);
                // A body starting with "{" goes as JSON, any other as a URL-encoded form.
                connection.setRequestProperty("Content-Type", body.startsWith("{")
                        ? "application/json" : "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Response response = new Response();
            response.code = connection.getResponseCode();
            response.contentType = connection.getContentType();
            // Each Set-Cookie value is cut at its first ';' and the pairs joined by "; ", giving a
            // Cookie header; for example "sid=abc; Path=/" becomes "sid=abc".
            java.util.List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                StringBuilder cookies = new StringBuilder();
                for (String setCookie : setCookies) {
                    cookies.append(cookies.length() == 0 ? "" : "; ").append(setCookie.split(";")[0]);
                }
                response.setCookie = cookies.toString();
            }
            // HttpURLConnection throws from getInputStream for status 400 and above, so the error
            // stream is read then; it may be null, which leaves an empty body.
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            response.body = bytes.toByteArray();
            return response;
        });
        // Polls for at most 20 seconds, idling the main looper every 5 ms; if the request is still
        // not done, future.get fails after its one-second wait with a timeout.
        long deadline = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    /**
     * Probes the port by connecting until it matches open, idling the main looper between tries;
     * after 20 seconds it fails the test.
     */
    private static void waitForPort(boolean open) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean isOpen;
            // A connection that succeeds, then is closed at once, counts as open; an IOException
            // counts as closed.
            try (Socket ignored = new Socket("127.0.0.1", 2345)) {
                isOpen = true;
            } catch (IOException e) {
                isOpen = false;
            }
            if (isOpen == open) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("port 2345 still " + (open ? "closed" : "open"));
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are made first, since test files sit in date and hour folders that do not
        // exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or a missing path, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children are removed first because File.delete fails on a non-empty folder; a failed
        // delete is ignored.
        file.delete();
    }
}
