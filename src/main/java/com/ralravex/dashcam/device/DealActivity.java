/*
 * Hosts the main screen: on create it registers itself with KeyguardUtils and dismisses the
 * keyguard, keeps NFC foreground dispatch on only while resumed, hides the floating preview on
 * stop and clears the keyguard reference on destroy.
 */
package com.ralravex.dashcam.device;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.carrecorder.service.FloatWindowManager;
import com.ralravex.dashcam.device.executetask.utils.KeyguardUtils;
import com.ralravex.dashcam.device.executetask.utils.nfc.DeviceNfcManager;

public class DealActivity extends AppCompatActivity {
    private static final String TAG = "DealActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal_main);
        KeyguardUtils.setActivity(this);
        ((Button) findViewById(R.id.btn_show_preview_float_window))
                .setOnClickListener(view -> FloatWindowManager.getInstance(getApplicationContext()).setFullScreen());
        LoggerUtil.f("00", TAG, "create");
        KeyguardUtils.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoggerUtil.f("00", TAG, "resume");
        // The keyguard is dismissed again on each resume, not only at creation.
        KeyguardUtils.dismiss();
        DeviceNfcManager.enableForegroundDispatch(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dispatch is turned off here because Android allows foreground dispatch only while the
        // activity is resumed.
        DeviceNfcManager.disableForegroundDispatch(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LoggerUtil.f("00", TAG, "stop");
        FloatWindowManager.getInstance(getApplicationContext()).hideScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoggerUtil.f("00", TAG, "destroy");
        KeyguardUtils.setActivity(null);
    }
}
