/*
 * Builds a device in Robolectric with camera "0", a removable TF card volume, and the host
 * encoder, muxer, extractor and metadata shadows, then drives one recording from start to finish.
 * The test waits for the card to mount and starts recording. It then waits for the camera request
 * to gain an encoder and feeds it 30 frames by hand while advancing the main looper clock. Finally
 * it stops and looks for the finished file. Every wait is a bounded poll, so a stalled step fails
 * an assertion instead of hanging.
 */
package com.ralravex.dashcam.device.carrecorder.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.dashcam.common.utils.MediaUtils;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.testhost.HostAvcEncoder;
import com.ralravex.testhost.HostMetadataRetriever;
import com.ralravex.testhost.HostMp4Extractor;
import com.ralravex.testhost.HostMp4Muxer;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Cycle recording: the recorder opens the front camera, the NV12 frames it delivers go through the
 * H.264 encoder and the MP4 muxer, and the finished file is renamed from ".mp4_link" to ".mp4" in
 * the video folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostAvcEncoder.class, HostMp4Muxer.class, HostMp4Extractor.class, HostMetadataRetriever.class})
public class RecordingTest {
    // The frame size given to HostAvcEncoder.install and used for every frame fed to the
    // VIDEO_1920_1080 request.
    private static final int W = 1920;
    private static final int H = 1080;

    @Test
    public void recordingMakesAFinishedMp4InTheVideoFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        // The device: a front camera, an H.264 encoder, a TF card; recording without audio.
        HostAvcEncoder.install(W, H);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        File card = new File(app.getFilesDir(), "tf");
        assertTrue(card.mkdirs());
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("tf", card,
                "TF card", Process.myUserHandle(), "mounted").setIsRemovable(true).build());
        // Gives the card 1000 blocks in total, 500 free and 500 available, so space queries on it
        // return non-zero room.
        ShadowStatFs.registerStats(card, 1000, 500, 500);
        TrackAirMMKV.instance().save("AT+GTRECRECORD_AUDIO", "0");
        TFCardStateManager.getInstance().init();
        // Polls up to 600 times, advancing the main looper clock 50 ms and sleeping 50 ms on each
        // turn (about 30 s), until the card reads as mounted.
        for (int i = 0; i < 600 && !TFCardStateManager.getInstance().isMounted(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(TFCardStateManager.getInstance().isMounted());

        RalraVexCameraOperator operator = RalraVexCameraOperator.getInstance(app);
        operator.startRecord("0");
        StreamRequest request = null;
        // Waits up to 1200 × 50 ms = 60 s for the request under VIDEO_1920_1080's id to exist and
        // hold an encoder. handleData below needs both.
        for (int i = 0; i < 1200 && (request == null || request.getH264Encoders().isEmpty()); i++) {
            Thread.sleep(50);
            request = (StreamRequest) CameraIntegrationManager.INSTANCE.getRequest("0",
                    RalraVexCameraOperator.CV200CameraAction.VIDEO_1920_1080.requestId);
        }
        assertTrue(operator.isFrontRecording());
        // One NV12 frame is 1920 * 1080 = 2,073,600 luma bytes followed by 1,036,800 chroma bytes,
        // 3,110,400 in all. Chroma set to 128 is neutral, so only brightness varies between
        // frames.
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        for (int i = 0; i < 30; i++) {
            // Luma steps from 40 to 69 across the 30 frames, so no two frames are alike.
            Arrays.fill(frame, 0, W * H, (byte) (40 + i));
            request.handleData(null, frame);
            // The program's clock runs with the main looper, as the host runs it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // About 3 s of frames (30 × 100 ms) have gone in; a further 2 s pass before recording
        // stops.
        Thread.sleep(2000);
        operator.stopRecord("0");
        File videoDir = new File(FileUtils.getVideoPath(app));
        List<File> files = null;
        // Searches the video folder recursively every 100 ms, for up to 10 s, for a name ending in
        // "_00_1.mp4".
        for (int i = 0; i < 100; i++) {
            files = FileUtils.listFilesInDirWithFilter(videoDir, f -> f.getName().endsWith("_00_1.mp4"), true, null);
            if (!files.isEmpty()) {
                break;
            }
            Thread.sleep(100);
        }
        // One finished file, named by its start time under the day and hour folders; no "_link" left.
        assertEquals(1, files.size());
        File video = files.get(0);
        assertTrue(video.getName().matches("\\d{8}_\\d{6}_00_1\\.mp4"));
        // Characters 9 and 10 of the name are the two digits right after the first underscore, the
        // start time's hour. They must equal the name of the folder the file sits in.
        assertEquals(video.getName().substring(9, 11), video.getParentFile().getName());
        assertTrue(MediaUtils.getDurationByPath(video.getAbsolutePath()) > 0);
        // Counts every file anywhere under the video folder. Exactly one means no ".mp4_link" file
        // or other leftover remains beside the finished video.
        assertEquals(1, FileUtils.listFilesInDirWithFilter(videoDir, f -> f.isFile(), true, null).size());
    }
}
