package com.ralravex.dashcam.device.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.provider.Settings;

import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.host.DeviceHost;
import com.ralravex.dashcam.device.host.HostApplication;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.RtmpConnectManager;
import com.ralravex.dashcam.device.preview.rtmp.VideoPreviewPushManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Remote RTMP push from the program's start: the mobile app's request to the device server writes
 * rtmp.txt / rtmp_vod.txt and bumps the global setting; the observers that CarRecorderService's
 * tasks registered hand it to the push managers, whose pushers connect to a server on this machine
 * and report through EventBus. Live push (camera 0), file push and playlist push of recorded files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class RtmpPushTest {
    /** The reports posted, as "streamType:resultCode" at the time of posting. */
    public static class Reports {
        final List<String> codes = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onRtmpState(RtmpState state) {
            codes.add(state.streamType + ":" + state.resultCode);
        }
    }

    private final ExecutorService http = Executors.newSingleThreadExecutor();
    private DeviceHost host;

    @Test
    public void liveFileAndPlaylistPushReachTheServer() throws Exception {
        // The host's device (HostApplication) has the front camera and the H.264 encoder.
        Application app = RuntimeEnvironment.getApplication();
        Reports reports = new Reports();
        EventBus.getDefault().register(reports);
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    accepted.add(server.accept());
                }
            } catch (Exception ignored) {
            }
        });
        acceptor.start();
        String base = "rtmp://127.0.0.1:" + server.getLocalPort();

        host = new DeviceHost();
        // CarRecorderService's recorder tasks register the two observers once ignition is known.
        assertTrue(host.runUntil(() -> observed("KEY_RTMP_STATE") && observed("KEY_RTMP_VOD_STATE"), 60_000));

        // live push of the front camera: connects, reports 100; stopping closes the connection, 200
        String live = base + "/live/cam0";
        assertEquals("success", post("/device/update_rtmp_state", "rtmpUrl=" + enc(live)
                + "&cameraId=0&start=true&pushingAudio=1&pushingTimeout=0&serialNumber=1"));
        // the request is kept on the device's shared storage
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "ralravex/rtmp.txt").toPath()), StandardCharsets.UTF_8).contains(live));
        assertTrue(host.runUntil(() -> accepted.size() == 1 && reports.codes.contains("0:100"), 60_000));
        assertTrue(RtmpConnectManager.getInstance().isRealTimeUrlPlaying(live));
        assertEquals("success", post("/device/update_rtmp_state", "rtmpUrl=" + enc(live)
                + "&cameraId=0&start=false&pushingAudio=1&pushingTimeout=0&serialNumber=2"));
        assertTrue(host.runUntil(() -> reports.codes.contains("0:200") && closed(accepted.get(0)), 60_000));
        assertFalse(RtmpConnectManager.getInstance().isRealTimeUrlPlaying(live));

        // file push of a recording: connects, reports 110, ends with the file (210)
        long now = System.currentTimeMillis() / 1000 * 1000;
        File first = record(app, now - 120_000);
        File second = record(app, now - 60_000);
        assertEquals("success", vod(base + "/vod/file", first.getPath(), "1"));
        assertTrue(host.runUntil(() -> accepted.size() == 2 && reports.codes.contains("1:110"), 60_000));
        assertTrue(host.runUntil(() -> reports.codes.contains("1:210") && closed(accepted.get(1)), 60_000));
        // a recording that is no longer there: the push cannot open it (119)
        assertEquals("success", vod(base + "/vod/gone", new File(first.getParent(), "gone_00_1.mp4").getPath(), "1"));
        assertTrue(host.runUntil(() -> reports.codes.contains("1:119"), 60_000));

        // playlist push of both recordings through the front playback: 130, then 230 after the list
        assertEquals("success", vod(base + "/vod/list", first.getPath() + "," + second.getPath(), "3"));
        assertTrue(host.runUntil(() -> accepted.size() == 3 && reports.codes.contains("3:130"), 60_000));
        assertTrue(host.runUntil(() -> reports.codes.contains("3:230") && closed(accepted.get(2)), 60_000));
        // while slot 1 plays the front camera's list, a list of the other camera takes the free slot 2
        RtmpState front = new RtmpState();
        front.start = true;
        front.streamType = "3";
        front.videoPath = first.getPath();
        front.resultCode = front.getCodeStatus("0");
        RtmpState back = new RtmpState();
        back.streamType = "3";
        back.videoPath = first.getPath().replace("_00_1.mp4", "_00_2.mp4");
        VideoPreviewPushManager.getInstance().mRtmpState1 = front;
        assertTrue(VideoPreviewPushManager.getInstance().hadFreeChannel(back));
        VideoPreviewPushManager.getInstance().mRtmpState1 = null;

        // a live push with a timeout, stopped before it: its timeout does not end the next live push
        long timedStart = System.currentTimeMillis();
        assertEquals("success", post("/device/update_rtmp_state", "rtmpUrl=" + enc(live)
                + "&cameraId=0&start=true&pushingAudio=1&pushingTimeout=10&serialNumber=4"));
        assertTrue(host.runUntil(() -> accepted.size() == 4 && count(reports, "0:100") == 2, 60_000));
        assertEquals("success", post("/device/update_rtmp_state", "rtmpUrl=" + enc(live)
                + "&cameraId=0&start=false&pushingAudio=1&pushingTimeout=10&serialNumber=5"));
        assertTrue(host.runUntil(() -> count(reports, "0:200") == 2, 60_000));
        assertEquals("success", post("/device/update_rtmp_state", "rtmpUrl=" + enc(live)
                + "&cameraId=0&start=true&pushingAudio=1&pushingTimeout=0&serialNumber=6"));
        assertTrue(host.runUntil(() -> accepted.size() == 5 && count(reports, "0:100") == 3, 60_000));
        host.runUntil(() -> false, Math.max(0, timedStart + 12_000 - System.currentTimeMillis()));
        assertEquals(2, count(reports, "0:200"));
        assertTrue(RtmpConnectManager.getInstance().isRealTimeUrlPlaying(live));

        server.close();
        http.shutdownNow();
    }

    private String vod(String url, String videoPath, String streamType) throws Exception {
        return post("/device/update_rtmp_vdo_state", "rtmpUrl=" + enc(url) + "&cameraId=0&videoPath=" + enc(videoPath)
                + "&start=true&streamType=" + streamType + "&startTime=0&endTime=0&frameNumber=5&serialNumber=3");
    }

    private static long count(Reports reports, String code) {
        return reports.codes.stream().filter(code::equals).count();
    }

    private static boolean observed(String key) {
        return !shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(Settings.Global.getUriFor(key)).isEmpty();
    }

    /** Whether the pusher has closed its end of the connection. */
    private static boolean closed(Socket socket) {
        try {
            socket.setSoTimeout(1);
            return socket.getInputStream().read() == -1;
        } catch (java.net.SocketTimeoutException e) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** A 2 s recording (64x48 H.264) under the recorder's file name in the video folder. */
    private static File record(Application app, long start) throws Exception {
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd/HH/");
        java.text.SimpleDateFormat name = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss");
        File file = new File(FileUtils.getVideoPath(app) + day.format(start) + name.format(start) + "_00_1.mp4");
        file.getParentFile().mkdirs();
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48));
        muxer.start();
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(5);
        for (int i = 0; i < 10; i++) {
            Picture picture = Picture.create(64, 48, ColorSpace.YUV420J);
            Arrays.fill(picture.getPlaneData(0), (byte) (i * 10));
            VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, ByteBuffer.allocate(64 * 48 * 3));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, frame.getData().remaining(), i * 200_000L, frame.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, frame.getData(), info);
        }
        muxer.stop();
        muxer.release();
        return file;
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** A form POST as the mobile app makes it; the program runs while it is answered. Returns "data". */
    private String post(String path, String form) throws Exception {
        Future<String> answer = http.submit(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:2345" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("clientId", "phone-1");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        });
        host.runUntil(answer::isDone, 60_000);
        return com.alibaba.fastjson.JSON.parseObject(answer.get()).getString("data");
    }
}
