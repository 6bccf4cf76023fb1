package com.ralravex.dashcam.device.carrecorder.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.encoder.video.Nv12Encoder;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * A photo: the recorder takes it from the front camera's NV12 stream, saves a JPEG with the
 * watermark text drawn in (native graphics, so the text is really drawn), and TakePictureTask
 * compresses it to its finished name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePictureTest {
    private static final int W = 1920;
    private static final int H = 1080;
    /** The camera's frame: dark grey (Y 40, neutral chroma), which is 28,28,28 in RGB. */
    private static final int GREY = 28;

    @Test
    public void photoFromTheCameraStreamHasTheWatermarkDrawnIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // As TakePictureTask names a front camera picture of event 0; "_link" marks it unfinished.
        File raw = new File(FileUtils.getPicPath(app) + "20261216/08/20261216_083000_00_1_link.jpg");
        File photo = new File(raw.getParentFile(), "20261216_083000_00_1.jpg");
        raw.getParentFile().mkdirs();

        RalraVexCameraOperator operator = RalraVexCameraOperator.getInstance(app);
        operator.takePicture("0", raw.getAbsolutePath(), 1F, W, H);

        StreamRequest request = null;
        for (int i = 0; i < 1200 && (request == null || request.getH264Encoders().isEmpty()); i++) {
            Thread.sleep(50);
            request = (StreamRequest) CameraIntegrationManager.INSTANCE.getRequest("0",
                    RalraVexCameraOperator.CV200CameraAction.VIDEO_1920_1080.requestId);
        }
        assertTrue(request.getH264Encoders().get(0) instanceof Nv12Encoder);
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, 0, W * H, (byte) 40);
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        for (int i = 0; i < 300 && !raw.exists() && !photo.exists(); i++) {
            request.handleData(null, frame);
            // The program's clock runs with the main looper, as the host runs it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // TakePictureTask compresses it to the finished name and removes the raw file.
        for (int i = 0; i < 600 && (raw.exists() || photo.length() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertFalse(raw.exists());
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        assertEquals(W * h, H * w);
        int grey = 0;
        int drawn = 0;
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int red = Color.red(bitmap.getPixel(x, y));
                if (Math.abs(red - GREY) <= 6) {
                    grey++;
                } else if (red > 150) {
                    drawn++;
                }
            }
        }
        // Mostly the camera's frame, with the watermark's light text drawn in.
        assertTrue("grey " + grey, grey > w * h / 4 * 9 / 10);
        assertTrue("drawn " + drawn, drawn > 100);
    }
}
