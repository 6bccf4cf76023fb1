/*
 * Test screen that injects warning events into the DMS result callback by hand. Three buttons send
 * fixed ADAS warn types with a zero-filled 1920x1080 frame. Eight buttons share one listener that
 * sends DMS warn types with a 1280x720 frame. A checkbox starts a repeating timer that sends a
 * randomly picked DMS warn type, and every path calls DmsManager.onProcessResult.onWarnTypeChanged
 * with a null third argument. The timer's Disposable is the only state kept between calls: it is
 * replaced on each start and disposed when the box is unchecked or the activity is destroyed.
 */
package com.ralravex.dashcam.device.carrecorder;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.carrecorder.camera.DmsManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DssEventActivity extends AppCompatActivity {

    private static final String TAG = "DssEventActivity";
    private Button btnFcw;
    private Button btnPcw;
    private Button btnHmw;
    private Button btnDms1;
    private Button btnDms2;
    private Button btnDms3;
    private Button btnDms4;
    private Button btnDms5;
    private Button btnDms6;
    private Button btnDms7;
    private Button btnDms8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dss_event);
        // initView has to run before any listener is attached, because it fills every button field
        // and setOnClickListener on an unfilled field would throw.
        initView();
        // ADAS warn types on a 1920*1080 YUV frame: 2001 FCW, 2003 PCW, 2002 HMW
        btnFcw.setOnClickListener(v -> {
            // The array is one 4:2:0 YUV frame of 1920*1080*3/2 = 3,110,400 bytes, all zero and
            // newly allocated on each click.
            DmsManager.onProcessResult.onWarnTypeChanged(2001,
                    new byte[1920 * 1080 * 3 / 2], null);
        });
        btnPcw.setOnClickListener(v -> {
            DmsManager.onProcessResult.onWarnTypeChanged(2003,
                    new byte[1920 * 1080 * 3 / 2], null);
        });
        btnHmw.setOnClickListener(v -> {
            DmsManager.onProcessResult.onWarnTypeChanged(2002,
                    new byte[1920 * 1080 * 3 / 2], null);
        });
        // DMS warn types on a 1280*720 YUV frame
        View.OnClickListener listener = v -> {
            // One listener serves all eight DMS buttons by comparing the clicked view's id, and a
            // view with any other id returns without sending anything.
            int warnType;
            if (v.getId() == R.id.btn_dms_1) {
                warnType = 0;
            } else if (v.getId() == R.id.btn_dms_2) {
                warnType = 6;
            } else if (v.getId() == R.id.btn_dms_3) {
                warnType = 7;
            } else if (v.getId() == R.id.btn_dms_4) {
                warnType = 8;
            } else if (v.getId() == R.id.btn_dms_5) {
                warnType = 9;
            } else if (v.getId() == R.id.btn_dms_6) {
                warnType = 11;
            } else if (v.getId() == R.id.btn_dms_7) {
                warnType = 1001;
            } else if (v.getId() == R.id.btn_dms_8) {
                warnType = 13;
            } else {
                return;
            }
            // Here the frame is 1280*720*3/2 = 1,382,400 bytes, matching the smaller DMS frame
            // size.
            DmsManager.onProcessResult.onWarnTypeChanged(warnType,
                    new byte[1280 * 720 * 3 / 2], null);
        };
        btnDms1.setOnClickListener(listener);
        btnDms2.setOnClickListener(listener);
        btnDms3.setOnClickListener(listener);
        btnDms4.setOnClickListener(listener);
        btnDms5.setOnClickListener(listener);
        btnDms6.setOnClickListener(listener);
        btnDms7.setOnClickListener(listener);
        btnDms8.setOnClickListener(listener);
    }

    /**
     * Binds the eleven buttons and the minute field by id; findViewById returns null for an id
     * that is missing from the layout.
     */
    private void initView() {
        btnFcw = findViewById(R.id.btn_fcw);
        btnPcw = findViewById(R.id.btn_pcw);
        btnHmw = findViewById(R.id.btn_hmw);
        btnDms1 = findViewById(R.id.btn_dms_1);
        btnDms2 = findViewById(R.id.btn_dms_2);
        btnDms3 = findViewById(R.id.btn_dms_3);
        btnDms4 = findViewById(R.id.btn_dms_4);
        btnDms5 = findViewById(R.id.btn_dms_5);
        btnDms6 = findViewById(R.id.btn_dms_6);
        btnDms7 = findViewById(R.id.btn_dms_7);
        btnDms8 = findViewById(R.id.btn_dms_8);
        etMinute = findViewById(R.id.et_minute);
    }

    private EditText etMinute;

    /**
     * Handles the interval checkbox, and the clicked view is cast to CheckBox, so it must be one.
     * Unchecking only stops the timer, while checking reads the minute field and starts a new
     * timer.
     */
    public void onStartInterval(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        if (!checked) {
            dispose();
            return;
        }
        String text = etMinute.getText().toString();
        // Empty, non-numeric or non-positive text keeps this default of 1 minute.
        int minute = 1;
        // For example, "5" gives 5 minutes and "0" or "-3" stay at 1. "" or "abc" throw
        // NumberFormatException, which is swallowed here, so the default of 1 is kept.
        try {
            int parsed = Integer.parseInt(text);
            if (parsed > 0) {
                minute = parsed;
            }
        } catch (NumberFormatException e) {
        }
        // Disposing first means a repeated check never leaves two timers running, because the new
        // subscription replaces the old one in the field.
        dispose();
        // The parsed minutes are passed as both time arguments, and the Disposable is kept so that
        // dispose can stop the timer later.
        disposable = RxUtil.interval(minute, minute, TimeUnit.MINUTES)
                .subscribe(it -> {
                    Random random = new Random();
                    // nextInt(9) returns 0 to 8, so about one tick in nine sends nothing.
                    int eventId = random.nextInt(9);
                    LoggerUtil.e("06", TAG, "event id=" + eventId);
                    // random event id 1..8 mapped to a DMS warn type, 0 sends nothing
                    int warnType = 9;
                    if (eventId == 1) {
                        warnType = 0;
                    } else if (eventId == 2) {
                        warnType = 6;
                    } else if (eventId == 3) {
                        warnType = 7;
                    } else if (eventId == 4) {
                        warnType = 8;
                    } else if (eventId == 5) {
                        warnType = 9;
                    } else if (eventId == 6) {
                        warnType = 11;
                    } else if (eventId == 7) {
                        warnType = 1001;
                    } else if (eventId == 8) {
                        warnType = 13;
                    } else {
                        return;
                    }
                    DmsManager.onProcessResult.onWarnTypeChanged(warnType,
                            new byte[1280 * 720 * 3 / 2], null);
                });
    }


    /**
     * The field is nulled after disposing, so a second call, such as onDestroy after an uncheck,
     * does nothing.
     */
    private void dispose() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so it does not keep firing after the screen is gone.
        dispose();
    }

    private Disposable disposable;
}
