package com.ralravex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.core.util.Pair;

import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.encoder.video.MuxerMP4Encoder;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.camera.watermark.WatermarkManager;
import com.ralravex.camera.watermark.info.FrameInfo;
import com.ralravex.camera.watermark.info.TextWatermarkInfo;
import com.ralravex.cv200.camera.watermark.TextViewProvider;
import com.ralravex.dashcam.common.utils.MediaUtils;
import com.ralravex.testhost.HostAvcEncoder;
import com.ralravex.testhost.HostMetadataRetriever;
import com.ralravex.testhost.HostMp4Extractor;
import com.ralravex.testhost.HostMp4Muxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * NV12 frames fed to the camera's stream request as the camera would deliver them go through the
 * H.264 encoder, scaled to its size and with the watermark drawn in, into MP4 files of the
 * recorder's muxer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostAvcEncoder.class, HostMp4Muxer.class, HostMp4Extractor.class, HostMetadataRetriever.class})
public class RecorderEncoderPathTest {
    private static final int W = 160;
    private static final int H = 96;
    /** The camera delivers twice the encoder's size. */
    private static final int CAMERA_W = W * 2;
    private static final int CAMERA_H = H * 2;
    private static final int REQUEST_ID = 20;

    private StreamRequest openCamera(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        CameraIntegrationManager.INSTANCE.init(context, new CameraIntegrationManager.CameraTypeInfo("0", true, false, 30));
        assertTrue(CameraIntegrationManager.INSTANCE.openCamera("0"));
        StreamRequest request = new StreamRequest("0", CAMERA_W, CAMERA_H);
        CameraIntegrationManager.INSTANCE.addRequest("0", REQUEST_ID, request);
        assertTrue(CameraIntegrationManager.INSTANCE.requestReady("0"));
        return request;
    }

    private static void feed(StreamRequest request, int frames) throws InterruptedException {
        byte[] frame = new byte[CAMERA_W * CAMERA_H * 3 / 2];
        for (int i = 0; i < frames; i++) {
            // A dark frame that changes a little from one frame to the next.
            for (int k = 0; k < CAMERA_W * CAMERA_H; k++) {
                frame[k] = (byte) (30 + (k + i) % 20);
            }
            Arrays.fill(frame, CAMERA_W * CAMERA_H, frame.length, (byte) 128);
            request.handleData(null, frame);
            Thread.sleep(33);
        }
    }

    private static void waitFor(List<File> files, int count) throws InterruptedException {
        for (int i = 0; i < 1200 && files.size() < count; i++) {
            Thread.sleep(50);
        }
    }

    /** Counts luma samples above 200 in rows top..bottom of the first frame of an MP4. */
    private static int brightLuma(File mp4, int top, int bottom) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(mp4.getAbsolutePath());
        extractor.selectTrack(0);
        ByteBuffer sample = ByteBuffer.allocate(W * H * 3);
        extractor.readSampleData(sample, 0);
        extractor.release();
        Picture picture = Picture.create(W, H, ColorSpace.YUV420J);
        byte[] luma = new H264Decoder().decodeFrame(sample, picture.getData()).getPlaneData(0);
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < W; x++) {
                // jcodec keeps samples as value - 128.
                if (luma[y * W + x] + 128 > 200) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void framesBecomeMp4FilesCutAtKeyFramesAfterTheDuration() throws Exception {
        HostAvcEncoder.install(W, H);
        Context context = RuntimeEnvironment.getApplication();
        StreamRequest request = openCamera(context);
        WatermarkManager.INSTANCE.init(TextViewProvider::new);
        FrameInfo frameInfo = new FrameInfo("0", W, H);
        WatermarkManager.INSTANCE.add(frameInfo, new TextWatermarkInfo(4, 4, 20, Color.WHITE, 1, () -> "REC 08:30"));
        File videoDir = new File(context.getFilesDir(), "video");
        List<File> completed = new CopyOnWriteArrayList<>();
        EncoderParams params = new EncoderParams(W, H, 30, 1024 * 1024, 1, false);
        // As the recorder does: repeated files named by the first frame's time.
        MuxerMP4Encoder muxer = new MuxerMP4Encoder("0", videoDir,
                new SimpleDateFormat("yyyyMMdd/HH/yyyyMMdd_HHmmss'_00_1.mp4_link'"), null,
                1500, true, params, completed::add, unused -> { });
        StreamRequest.StreamParams streamParams = new StreamRequest.StreamParams(params,
                muxer.getH264Listener(), null, WatermarkManager.INSTANCE.getWatermarks(frameInfo));
        CameraIntegrationManager.INSTANCE.startRequest("0", REQUEST_ID, streamParams);

        feed(request, 75);
        waitFor(completed, 1);
        CameraIntegrationManager.INSTANCE.stopRequest("0", REQUEST_ID, streamParams);
        waitFor(completed, 2);
        WatermarkManager.INSTANCE.release();

        assertEquals(2, completed.size());
        for (File file : completed) {
            assertTrue(file.getName().endsWith("_00_1.mp4_link"));
            assertTrue(file.getAbsolutePath().startsWith(videoDir.getAbsolutePath()));
            long duration = MediaUtils.getDurationByPath(file.getAbsolutePath());
            assertTrue("duration " + duration, duration > 0);
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(file.getAbsolutePath());
            MediaFormat format = extractor.getTrackFormat(0);
            assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
            assertEquals(W, format.getInteger(MediaFormat.KEY_WIDTH));
            extractor.selectTrack(0);
            // Each file starts with a key frame.
            assertEquals(MediaExtractor.SAMPLE_FLAG_SYNC, extractor.getSampleFlags());
            assertTrue(extractor.readSampleData(ByteBuffer.allocate(W * H * 3), 0) > 0);
            extractor.release();
            // White watermark text in the top band, none below it.
            assertTrue(brightLuma(file, 4, 30) > 50);
            assertEquals(0, brightLuma(file, 50, H));
        }
        // The first file ends at a key frame (every 15 frames here) once it holds 1 s of the 1.5 s.
        long first = MediaUtils.getDurationByPath(completed.get(0).getAbsolutePath());
        assertTrue("first duration " + first, first >= 900 && first <= 2500);
    }

    @Test
    public void cachedSamplesStartAtTheirDataAndKeepTheLeadingKeyFrame() {
        // A key frame of 6 bytes at offset 4 of the codec's buffer, positioned there as the codec
        // hands it out.
        ByteBuffer codec = ByteBuffer.wrap(new byte[]{0, 0, 0, 0, 1, 2, 3, 4, 5, 6});
        codec.position(4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(4, 6, 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>> cache = new ArrayList<>();
        MuxerMP4Encoder.BufferUtils.addToBufferList(cache, codec, info, "test");
        assertEquals(0, cache.get(0).second.offset);
        assertEquals(1, cache.get(0).first.get(0));
        // Past 100 cached samples every other one is dropped, but not the leading key frame.
        info.set(4, 6, 2000, 0);
        for (int i = 0; i < 101; i++) {
            MuxerMP4Encoder.BufferUtils.addToBufferList(cache, codec, info, "test");
        }
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, cache.get(0).second.flags);
    }

    @Test
    public void aWatermarkRemovedOnOneChannelIsGoneFromTheOtherToo() {
        // Text watermarks take their views' context from the camera manager.
        CameraIntegrationManager.INSTANCE.init(RuntimeEnvironment.getApplication(),
                new CameraIntegrationManager.CameraTypeInfo("0", true, false, 30));
        WatermarkManager.INSTANCE.init(TextViewProvider::new);
        TextWatermarkInfo info = new TextWatermarkInfo(4, 4, 20, Color.WHITE, 1, () -> "REC 08:30");
        // As the watermark task adds one info to both channels and removes it channel by channel.
        WatermarkManager.INSTANCE.add(new FrameInfo("0", W, H), info);
        WatermarkManager.INSTANCE.add(new FrameInfo("1", W, H), info);
        WatermarkManager.INSTANCE.remove(new FrameInfo("0", W, H), info);
        assertTrue(WatermarkManager.INSTANCE.getWatermarks(new FrameInfo("1", W, H)).isEmpty());
        WatermarkManager.INSTANCE.release();
    }
}
