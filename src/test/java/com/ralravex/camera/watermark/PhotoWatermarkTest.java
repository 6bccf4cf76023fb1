package com.ralravex.camera.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.request.ImageRequest;
import com.ralravex.camera.watermark.info.FrameInfo;
import com.ralravex.camera.watermark.info.TextWatermarkInfo;
import com.ralravex.cv200.camera.watermark.TextViewProvider;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A photo saved from an NV12 frame carries the text watermark at its place (native graphics, so
 * the text is really drawn).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoWatermarkTest {
    private static final int W = 320;
    private static final int H = 180;

    private static int brightPixels(Bitmap bitmap, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) > 200) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void photoFromNv12FrameHasTheWatermarkTextDrawnIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraIntegrationManager.INSTANCE.init(context, new CameraIntegrationManager.CameraTypeInfo("0", true, false, 30));
        WatermarkManager.INSTANCE.init(TextViewProvider::new);
        FrameInfo frameInfo = new FrameInfo("0", W, H);
        WatermarkManager.INSTANCE.add(frameInfo, new TextWatermarkInfo(10, 10, 30, Color.WHITE, 1, () -> "2026-12-16 08:30:00"));

        // A dark grey frame (Y 40, neutral chroma).
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, 0, W * H, (byte) 40);
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        File out = new File(context.getFilesDir(), "pic/photo.jpg");
        File[] taken = new File[1];
        ImageRequest.TakePictureParams params = new ImageRequest.TakePictureParams(out, 1F,
                WatermarkManager.INSTANCE.getWatermarks(frameInfo)) {
            @Override
            public void onPictureTaken(File file, String cameraId) {
                taken[0] = file;
            }

            @Override
            public void onError(int code, String cameraId) {
            }
        };
        boolean saved = ImageRequest.saveYuv(frame, W, H, "test", params);
        ImageRequest.callback("0", "test", params, saved, 0);
        WatermarkManager.INSTANCE.release();

        assertEquals(out, taken[0]);
        Bitmap photo = BitmapFactory.decodeFile(out.getAbsolutePath());
        assertEquals(W, photo.getWidth());
        assertEquals(H, photo.getHeight());
        // The frame's grey away from the text, white text strokes in the band at y 10.
        assertEquals(28, Color.red(photo.getPixel(W / 2, H - 20)), 4);
        assertTrue(brightPixels(photo, 10, 60) > 200);
        assertEquals(0, brightPixels(photo, 80, H));
    }
}
