/*
 * A hands-on test screen that drives many device subsystems directly: ignition, hardware key
 * events, the CPU task, G-sensor and camera switches, MCU sleep and stop messages, reboot, buffer
 * counters, DMS scopes, raw protocol text sent to sockets, firmware update, MP4 repair and the PSG
 * threshold. onCreate binds every view and seeds it from current subsystem state. Where a listener
 * exists, the seeding happens before it is attached, so the seeding calls do not fire device
 * actions. The public methods taking a View each run one action. The activity registers itself
 * with IgnitionManager and GNSSManager in onCreate and removes itself in onDestroy. onDestroy also
 * resets the speed value that onSpeed writes into TaskContants.
 */
package com.ralravex.dashcam.device.carrecorder;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RepairMp4;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.ToastUtils;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.trackair.SocketManager;
import com.ralravex.dashcam.device.driverassistance.DriverAssistanceManager;
import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.fct.FctMessageFactory;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageSIMCODE;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageDispatcher;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageCFG;
import com.ralravex.dashcam.device.executetask.qms.QmsBufferManager;
import com.ralravex.dashcam.device.executetask.qms.QmsMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.task.CPUTask;
import com.ralravex.dashcam.device.executetask.trackairpro.GTCFile;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.GeoPeoStatusManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.dashcam.device.systemapi.Storage;
import com.ralravex.dashcam.device.systemapi.SystemUpdate;
import com.ralravex.dashcam.device.systemapi.Telephony;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both an ignition listener and a location listener. The ignition callbacks post their
 * view changes through runOnUiThread, and so does onQueryGps, which the onStarted and onStopped
 * callbacks use.
 */
public class TestActivity extends AppCompatActivity implements IgnitionManager.IgnitionListener, GNSSManager.LocationChangeListener {

    private static final String TAG = "TestActivity";

    /**
     * Field initializers run in declaration order, so this manager is already set when the
     * dispatcher on the next line is built from it.
     */
    CommunicationManager communicationManager = CommunicationManager.getInstance(Utils.getApp());
    /**
     * onMt uses this dispatcher to hand raw bytes from the text field to onDistribution.
     */
    private final McuMessageDispatcher mtDispatcher = new McuMessageDispatcher(communicationManager);

    private TextView tvBuf;
    private TextView tvGps;
    private EditText etMMKVKey;

    private CheckBox cbIgnition;

    private EditText etStp;
    private EditText etSlp;

    private CheckBox cbCpu;
    private EditText etCpu;

    private EditText etDogTime;

    private EditText etMt;
    private EditText etTrack;
    private EditText etTrackPro;
    private EditText etDMSYawnScope;
    private EditText etDMSDistractUp;
    private EditText etDMSDistractDown;
    private EditText etDMSDistractLeft;
    private EditText etDMSDistractRight;

    private EditText etPhone;

    private Switch mGsensorSwitch;
    private Switch mCameraSwitch;
    private Switch onMCULogOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        onMCULogOpen = findViewById(R.id.onMCULogOpen);
        mGsensorSwitch = findViewById(R.id.mGsensorSwitch);
        mCameraSwitch = findViewById(R.id.mCameraSwitch);
        cbIgnition = findViewById(R.id.cb_ignition);
        tvBuf = findViewById(R.id.tv_buf);
        tvGps = findViewById(R.id.tv_gps);
        etMMKVKey = findViewById(R.id.etMMKVKey);
        etStp = findViewById(R.id.etStp);
        etSlp = findViewById(R.id.etSlp);
        cbCpu = findViewById(R.id.cb_cpu);
        etCpu = findViewById(R.id.et_cpu);
        etDogTime = findViewById(R.id.etDogTime);
        etMt = findViewById(R.id.et_mt);
        etTrack = findViewById(R.id.et_track);
        etTrackPro = findViewById(R.id.et_track_pro);
        etPhone = findViewById(R.id.et_phone);
        etDMSYawnScope = findViewById(R.id.et_dms_yawn_scope);
        etDMSDistractLeft = findViewById(R.id.et_dms_distract_left);
        etDMSDistractUp = findViewById(R.id.et_dms_distract_up);
        etDMSDistractRight = findViewById(R.id.et_dms_distract_right);
        etDMSDistractDown = findViewById(R.id.et_dms_distract_down);

        // Each later setText reads back the text already there and appends to it. The result is a
        // one-time snapshot of protocol mode, SIM status and TrackAir connection flags, and it is
        // not refreshed while the screen stays open.
        TextView tvMsg = findViewById(R.id.tv_msg);
        tvMsg.setText("isTrackAirPro=" + ProtocolControl.INSTANCE.isTrackAirPro());
        tvMsg.setText(tvMsg.getText().toString() + "\n" + MessageSIMCODE.getSimStatus());
        tvMsg.setText(tvMsg.getText().toString() +
                "\n, connected=" + TrackAirConnectionManager.getInstance().mIsConnected +
                ", connecting=" + TrackAirConnectionManager.getInstance().mIsConnecting);

        // DMS, 疲劳参数
        int yawnScope = DriverAssistanceManager.INSTANCE.getYawnScope();
        // Shows the current yawn scope so that onDMSYawnScope can resend an edited value.
        etDMSYawnScope.setText(String.valueOf(yawnScope));

        // When no distract rect is returned, the four fields stay empty. onDMSDistractScope then
        // fails to parse them and shows "params error" until all four are filled in.
        Rect rect = DriverAssistanceManager.INSTANCE.getDistractScope();
        if (rect != null) {
            etDMSDistractLeft.setText(String.valueOf(rect.left));
            etDMSDistractUp.setText(String.valueOf(rect.top));
            etDMSDistractRight.setText(String.valueOf(rect.right));
            etDMSDistractDown.setText(String.valueOf(rect.bottom));
        }

        // isChecked is read after the click has already toggled the box, so a checked box sends 1
        // and an unchecked box sends 0. The onIgnitionOn and onIgnitionOff callbacks call
        // setChecked, which does not fire an OnClickListener, so those updates do not echo back to
        // the MCU manager.
        cbIgnition.setOnClickListener(v -> {
            int val = cbIgnition.isChecked() ? 1 : 0;
            McuTaskControlManager.getInstance().onIgnChanged(val);
        });

        // Emulates holding a hardware key with code 142. ACTION_DOWN reports a press and ACTION_UP
        // reports a release. Returning true on down keeps the later up event coming to this
        // listener. Any other action falls through to the activity's onTouchEvent.
        findViewById(R.id.btn_key_btn).setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    KeyListenerManager.onKeyListener(null, true, 142);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    KeyListenerManager.onKeyListener(null, false, 142);
                    return true;
                }
                default:
                    break;
            }
            return super.onTouchEvent(event);
        });

        // Works the same way as the key above, but with key code 82.
        findViewById(R.id.btn_key_reset).setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    KeyListenerManager.onKeyListener(null, true, 82);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    KeyListenerManager.onKeyListener(null, false, 82);
                    return true;
                }
                default:
                    break;
            }
            return super.onTouchEvent(event);
        });

        // The box starts out showing whether the CPU task is running. Checking it calls reRunTask
        // and unchecking it calls stop.
        cbCpu.setChecked(CPUTask.getInstance().isTaskRun());
        cbCpu.setOnClickListener(v -> {
            if (cbCpu.isChecked()) {
                CPUTask.getInstance().reRunTask();
            } else {
                CPUTask.getInstance().stop();
            }
        });

        etCpu.setText(String.valueOf(CPUTask.getInstance().maxPercent));
        etCpu.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // An empty field is ignored, so clearing the text keeps the previous maxPercent. Any
            // other text goes through NumberUtils.parseInt on every edit.
            @Override
            public void afterTextChanged(Editable s) {
                String str = etCpu.getText().toString().trim();
                if (str.isEmpty()) {
                    return;
                }

                CPUTask.getInstance().maxPercent = NumberUtils.parseInt(str);
            }
        });

        // Both registrations are undone in onDestroy, so the ignition and location callbacks stop
        // when the activity is gone.
        IgnitionManager.getInstance().addListener(this);
        GNSSManager.addListener(this);

        // Sends the FCT command "AT+QF" with the sub-code "GTN" when switched on and "SOF" when
        // switched off. deal() runs the command as soon as the switch changes.
        mGsensorSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                FctMessageFactory.get("AT+QF", "GTN").deal();
            } else {
                FctMessageFactory.get("AT+QF", "SOF").deal();
            }
        });

        // The switch is set before its listener is attached. Reflecting an ongoing recording
        // therefore does not reopen the cameras.
        if (RalraVexCameraOperator.mIsBackRecording
                || RalraVexCameraOperator.mIsFrontRecording) {
            mCameraSwitch.setChecked(true);
        }
        mCameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts on both camera ids "0" and "1" together, opening both or closing both.
                if (isChecked) {
                    RalraVexCameraOperator.getInstance(TestActivity.this).openCamera("0", false);
                    RalraVexCameraOperator.getInstance(TestActivity.this).openCamera("1", false);
                } else {
                    RalraVexCameraOperator.getInstance(TestActivity.this).closeCamera("0");
                    RalraVexCameraOperator.getInstance(TestActivity.this).closeCamera("1");
                }
            }
        });

        // Seeded before the listener is attached, so the initial value is not written back. The
        // cast expects getCFGMessage to return a MessageCFG.Ack.
        onMCULogOpen.setChecked(((MessageCFG.Ack) McuMessageFactory.getCFGMessage()).isMcuLogOpen());
        onMCULogOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new log flag through MessageCFG.Ack.setMcuLogOpen each time the
                // switch changes.
                MessageCFG.Ack.setMcuLogOpen(isChecked);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the speed to -1 so that a speed entered through onSpeed does not stay in effect
        // after this screen is closed.
        TaskContants.testSpeedKmH = -1;
        IgnitionManager.getInstance().removeListener(this);
        GNSSManager.removeListener(this);
    }

    @Override
    public void onStarted() {
        // Refreshes the GPS text. null is passed because onQueryGps never reads its view argument.
        onQueryGps(null);
    }

    @Override
    public void onStopped() {
        onQueryGps(null);
    }

    @Override
    public void onIgnitionOn() {
        // The view changes are posted to the UI thread with runOnUiThread. The label and the
        // checked state are updated together so the box matches the reported ignition state.
        runOnUiThread(() -> {
            cbIgnition.setText("On");
            cbIgnition.setChecked(true);
        });
    }

    @Override
    public void onIgnitionOff() {
        runOnUiThread(() -> {
            cbIgnition.setText("Off");
            cbIgnition.setChecked(false);
        });
    }

    /**
     * Shows a point-in-time count of every TrackAir and QMS queue. SMS_BUF is read statically,
     * while the other queues are read through the manager instances. The text only changes when
     * this handler runs again.
     */
    public void onQueryBuf(View view) {
        tvBuf.setText(
                "TrackAir - " +
                        "R=" + TrackAirBufferManager.getInstance().R_BUF.size() + ", " +
                        "HH=" + TrackAirBufferManager.getInstance().HH_BUF.size() + ", " +
                        "H=" + TrackAirBufferManager.getInstance().H_BUF.size() + ", " +
                        "REAL_TIME=" + TrackAirBufferManager.getInstance().REAL_TIME_BUF.size() + ", " +
                        "E=" + TrackAirBufferManager.getInstance().E_BUF.size() + ", " +
                        "M=" + TrackAirBufferManager.getInstance().M_BUF.size() + ", " +
                        "U=" + TrackAirBufferManager.getInstance().U_BUF.size() + ", " +
                        "SMS=" + TrackAirBufferManager.SMS_BUF.size() + "." +
                        "\n" +
                        "QMS - " +
                        "R=" + QmsBufferManager.getInstance().R_BUF.size() + ", " +
                        "H=" + QmsBufferManager.getInstance().H_BUF.size() + ", " +
                        "E=" + QmsBufferManager.getInstance().E_BUF.size());
    }

    public void onSpeed(View view) {
        EditText etSpeed = findViewById(R.id.et_speed);
        // For example, "42.5" sets 42.5 km/h. Any parse failure, including an empty field, shows a
        // toast and leaves the previous value in place.
        try {
            TaskContants.testSpeedKmH = Double.parseDouble(etSpeed.getText().toString());
        } catch (Exception e) {
            Toast.makeText(this, "invalid input", Toast.LENGTH_SHORT).show();
        }
    }

    public void onGeoOut(View view) {
        // Reports a geofence exit with a zero byte argument. onGeoIn below reports an entry with
        // the same argument.
        GeoPeoStatusManager.onGeoOut((byte) 0);
    }

    public void onGeoIn(View view) {
        GeoPeoStatusManager.onGeoIn((byte) 0);
    }

    public void onTestSet(View view) {
    }

    public void onQueryGps(View view) {
        // Posts to the UI thread, so it can be called from the listener callbacks as well as from
        // a click.
        runOnUiThread(() -> tvGps.setText(GNSSManager.mCurStatus + "\n" +
                "gpsStatus=" + GNSSManager.getGpsStatus()));
    }

    public void onSleep(View view) {
        // An empty field falls back to "5". Text that is not a number, such as "abc", shows a
        // toast and nothing is sent.
        String slpTime = etSlp.getText().toString().trim();
        if (TextUtils.isEmpty(slpTime)) {
            slpTime = "5";
        }
        final long finalTime;
        try {
            finalTime = Long.parseLong(slpTime);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "invalid input", Toast.LENGTH_SHORT).show();
            return;
        }
        // The steps run in order on a new thread. Camera "1" is closed, then camera "0", then the
        // thread waits 8000 ms, and only then is the SLP message sent with the parsed duration.
        // The observer logs on the main thread when the sequence completes. Any exception thrown
        // along the way is logged through the error consumer instead of crashing.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Throwable {
                        RalraVexCameraOperator.getInstance(Utils.getApp()).closeCamera("1");
                        RalraVexCameraOperator.getInstance(Utils.getApp()).closeCamera("0");
                        Thread.sleep(8000);
                        McuMessageFactory.getSLPMessage().sendForResultByType(finalTime);
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Throwable {
                        Log.e("TAG", "kill me!!!");
                    }
                }, throwable -> Log.e(TAG, "onSleep failed", throwable));
    }

    public void onSTP(View view) {
        // An empty field also falls back to "5" here. Unlike onSleep, the text is passed on as a
        // string without any numeric check.
        String stpTime = etStp.getText().toString().trim();
        if (TextUtils.isEmpty(stpTime)) {
            stpTime = "5";
        }
        McuMessageFactory.getSTPMessage().send(stpTime, 0);
    }

    public void onScheduler(View view) {
    }

    public void onOff(View view) {
        RebootManager.shutdown();
    }

    public void onRST(View view) {
        // The reboot request runs on an IO thread through RxUtil, so rebootForResult does not
        // block the UI thread.
        RxUtil.runOnIo(new Consumer() {
            @Override
            public void accept(Object o) throws Throwable {
                RebootManager.rebootForResult();
            }
        });
    }

    public void onLogTest(View view) {
        startActivity(new Intent(TestActivity.this, LogTestActivity.class));
    }

    public void onBackupLow(View view) {
        BackupBatteryManager.getInstance().onPowerLowWarning();
    }

    public void onTestSend(View view) {
        EditText etCmd = findViewById(R.id.et_cmd);
        RadioButton rbQms = findViewById(R.id.rb_qms);
        RadioButton rbTrack = findViewById(R.id.rb_track);

        // The typed text is sent as a response through the QMS factory or the TrackAir factory,
        // depending on which radio button is checked. If neither button is checked, nothing is
        // sent.
        String cmd = etCmd.getText().toString();
        if (rbQms.isChecked()) {
            QmsMessageFactory.getResp(cmd).send();
        } else if (rbTrack.isChecked()) {
            TrackAirMessageFactory.getResp(cmd).send();
        }
    }

    public void onConnectState(View view) {
        ToastUtils.showLong(String.valueOf(NetworkUtils.getConnectState()));
    }

    public void onReadMMKV(View view) {
        // Writes the whole MMKV dump to the log at error level, so it shows up even when lower log
        // levels are filtered out.
        Log.e(TAG, MMKVManager.readAll());
    }

    public void onClearMMKVDef(View view) {
        String key = etMMKVKey.getText().toString().trim();
        // After trimming, an empty key is skipped. Otherwise only that one key is removed from the
        // default store.
        if (!TextUtils.isEmpty(key)) {
            DefMMKV.instance().remove(key);
        }
    }

    public void onTestTF(View view) {
        // Runs on an IO thread. It logs whether the ralravex folder exists on the removable SD
        // path, and whether TFCardStateManager reports the card as mounted.
        RxUtil.runOnIo(new Consumer() {
            @Override
            public void accept(Object o) throws Throwable {
                Log.e(TAG, "new File(\"" + Storage.getRemovableSDPath() + "/ralravex\") ---> " + new File(Storage.getRemovableSDPath() + "/ralravex").exists());
                Log.e(TAG, "FileUtils.getTFCardState() ---> " + TFCardStateManager.getInstance().isMounted());
            }
        });
    }

    public void onDogSet(View view) {
        String text = etDogTime.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
            try {
                formatter.parse(text);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    public void onCutMedia(View view) {
        String inputPath = Storage.getRemovableSDPath() + "/videotest/test1.mp4";

        // Logging only starts when videotest/test1.mp4 exists on the removable card. Otherwise a
        // warning is logged.
        if (FileUtils.isFileExists(inputPath)) {
            RxUtil.runOnIo(it -> {
                long start = System.currentTimeMillis();
                Log.w(TAG, "DefaultVideoFileHandle onCutMedia start " + DateTimeUtil.getYyyyMMddHHmmss(start));
                long end = System.currentTimeMillis();
                Log.w(TAG, "DefaultVideoFileHandle onCutMedia End " + DateTimeUtil.getYyyyMMddHHmmss(end) + ", cost = " + (end - start));
            });
        } else {
            Log.w(TAG, "inputPath not exists!!!");
        }
    }

    public void onAppendVideo(View view) {
        String inputPath1 = Storage.getRemovableSDPath() + "/videotest/test1.mp4";
        String inputPath2 = Storage.getRemovableSDPath() + "/videotest/test1_cut.mp4";

        // Both test1.mp4 and test1_cut.mp4 must exist. If either is missing, only a warning is
        // logged.
        if (FileUtils.isFileExists(inputPath1) && FileUtils.isFileExists(inputPath2)) {
            RxUtil.runOnIo(it -> {
                long start = System.currentTimeMillis();
                Log.w(TAG, "DefaultVideoFileHandle onAppendVideo start " + DateTimeUtil.getYyyyMMddHHmmss(start));
                long end = System.currentTimeMillis();
                Log.w(TAG, "DefaultVideoFileHandle onAppendVideo End " + DateTimeUtil.getYyyyMMddHHmmss(end) + ", cost = " + (end - start));
            });
        } else {
            Log.w(TAG, "inputPath1 or inputPath2 not exists!!!");
        }
    }

    public void onMt(View view) {
        String str = etMt.getText().toString();

        // The text is converted with the platform default charset and handed to the dispatcher as
        // a raw byte array.
        mtDispatcher.onDistribution(str.getBytes());
    }

    public void onMtClear(View view) {
        etMt.setText("");
    }

    public void onTrackClear(View view) {
        etTrack.setText("");
    }

    public void onTrack(View view) {

        String str = etTrack.getText().toString();

        // A CRLF is appended before the text is wrapped, so what goes to socket 1 ends with
        // "\r\n". The buffer is released right after writeToBuf returns.
        ByteBuf req = Unpooled.wrappedBuffer((str + "\r\n").getBytes());
        SocketManager.getInstance(1).writeToBuf(req);
        req.release();
    }

    public void onDMSDistractScope(View view) {
        try {
            // All four fields must parse as integers. A parse failure on any one of them goes to
            // the catch block and shows "params error".
            int left = Integer.parseInt(etDMSDistractLeft.getText().toString());
            int up = Integer.parseInt(etDMSDistractUp.getText().toString());
            int right = Integer.parseInt(etDMSDistractRight.getText().toString());
            int down = Integer.parseInt(etDMSDistractDown.getText().toString());

            if (isInvalidDistractScopeParma(left, up, right, down)) {
                Toast.makeText(this, "params error", Toast.LENGTH_SHORT).show();
                return;
            }

            // The values map to Rect as left, top=up, right, bottom=down. A false result from
            // setDistractScope is reported as DMS not running.
            if (!DriverAssistanceManager.INSTANCE.setDistractScope(new Rect(left, up, right, down))) {
                Toast.makeText(this, "failed, DMS is not running", Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "params error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true at the first value outside -70 to 70, inclusive. For example, (-10, 5, 71, 0)
     * stops at 71 and is rejected, while (-70, 0, 70, 0) passes.
     */
    private boolean isInvalidDistractScopeParma(int... args) {
        for (int i : args) {
            if (i < -70 || i > 70) {
                return true;
            }
        }
        return false;
    }

    public void onDMSYawnScope(View view) {
        String scopeStr = etDMSYawnScope.getText().toString();
        try {
            int yawnScope = Integer.parseInt(scopeStr);
            // The bounds are inclusive, so 49 is rejected and both 50 and 100 are accepted. Text
            // that is not a number shows the input back in a toast.
            if (yawnScope < 50 || yawnScope > 100) {
                Toast.makeText(this, "invalid input=" + scopeStr + ", range=50-100", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!DriverAssistanceManager.INSTANCE.setYawnScope(yawnScope)) {
                Toast.makeText(this, "failed, DMS is not running", Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "invalid input=" + scopeStr, Toast.LENGTH_SHORT).show();
        }
    }

    public void onPhone(View view) {

        // Builds a list holding the same number twice and calls it from a new thread. The callback
        // only logs whether the call succeeded.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String str = etPhone.getText().toString();
                List<String> phoneNumbers = new ArrayList<>();
                phoneNumbers.add(str);
                phoneNumbers.add(str);
                Telephony.callPhone(Utils.getApp(), phoneNumbers, success -> Log.i(TAG, "run: " + success));
            }
        };

        new Thread(runnable).start();
    }

    public void onTrackPro(View view) {
        // Unlike onTrack, no CRLF is added here, and the text goes to socket 4. The buffer is
        // released after the write, just as in onTrack.
        ByteBuf req = Unpooled.wrappedBuffer(etTrackPro.getText().toString().getBytes());
        SocketManager.getInstance(4).writeToBuf(req);
        req.release();
    }

    public void onTrackProClear(View view) {
        etTrackPro.setText("");
    }

    public void onTestSystemFirmwareUpdate(View view) {
        EditText etTestFirmwareUpdatePath = findViewById(R.id.et_test_firmware_update_path);
        String filePath = etTestFirmwareUpdatePath.getText().toString();
        // An empty path stops the handler with a toast asking for a valid upgrade file path.
        if (TextUtils.isEmpty(filePath)) {
            ToastUtils.showLong("请输入有效升级文件路径");
            return;
        }
        Log.d(TAG, "current build id = " + SystemUpdate.getBuildId());

        // The listener passed to the verify call only logs whether the file is valid.
        // updateForRecovery is called on the next line and does not depend on that result.
        SystemUpdate.verifyUpdateFileForRecovery(filePath, new SystemUpdate.UpdateResultListener() {
            @Override
            public void onValid(boolean valid) {
                Log.d(TAG, " update file  isValid = " + valid);
            }
        });

        SystemUpdate.updateForRecovery();

    }

    public void onClearDataUpdateFile(View view) {
        SystemUpdate.clearDataUpdateFile();
    }

    public void onSaveFactorySettings(View view) {
        GTCFile.saveFactorySettings();
    }

    public void onRepairMp4(View view) {
        EditText etGood = findViewById(R.id.et_good);
        EditText etBad = findViewById(R.id.et_bad);
        String goodPath = etGood.getText().toString();
        String badPath = etBad.getText().toString();
        // The repair runs only when both the good file and the bad file exist. Otherwise nothing
        // happens.
        if (new File(goodPath).exists() && new File(badPath).exists()) {
            RepairMp4.getInstance().repairMp4(new File(goodPath), new File(badPath));
        }
    }

    public void onSetPsgThreshold(View view) {
        EditText etPsgThreshold = findViewById(R.id.et_psg_threshold);
        try {
            // The bounds are inclusive, from 0 to 100. Any exception, including text that is not a
            // number, is only printed and shows no toast.
            int threshold = Integer.parseInt(etPsgThreshold.getText().toString());
            if (threshold < 0 || threshold > 100) {
                Toast.makeText(this, "invalid input=" + threshold + ", range=0-100", Toast.LENGTH_SHORT).show();
                return;
            }

            // The threshold is stored in Settings.Global under a fixed key. A success or failure
            // toast follows the write.
            boolean isSavedPsgThreshold = Settings.Global.putInt(getContentResolver(), "KEY_RALRAVEX_PSG_THRESHOLD", threshold);
            if (!isSavedPsgThreshold) {
                Toast.makeText(this, "PSG Threshold save failed!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "PSG Threshold save success!", Toast.LENGTH_SHORT).show();
            }
            // Reads the stored value back as a check. If nothing is stored, the default of 10 is
            // shown.
            Toast.makeText(this, "PSG Threshold get success! " + Settings.Global.getInt(getContentResolver(), "KEY_RALRAVEX_PSG_THRESHOLD", 10), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Location updates are ignored here. The GPS text is refreshed only through onStarted,
     * onStopped or onQueryGps.
     */
    @Override
    public void onLocation(GNSSLocation location) {

    }
}
