/*
 * A debug screen that drives the GL53MG advertiser's callback by hand, without a real BLE link. It
 * feeds the callback fake connection-state changes, read requests and write requests for a device
 * built from a typed MAC address. A test begins with the connect checkbox, which is accepted only
 * when the SVR protocol is enabled and the address is valid. A read decrypts what the callback
 * returns and, on success, shows the second panel. A write encrypts an SVRData payload built from
 * the form using the entered IMEI, hands it to the callback, then simulates a disconnect and
 * resets the UI.
 */
package com.ralravex.dashcam.device.carrecorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.ble.svr.GL53MGAdvertiser;
import com.ralravex.dashcam.device.executetask.trackair.ble.svr.SVRData;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.qlpwd.QLPWD;
import com.ralravex.qlpwd.SVRDecryptInfo;

public class SVRTestActivity extends AppCompatActivity {
    private static final String TAG = "SVRTestActivity";

    /**
     * Toggled by the user to simulate connect or disconnect; its checked state decides which state
     * is sent, and it is reset to unchecked after each write.
     */
    private CheckBox cbConnect;

    /**
     * Visible only while the simulated link is connected; hidden on disconnect and after every
     * write.
     */
    private LinearLayout layoutContent;
    private Button btnRead;
    private EditText etAddress;


    private EditText etImei;
    private Button btnWrite;
    private CheckBox cbRealTimeData;
    private EditText etBattery;
    private EditText etMonitorState;
    /**
     * When checked, onWrite alters one byte of the encrypted payload before passing it to the
     * callback.
     */
    private CheckBox cbInvalidData;

    /**
     * Hidden on every connect or disconnect toggle, and shown again only after a successful
     * decrypt in onRead.
     */
    private LinearLayout layoutContent2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_svr_test);
        initView();
    }

    private void initView() {
        cbConnect = findViewById(R.id.cb_connect);
        layoutContent = findViewById(R.id.layout_content);
        btnRead = findViewById(R.id.btn_read);
        etAddress = findViewById(R.id.et_address);
        etImei = findViewById(R.id.et_imei);
        btnWrite = findViewById(R.id.btn_write);
        cbRealTimeData = findViewById(R.id.cb_real_time_data);
        etBattery = findViewById(R.id.et_battery);
        etMonitorState = findViewById(R.id.et_monitor_state);
        layoutContent2 = findViewById(R.id.layout_content2);
        cbInvalidData = findViewById(R.id.cb_invalid_data);
    }

    public void onConnect(View view) {
        // The checkbox has already flipped by the time this handler runs, so each rejection flips
        // it back to keep it in line with the state actually sent.
        if (!ProtocolControl.get(IProtocolConfig.SVR.class).isEnable()) {
            Toast.makeText(this, "需要先打开 SVR 功能", Toast.LENGTH_SHORT).show();
            cbConnect.setChecked(!cbConnect.isChecked());
            return;
        }
        final String address = getAddress();
        if (TextUtils.isEmpty(address)) {
            Toast.makeText(this, "address invalid", Toast.LENGTH_SHORT).show();
            cbConnect.setChecked(!cbConnect.isChecked());
            return;
        }
        // Any earlier read result is hidden here, so the second panel reappears only after a new
        // successful read.
        layoutContent2.setVisibility(View.GONE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice only builds a BluetoothDevice object for the address without connecting;
        // the callback receives it as if a central had connected.
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (cbConnect.isChecked()) {
            cbConnect.setText("connected");
            layoutContent.setVisibility(View.VISIBLE);
            GL53MGAdvertiser.INSTANCE.leAdvertiserCallback.onConnectionStateChange(device, BluetoothProfile.STATE_CONNECTED);
        } else {
            cbConnect.setText("disconnected");
            layoutContent.setVisibility(View.GONE);
            GL53MGAdvertiser.INSTANCE.leAdvertiserCallback.onConnectionStateChange(device, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    public void onRead(View view) {
        final String address = getAddress();
        if (TextUtils.isEmpty(address)) {
            Toast.makeText(this, "address invalid", Toast.LENGTH_SHORT).show();
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        // The callback is invoked directly rather than through a GATT server, so the
        // characteristic and the second argument are null; the returned bytes are what a central
        // would read.
        byte[] data = GL53MGAdvertiser.INSTANCE.leAdvertiserCallback.onCharacteristicReadRequest(device, null, null);
        // 解密数据
        SVRDecryptInfo svrDecryptInfo = new SVRDecryptInfo();
        // decryptsvr fills svrDecryptInfo in place; only its success flag decides the outcome, and
        // the rest of the result is just logged.
        QLPWD.decryptsvr(data, svrDecryptInfo);

        if (!svrDecryptInfo.success) {
            Toast.makeText(this, "read failed", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "read success", Toast.LENGTH_SHORT).show();
        LoggerUtil.i("0611", TAG, "read Data=" + svrDecryptInfo);
        layoutContent2.setVisibility(View.VISIBLE);
    }

    public void onWrite(View view) {
        final String address = getAddress();
        if (TextUtils.isEmpty(address)) {
            Toast.makeText(this, "address invalid", Toast.LENGTH_SHORT).show();
            return;
        }
        String imei = etImei.getText().toString();
        // Only a length lower bound is checked: any text of 14 or more characters passes, and the
        // characters are not checked to be digits.
        if (TextUtils.isEmpty(imei) || imei.length() < 14) {
            Toast.makeText(this, "IMEI invalid", Toast.LENGTH_SHORT).show();
            return;
        }

        int battery;
        String batteryStr = etBattery.getText().toString();
        if (TextUtils.isEmpty(batteryStr)) {
            Toast.makeText(this, "battery percent invalid", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            battery = Integer.parseInt(batteryStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "battery percent invalid", Toast.LENGTH_SHORT).show();
            return;
        }
        // The percentage is decimal and must be in 0..100, so the later cast to byte keeps its
        // value (for example, 85 stays 85).
        if (battery > 100 || battery < 0) {
            Toast.makeText(this, "battery percent invalid", Toast.LENGTH_SHORT).show();
            return;
        }
        int state;

        String stateStr = etMonitorState.getText().toString();
        if (TextUtils.isEmpty(stateStr)) {
            Toast.makeText(this, "monitor state invalid", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The monitor state is typed as a binary string: "101" parses to 5, while "12" throws
            // and is rejected.
            state = Integer.parseInt(stateStr, 2);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "monitor state invalid, should be binary", Toast.LENGTH_SHORT).show();
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice(address);

        SVRData data = new SVRData();
        data.setRealTimeData(cbRealTimeData.isChecked());
        data.setBatteryPercentage((byte) battery);
        data.setMonitorState(state);

        // The IMEI and the raw SVRData bytes go into encryptsvr; the result is the payload a
        // central would write.
        byte[] bleData = QLPWD.encryptsvr(imei, data.getData());
        if (cbInvalidData.isChecked()) {
            // Adds 127 to the second-to-last byte with byte wrap-around (for example, 10 becomes
            // -119), so the callback receives a payload that no longer matches what encryptsvr
            // produced.
            bleData[bleData.length - 2] += 127;
        }

        GL53MGAdvertiser.INSTANCE.leAdvertiserCallback.onCharacteristicWriteRequest(
                device, null, bleData);

        // Each write ends with a simulated disconnect and a matching UI reset, so the next test
        // must reconnect. setChecked does not fire the click handler, so onConnect does not run
        // again here.
        GL53MGAdvertiser.INSTANCE.leAdvertiserCallback
                .onConnectionStateChange(device,
                        BluetoothProfile.STATE_DISCONNECTED);
        cbConnect.setChecked(false);
        cbConnect.setText("disconnected");
        layoutContent.setVisibility(View.GONE);
    }

    /**
     * Returns the formatted address only when it has 17 characters, the length of a six-byte MAC
     * written as XX:XX:XX:XX:XX:XX; anything else becomes null, which callers catch with
     * TextUtils.isEmpty.
     */
    private String getAddress() {
        String address = LeUtils
                .formatAddress(etAddress.getText().toString());
        if (address.length() != 17) {
            address = null;
        }
        return address;
    }

}
