package com.ralravex.dashcam.device.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recording from the start as ./start runs it: with the ignition on, the program's cycle recording takes
 * the host's camera and microphone and writes its MP4 (H.264 and AAC, read back here by jcodec and
 * jcodec's AAC decoder) into the video folder; the device server lists it and answers a frame of it as a JPEG, and a
 * photo asked for by SMS (AT+GTRTO PIC) is written as a JPEG, and sent to the TrackAir server in Base64 when the
 * query asks for that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraRecordingTest {
    private static File card;

    @BeforeClass
    public static void emptyCard() throws Exception {
        card = Files.createTempDirectory("sdcard").toFile();
        System.setProperty("host.sdcard", card.getPath());
    }

    @AfterClass
    public static void removeCard() throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(card.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @Test
    public void recordingFromTheCamerasIsListedAndShownAndAPhotoIsTaken() throws Exception {
        DeviceHost host = new DeviceHost();
        File videos = new File(card, "ralravex/video");
        File[] video = new File[1];
        assertTrue("a finished recording", host.runUntil(() -> (video[0] = find(videos, ".mp4")) != null, 240_000));

        try (SeekableByteChannel channel = NIOUtils.readableChannel(video[0])) {
            MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(channel);
            assertEquals(Codec.H264, mp4.getVideoTracks().get(0).getMeta().getCodec());
            DemuxerTrack audio = mp4.getAudioTracks().get(0);
            assertEquals(Codec.AAC, audio.getMeta().getCodec());
            ByteBuffer frame = audio.nextFrame().getData();
            AudioBuffer pcm = new AACDecoder(frame.duplicate()).decodeFrame(frame, ByteBuffer.allocate(8192));
            assertEquals(44100, pcm.getFormat().getSampleRate());
            assertEquals(1024 * 2, pcm.getData().remaining());
        }

        String list = http(host, "POST", "/device/get_video_files_info", "count=10");
        JSONArray files = JSON.parseArray(JSON.parseObject(list).getString("data"));
        assertTrue(list, files.toString().contains(video[0].getName()));

        byte[] jpeg = http(host, "GET", "/device/get_video_thumbnail_info?videoPath="
                + URLEncoder.encode(video[0].getAbsolutePath(), "UTF-8"), null).getBytes(StandardCharsets.ISO_8859_1);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Mostly the camera's grey (Y 40: 28,28,28 in RGB), beside its bar and the watermark.
        int grey = 0;
        int all = 0;
        for (int y = 0; y < thumbnail.getHeight(); y += 8) {
            for (int x = 0; x < thumbnail.getWidth(); x += 8, all++) {
                grey += Math.abs(Color.red(thumbnail.getPixel(x, y)) - 28) <= 6 ? 1 : 0;
            }
        }
        assertTrue("grey " + grey + " of " + all, grey > all * 8 / 10);

        host.receiveSms("+15550100", "AT+GTRTO=cv200,3B,2,0,,,,,,,,0001$");
        // The photo is written to the picture folder, then moved to the upload folder.
        File[] photo = new File[1];
        assertTrue("a photo", host.runUntil(() -> ((photo[0] = find(new File(card, "ralravex/pic"), "_1.jpg")) != null
                || (photo[0] = find(new File(card, "ralravex/tmp"), "_1.jpg")) != null)
                && BitmapFactory.decodeFile(photo[0].getPath()) != null, 60_000));

        // Upload type 1 sends the picture to the TrackAir server as Base64 text in packets: a real-time
        // one (query type 1, the +UPLOAD status 210), then the same JPEG as a picture on the card (query
        // type 0, 200).
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            StringBuffer received = new StringBuffer();
            Thread reader = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket link = server.accept(); InputStream in = link.getInputStream()) {
                        for (int b; (b = in.read()) != -1; ) {
                            received.append((char) b);
                        }
                    } catch (IOException e) {
                        // the device dropped the link (it connects again), or the server closed
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
            host.receiveSms("+15550100", "AT+GTSRI=cv200,3,,1,127.0.0.1," + server.getLocalPort() + ",,0,,5,0,0,1,,,0002$");
            assertTrue("the server link", host.runUntil(() -> received.indexOf("$") >= 0, 120_000));
            // A real-time picture asked for within a second of the last is dropped as the same event.
            host.run(2_000);
            host.receiveSms("+15550100", "AT+GTRTO=cv200,3B,1,0,,,1,,,,,0003$");
            byte[] realTime = picture(host, received, "210");
            assertNotNull(BitmapFactory.decodeByteArray(realTime, 0, realTime.length));

            File sent = find(new File(card, "ralravex/pic"), ".jpg.base64");
            String name = sent.getName().substring(0, sent.getName().length() - ".jpg.base64".length());
            Files.write(new File(sent.getParentFile(), name + ".jpg").toPath(), realTime);
            host.receiveSms("+15550100", "AT+GTRTO=cv200,3B,0," + name + ",,,1,,,,,0004$");
            assertArrayEquals(realTime, picture(host, received, "200"));
        }
    }

    /** The picture in the server's +RESP:GTPIC packets of that status, once all have come, Base64-decoded. */
    private static byte[] picture(DeviceHost host, StringBuffer received, String status) {
        Pattern packet = Pattern.compile("\\+RESP:GTPIC,[^,]*,[^,]*,[^,]*," + status + ",[^,]*,(\\d+),(\\d+),\\d+,([^,]*),");
        TreeMap<Integer, String> packets = new TreeMap<>();
        assertTrue("the packets of " + status, host.runUntil(() -> {
            Matcher m = packet.matcher(received.toString());
            int total = -1;
            while (m.find()) {
                total = Integer.parseInt(m.group(1));
                packets.put(Integer.parseInt(m.group(2)), m.group(3));
            }
            return packets.size() == total;
        }, 120_000));
        return Base64.getDecoder().decode(String.join("", packets.values()));
    }

    private static File find(File dir, String suffix) {
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                File found = entry.isDirectory() ? find(entry, suffix) : entry.getName().endsWith(suffix) ? entry : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A request to the device server, answered while the host runs the program. */
    private static String http(DeviceHost host, String method, String path, String form) throws Exception {
        ExecutorService client = Executors.newSingleThreadExecutor();
        Future<String> answer = client.submit(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:2345" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("clientId", "camera-test");
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.ISO_8859_1);
            }
        });
        host.runUntil(answer::isDone, 60_000);
        client.shutdownNow();
        return answer.get();
    }
}
