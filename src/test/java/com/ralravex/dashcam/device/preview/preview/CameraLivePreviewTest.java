package com.ralravex.dashcam.device.preview.preview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.host.DeviceHost;
import com.ralravex.dashcam.device.host.HostApplication;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The local live preview from the start: a phone on the front camera's WebSocket server gets the camera's
 * H.264 stream, its key frames led by the stream's SPS and PPS, so that it can decode them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class CameraLivePreviewTest {
    @Test
    public void phoneGetsKeyFramesItCanDecode() throws Exception {
        List<byte[]> received = new CopyOnWriteArrayList<>();
        PreviewPhone phone = new PreviewPhone(received);
        DeviceHost host = new DeviceHost();
        assertTrue("the preview server", host.runUntil(() -> {
            try (Socket server = new Socket("127.0.0.1", PreviewServer.PORT_FRONT)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 120_000));
        assertTrue(phone.connectBlocking(60, TimeUnit.SECONDS));
        long[] heartbeat = {0};
        byte[][] key = new byte[1][];
        assertTrue("a key frame with SPS", host.runUntil(() -> {
            // The server drops a phone that says nothing for 6 s.
            if (System.currentTimeMillis() - heartbeat[0] > 1000) {
                phone.send("heartbeat");
                heartbeat[0] = System.currentTimeMillis();
            }
            for (byte[] frame : received) {
                if ((frame[4] & 0x1F) == PreviewServer.NAL_SPS) {
                    key[0] = frame;
                }
            }
            return key[0] != null;
        }, 60_000));
        phone.closeBlocking();
        Picture picture = Picture.create(1920, 1088, ColorSpace.YUV420J);
        assertNotNull(new H264Decoder().decodeFrame(ByteBuffer.wrap(key[0]), picture.getData()));
    }
}
