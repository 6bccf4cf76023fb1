package com.ralravex.dashcam.device.carrecorder.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.ralravex.dashcam.device.carrecorder.utils.video.DefaultVideoFileHandle;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.testhost.HostAvcEncoder;
import com.ralravex.testhost.HostMetadataRetriever;
import com.ralravex.testhost.HostMp4Extractor;
import com.ralravex.testhost.HostMp4Muxer;
import com.tencent.mmkv.MMKV;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * An event clip: a video event posted as the program posts it is cut by GenEventVideoTask from
 * the recorded file that holds it, from the pre-event time to the post-event time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAvcEncoder.class, HostMp4Muxer.class, HostMp4Extractor.class, HostMetadataRetriever.class})
public class EventClipTest {
    private static final int FPS = 5;

    /** A 10 s recording (64x48 H.264, a key frame each second) under the recorder's file name. */
    private static File record(Application app, long start) throws Exception {
        return record(app, start, 10);
    }

    private static File record(Application app, long start, int seconds) throws Exception {
        Date date = new Date(start);
        File file = new File(FileUtils.getVideoPath(app) + new SimpleDateFormat("yyyyMMdd/HH/").format(date)
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(date) + "_00_1.mp4");
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48));
        muxer.start();
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(FPS);
        for (int i = 0; i < seconds * FPS; i++) {
            Picture picture = Picture.create(64, 48, ColorSpace.YUV420J);
            Arrays.fill(picture.getPlaneData(0), (byte) (i - 100));
            org.jcodec.common.VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, ByteBuffer.allocate(64 * 48 * 3));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, frame.getData().remaining(), i * 1_000_000L / FPS,
                    frame.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, frame.getData(), info);
        }
        muxer.stop();
        muxer.release();
        return file;
    }

    /**
     * VDO_MERGE is event type F0; the clip is named by the event time, in the event hour's folder
     * (which is not the recording's when the hour turns between the two).
     */
    private static File clip(Application app, long eventTime) {
        Date date = new Date(eventTime);
        return new File(FileUtils.getVideoPath(app) + new SimpleDateFormat("yyyyMMdd/HH/").format(date)
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(date) + "_F0_1.mp4");
    }

    @Test
    public void videoEventIsCutFromTheRecordedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        // A recording that started 30 s ago; the event is 5 s into it.
        long start = System.currentTimeMillis() / 1000 * 1000 - 30_000;
        File recording = record(app, start);
        assertEquals(10_000, DefaultVideoFileHandle.getInstance().getMediaDuration(recording.getPath()), 300);

        HandleMediaEventTask.getInstance();
        long eventTime = start + 5_000;
        CameraMediaEvent.postVDO(0, eventTime, 2, 3, null);

        File clip = clip(app, eventTime);
        for (int i = 0; i < 1200 && !(clip.exists() && GenEventVideoTask.getInstance(app).isHandlingVideo() == false); i++) {
            Thread.sleep(50);
        }
        assertTrue(clip.exists());
        // 2 s before to 3 s after the event, from the key frame at or before the start.
        long duration = DefaultVideoFileHandle.getInstance().getMediaDuration(clip.getPath());
        assertTrue("duration " + duration, duration >= 5_000 && duration <= 6_200);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(clip.getPath());
        extractor.selectTrack(0);
        assertEquals(MediaExtractor.SAMPLE_FLAG_SYNC, extractor.getSampleFlags());
        extractor.release();
        assertTrue(recording.exists());
    }

    @Test
    public void clipOverTwoRecordingsKeepsTheFrameSpacingAtTheJoin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        // Two minute-long recordings back to back; the event is 1 s before the end of the first.
        long start = System.currentTimeMillis() / 1000 * 1000 - 150_000;
        record(app, start, 60);
        record(app, start + 60_000, 60);

        HandleMediaEventTask.getInstance();
        long eventTime = start + 59_000;
        CameraMediaEvent.postVDO(0, eventTime, 2, 3, null);

        File clip = clip(app, eventTime);
        for (int i = 0; i < 1200 && !(clip.exists() && GenEventVideoTask.getInstance(app).isHandlingVideo() == false); i++) {
            Thread.sleep(50);
        }
        assertTrue(clip.exists());
        // The second file's frames follow the first's one frame (200 ms) later, as within a file.
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(clip.getPath());
        extractor.selectTrack(0);
        long last = extractor.getSampleTime();
        int frames = 1;
        while (extractor.advance()) {
            assertEquals(1_000_000L / FPS, extractor.getSampleTime() - last, 1_000);
            last = extractor.getSampleTime();
            frames++;
        }
        extractor.release();
        assertTrue("frames " + frames, frames > 3 * FPS);
    }
}
