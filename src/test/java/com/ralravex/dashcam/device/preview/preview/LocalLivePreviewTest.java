/*
 * Drives RemotePreviewBusiness directly, without DeviceHost: a PreviewPhone connecting to the
 * front port must trigger onPreviewFrontStart, after which frames passed to fillFrontFrameData
 * arrive at the phone as binary messages. The SPS/PPS frame never arrives alone; it comes back in
 * front of the next IDR frame. After the phone asks for key frames only, P frames are no longer
 * delivered.
 */
package com.ralravex.dashcam.device.preview.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.IRtmpSenderListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The local live preview: a phone connecting to the front camera's WebSocket server starts the
 * front preview, and the H.264 frames handed to the business reach it, key frames with the last
 * SPS/PPS in front.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLivePreviewTest {
    /**
     * SPS_PPS is 16 bytes, IDR 8 and P 7, so a key frame with SPS/PPS in front is 24 bytes long.
     */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, 1, 2, 3};
    private static final byte[] P = {0, 0, 0, 1, 0x41, 4, 5};

    @Test
    public void phoneGetsTheFrontCameraFramesKeyFramesWithSpsPps() throws Exception {
        // The program's logger is first used on the main thread at its start, as here.
        LoggerUtil.i("0C03", "LocalLivePreviewTest", "start");
        RemotePreviewBusiness business = RemotePreviewBusiness.getInstance(RuntimeEnvironment.getApplication());
        CountDownLatch frontStarted = new CountDownLatch(1);
        // The listener is set before the phone connects, so the front start cannot happen before
        // anyone is listening for it.
        business.setRemotePreviewListener(new IRemotePreviewListener() {
            @Override
            public void onPreviewFrontStart(RtmpState rtmpState, IRtmpSenderListener listener) {
                frontStarted.countDown();
            }

            // Only the front start matters to this test; the other callbacks do nothing.
            @Override
            public void onPreviewFrontStop() {
            }

            @Override
            public void onPreviewBackStart(RtmpState rtmpState, IRtmpSenderListener listener) {
            }

            @Override
            public void onPreviewBackStop() {
            }
        });
        // A blocking queue lets poll wait, with a timeout, for messages that the WebSocket thread
        // adds.
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        PreviewPhone phone = new PreviewPhone(received);
        assertTrue(phone.connectBlocking(5, TimeUnit.SECONDS));
        assertTrue(frontStarted.await(5, TimeUnit.SECONDS));

        // SPS_PPS goes first so that it is held for the IDR frame that follows; the phone gets
        // nothing for it on its own.
        business.fillFrontFrameData(SPS_PPS);
        business.fillFrontFrameData(IDR);
        business.fillFrontFrameData(P);

        // poll returns null after 5 s without a message, and that null fails the array comparison.
        byte[] key = received.poll(5, TimeUnit.SECONDS);
        byte[] expected = new byte[SPS_PPS.length + IDR.length];
        System.arraycopy(SPS_PPS, 0, expected, 0, SPS_PPS.length);
        System.arraycopy(IDR, 0, expected, SPS_PPS.length, IDR.length);
        assertArrayEquals(expected, key);
        // A P frame arrives exactly as it was handed over, with nothing in front.
        assertArrayEquals(P, received.poll(5, TimeUnit.SECONDS));

        // A phone on a slow link asks for key frames only.
        phone.send("REQUEST_JUST_SEND_KEY_FRAME");
        // The text request reaches the server asynchronously; the pause lets it take effect before
        // the next frames are handed over.
        Thread.sleep(300);
        business.fillFrontFrameData(P);
        business.fillFrontFrameData(IDR);
        // Had the P frame been sent, it would arrive first with length 7; getting 24 (16 + 8)
        // shows the IDR frame came first.
        assertEquals(SPS_PPS.length + IDR.length, received.poll(5, TimeUnit.SECONDS).length);
        // Nothing else arrives within 300 ms, so the P frame was dropped and not just delayed.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        phone.closeBlocking();
    }
}
