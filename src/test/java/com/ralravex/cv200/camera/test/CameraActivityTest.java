package com.ralravex.cv200.camera.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;
import android.view.View;
import android.widget.CheckBox;

import com.ralravex.camera.CameraIntegrationManager;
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

@RunWith(RobolectricTestRunner.class)
// The watermark added on opening copies an RGB_565 bitmap: the host's Bitmap does that.
@Config(shadows = HostBitmap.class)
public class CameraActivityTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void startOfTheProgram() throws Exception {
        // The device: a back camera and the shared storage the camera test keeps its files on.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        ShadowEnvironment.addExternalDir(storage.newFolder("emulated").getAbsolutePath());
        MMKVManager.init(RuntimeEnvironment.getApplication());
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void hostsBothCamerasAndOpensOne() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View front = activity.getSupportFragmentManager().findFragmentById(R.id.layout_camera_0).getView();
        View back = activity.getSupportFragmentManager().findFragmentById(R.id.layout_camera_1).getView();
        assertNotNull(front);
        assertNotNull(back);
        CheckBox open = back.findViewById(R.id.cb_open_close_camera);
        assertEquals("Open - Camera 1", open.getText().toString());
        // IR and DMS controls only on camera "1".
        assertEquals(View.GONE, front.findViewById(R.id.cb_ir_led).getVisibility());
        assertEquals(View.GONE, front.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, back.findViewById(R.id.cb_ir_led).getVisibility());
        assertEquals(View.VISIBLE, back.findViewById(R.id.list).getVisibility());

        // The back camera (camera API 1) opens and its picture, video and preview controls show.
        open.performClick();
        assertNotNull(CameraIntegrationManager.INSTANCE.getCameraDeviceManager("1"));
        assertEquals(View.VISIBLE, back.findViewById(R.id.layout).getVisibility());
        open.performClick();
        assertEquals(View.GONE, back.findViewById(R.id.layout).getVisibility());
        assertNull(CameraIntegrationManager.INSTANCE.getCameraDeviceManager("1"));
    }
}
