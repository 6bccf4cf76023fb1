/*
 * Robolectric tests of CameraActivity and StreamParamsUtils on a simulated device. The device has
 * one back camera at index 1 and a temporary folder as external storage, and MMKV and Utils are
 * set up before each test. The first test checks that each camera's fragment shows only its own
 * controls, and that opening and closing camera "1" adds and removes its device manager. The
 * second test feeds encoded H.264 buffers into a stream's h264 listener around saveData calls and
 * checks the bytes written to the file.
 */
package com.ralravex.cv200.camera.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.view.View;
import android.widget.CheckBox;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.encoder.BaseEncoder;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.cv200.camera.StreamParamsUtils;
import com.ralravex.cv200.camera.R;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.testhost.HostBitmap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Runs under Robolectric with HostBitmap in place of the platform Bitmap.
 */
@RunWith(RobolectricTestRunner.class)
// The watermark added on opening copies an RGB_565 bitmap: the host's Bitmap does that.
@Config(shadows = HostBitmap.class)
public class CameraActivityTest {

    /**
     * Per-test folder, deleted afterwards. It serves both as the external storage dir and as the
     * stream roots.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void startOfTheProgram() throws Exception {
        // The device: a back camera and the shared storage the camera test keeps its files on.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera index 1 as back-facing; it is the camera the tests open as "1".
        ShadowCamera.addCameraInfo(1, back);
        // Adds a folder named emulated as an external storage directory, so the activity's storage
        // paths resolve inside the temp folder.
        ShadowEnvironment.addExternalDir(storage.newFolder("emulated").getAbsolutePath());
        MMKVManager.init(RuntimeEnvironment.getApplication());
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void hostsBothCamerasAndOpensOne() {
        // setup() drives the activity through create, start and resume, so both fragments have
        // views.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View front = activity.getSupportFragmentManager().findFragmentById(R.id.layout_camera_0).getView();
        View back = activity.getSupportFragmentManager().findFragmentById(R.id.layout_camera_1).getView();
        assertNotNull(front);
        assertNotNull(back);
        CheckBox open = back.findViewById(R.id.cb_open_close_camera);
        // The label names the camera id of that fragment.
        assertEquals("Open - Camera 1", open.getText().toString());
        // IR and DMS controls only on camera "1".
        assertEquals(View.GONE, front.findViewById(R.id.cb_ir_led).getVisibility());
        assertEquals(View.GONE, front.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, back.findViewById(R.id.cb_ir_led).getVisibility());
        assertEquals(View.VISIBLE, back.findViewById(R.id.list).getVisibility());

        // The back camera (camera API 1) opens and its picture, video and preview controls show.
        open.performClick();
        // While the box is checked, the manager knows a device for "1". The second click closes
        // it, which hides the layout and drops the manager.
        assertNotNull(CameraIntegrationManager.INSTANCE.getCameraDeviceManager("1"));
        assertEquals(View.VISIBLE, back.findViewById(R.id.layout).getVisibility());
        open.performClick();
        assertEquals(View.GONE, back.findViewById(R.id.layout).getVisibility());
        assertNull(CameraIntegrationManager.INSTANCE.getCameraDeviceManager("1"));
    }

    @Test
    public void savedH264HoldsTheFirstKeyFrameOnce() throws Exception {
        File root = storage.newFolder("stream");
        StreamParamsUtils.BaseStreamParams stream = new StreamParamsUtils("1", root).stream640_360;
        // The cast works because stream640_360 is a StreamRequest.StreamParams, whose h264 field
        // is the encoder's data listener.
        BaseEncoder.OnDataListener h264 = ((StreamRequest.StreamParams) stream).h264;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 6, 1000, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        // A 6-byte codec-config buffer arrives before saving starts; it is kept rather than
        // dropped.
        h264.onData(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 1}), info);
        // Saving starts on a key frame: the file gets the codec config, then that key frame.
        stream.saveData(true);
        info.set(0, 8, 2000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        h264.onData(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}), info);
        stream.saveData(false);
        File[] files = new File(root, "h264").listFiles();
        assertEquals(1, files.length);
        // 6 + 8 = 14 bytes means the config and the key frame each appear once in the single file.
        assertEquals(6 + 8, files[0].length());

        // A file that can't be opened (its folder is a plain file) is skipped, not a crash.
        StreamParamsUtils.BaseStreamParams unopenable = new StreamParamsUtils("1", storage.newFile("plain")).stream640_360;
        unopenable.saveData(true);
        ((StreamRequest.StreamParams) unopenable).h264.onData(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}), info);
    }
}
