package com.ralravex.cv200.camera.test;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralravex.cv200.camera.CV200Camera;
import com.ralravex.cv200.camera.R;

/**
 * Camera test screen: one CameraFragment for the front camera ("0") and one for the back ("1").
 */
public class CameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CameraFragment's constructor reads the context CameraIntegrationManager was given here.
        CV200Camera.getInstance().init(getApplicationContext());
        setContentView(R.layout.activity_camera_test);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_camera_0, new CameraFragment(CV200Camera.FRONT_ID))
                .replace(R.id.layout_camera_1, new CameraFragment(CV200Camera.BACK_ID))
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CV200Camera.getInstance().releaseWatermark();
    }
}
