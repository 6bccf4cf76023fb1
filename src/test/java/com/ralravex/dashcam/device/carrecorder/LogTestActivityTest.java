/*
 * Checks the log test screen. Its id field and its Log id filter button decide which log
 * categories reach logcat, and its level spinner picks the level of the line that Log at level
 * writes. Lines are read back from ShadowLog under the "[CV200]" tag, keeping only those with this
 * screen's "[06  ]LogTestActivity:" prefix. The filter outlives the test, so it is reset after
 * each one. The button helper here is also used by the other screen tests in this package.
 */
package com.ralravex.dashcam.device.carrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralravex.dashcam.common.utils.LoggerControl;
import com.ralravex.dashcam.device.common.data.MMKVManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LogTestActivityTest {

    @Before
    public void startOfTheProgram() {
        // The first step of RecorderApplication.onCreate: the stores the screens read.
        MMKVManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void clearTheFilter() {
        // The log filter is process-wide: later tests start without it.
        LoggerControl.getInstance().setLogIdValidFilter();
    }

    /**
     * Collects every view in the window whose shown text contains the given text, ignoring case,
     * and returns the first one. A text that several views contain picks whichever comes first in
     * the view tree. A text that no view shows throws IndexOutOfBoundsException.
     */
    static View button(android.app.Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void levelSpinnerPicksTheLevelTheLineIsLoggedAt() {
        LogTestActivity activity = Robolectric.buildActivity(LogTestActivity.class).setup().get();
        EditText etLogId = activity.findViewById(R.id.et_log_id);
        // The field's text before any edit.
        assertEquals("01,0601", etLogId.getText().toString());

        // The id filter turns logcat output on for category 06 only.
        etLogId.setText("06");
        button(activity, "Log id filter").performClick();

        Spinner spinner = activity.findViewById(R.id.spinner_log_level);
        // Seven entries: index 4 selects "error" and index 6 selects "all".
        assertEquals(7, spinner.getCount());
        spinner.setSelection(4);
        assertEquals("error", spinner.getSelectedItem());
        ShadowLog.clear();
        button(activity, "Log at level").performClick();
        // Exactly one line is written, at Log.ERROR.
        assertEquals(List.of(Log.ERROR), levelsLogged());

        // "all" logs the line once at each of the six levels.
        spinner.setSelection(6);
        ShadowLog.clear();
        button(activity, "Log at level").performClick();
        assertEquals(List.of(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT), levelsLogged());

        // A filter without 06 silences the screen's lines.
        etLogId.setText("01");
        button(activity, "Log id filter").performClick();
        ShadowLog.clear();
        button(activity, "Log at level").performClick();
        // The same tap now writes nothing under the prefix.
        assertTrue(levelsLogged().isEmpty());
    }

    /**
     * Levels come back in the order they were logged, so comparing with a List also checks that
     * order.
     */
    private static List<Integer> levelsLogged() {
        return ShadowLog.getLogsForTag("[CV200]").stream()
                .filter(item -> item.msg.startsWith("[06  ]LogTestActivity:"))
                .map(item -> item.type)
                .collect(Collectors.toList());
    }
}
