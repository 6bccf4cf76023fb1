/*
 * Test screen for the app logger. It sets the log-ID filter from a comma-separated field and
 * toggles saving of all logs through LoggerControl. It also writes sample lines at one chosen
 * priority, or at every priority, through LoggerUtil under ID "06". The spinner lists the priority
 * names from MTLogUtil plus "all", and onLogLevel matches the chosen label back against those
 * names.
 */
package com.ralravex.dashcam.device.carrecorder;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.ralravex.dashcam.common.utils.LoggerControl;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.communication.utils.MTLogUtil;

import java.util.ArrayList;
import java.util.List;

public class LogTestActivity extends AppCompatActivity {

    private static final String TAG = "LogTestActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_test);
        initView();
        // Prefills the filter text only; the filter is applied once onLogFilter runs.
        etLogId.setText("01,0601");
        // The checkbox starts out showing the logger's current save-all setting.
        saveLog.setChecked(LoggerControl.getInstance().isSaveAllLog());
    }


    public void onLogFilter(View view) {
        String logIds = etLogId.getText().toString();
        // "01,0601" splits to ["01", "0601"]. Parts are not trimmed, so " 0601" keeps its space,
        // and empty text yields one empty string.
        LoggerControl.getInstance().setLogIdValidFilter(logIds.split(","));

    }

    private EditText etLogId;
    private CheckBox cbSaveLog;

    public void onSaveLogFilter(View view) {
        LoggerControl.getInstance().setSaveAllLog(cbSaveLog.isChecked());
    }

    private Spinner spinnerLogLevel;
    private CheckBox saveLog;

    private void initView() {
        etLogId = findViewById(R.id.et_log_id);
        cbSaveLog = findViewById(R.id.cb_save_log);
        spinnerLogLevel = findViewById(R.id.spinner_log_level);
        // Looks up the same id as cbSaveLog, so both fields refer to one checkbox.
        saveLog = findViewById(R.id.cb_save_log);
        List<String> levelList = new ArrayList<>();
        // Log.VERBOSE to Log.ASSERT are six consecutive priorities, so with "all" the spinner has
        // seven items in priority order.
        for (int i = android.util.Log.VERBOSE; i <= android.util.Log.ASSERT; i++) {
            levelList.add(MTLogUtil.getPriority(i));
        }
        levelList.add("all");
        ArrayAdapter<String> adapter=new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1, levelList);
        spinnerLogLevel.setAdapter(adapter);
    }

    /**
     * Compares the label with each priority name. "all", or any label that matches none, falls
     * through to writing one line at each of the six priorities.
     */
    public void onLogLevel(View view) {
        Object selectedItem = spinnerLogLevel.getSelectedItem();
        String level = selectedItem.toString();
        if (level.equals(MTLogUtil.getPriority(android.util.Log.VERBOSE))) {
            LoggerUtil.v("06", TAG, level);
        } else if (level.equals(MTLogUtil.getPriority(android.util.Log.DEBUG))) {
            LoggerUtil.d("06", TAG, level);

        } else if (level.equals(MTLogUtil.getPriority(android.util.Log.INFO))) {
            LoggerUtil.i("06", TAG, level);

        } else if (level.equals(MTLogUtil.getPriority(android.util.Log.WARN))) {
            LoggerUtil.w("06", TAG, level);

        } else if (level.equals(MTLogUtil.getPriority(android.util.Log.ERROR))) {
            LoggerUtil.e("06", TAG, level);

        } else if (level.equals(MTLogUtil.getPriority(android.util.Log.ASSERT))) {
            LoggerUtil.wtf("06", TAG, level);
        } else {
            LoggerUtil.v("06", TAG, MTLogUtil.getPriority(android.util.Log.VERBOSE));
            LoggerUtil.d("06", TAG, MTLogUtil.getPriority(android.util.Log.DEBUG));
            LoggerUtil.i("06", TAG, MTLogUtil.getPriority(android.util.Log.INFO));
            LoggerUtil.w("06", TAG, MTLogUtil.getPriority(android.util.Log.WARN));
            LoggerUtil.e("06", TAG, MTLogUtil.getPriority(android.util.Log.ERROR));
            LoggerUtil.wtf("06", TAG, MTLogUtil.getPriority(android.util.Log.ASSERT));
        }
        // Also written straight to android.util.Log, apart from LoggerUtil.
        Log.d(TAG, "onLogLevel: " + level);
    }

}
