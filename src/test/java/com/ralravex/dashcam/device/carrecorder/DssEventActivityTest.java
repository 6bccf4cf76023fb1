/*
 * Opens DssEventActivity under Robolectric and clicks six warning buttons. It reads the warning
 * types back from the "[CV200]" log lines of log id 11. The types must come out in click order,
 * each taken from the text after the DriverAssistance prefix.
 */
package com.ralravex.dashcam.device.carrecorder;

import static org.junit.Assert.assertEquals;

import com.ralravex.dashcam.common.utils.LoggerControl;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class DssEventActivityTest {

    @Before
    public void startOfTheProgram() {
        // MMKV and Utils are set up before the activity is built.
        MMKVManager.init(RuntimeEnvironment.getApplication());
        Utils.init(RuntimeEnvironment.getApplication());
        // The detection results log under id 11.
        LoggerControl.getInstance().setLogIdValidFilter("11");
    }

    @Test
    public void warningButtonsRaiseTheirWarningsInTheDetectionResults() {
        DssEventActivity activity = Robolectric.buildActivity(DssEventActivity.class).setup().get();
        // Clears what setup logged, so only the clicks' lines are counted.
        ShadowLog.clear();
        activity.findViewById(R.id.btn_fcw).performClick();
        activity.findViewById(R.id.btn_hmw).performClick();
        activity.findViewById(R.id.btn_pcw).performClick();
        activity.findViewById(R.id.btn_dms_1).performClick();
        activity.findViewById(R.id.btn_dms_7).performClick();
        activity.findViewById(R.id.btn_dms_8).performClick();
        // Click order maps to these names, for example btn_dms_7 to "IR Block" and btn_dms_8 to
        // "SeatBelt".
        assertEquals(List.of("FCW", "HMW", "PCW", "CloseEyes", "IR Block", "SeatBelt"), warnings());
    }

    private static List<String> warnings() {
        // Only messages that start with this exact text count, and the warning name is what
        // follows it.
        String prefix = "[11  ]DriverAssistance:warn type=";
        return ShadowLog.getLogsForTag("[CV200]").stream()
                .filter(item -> item.msg.startsWith(prefix))
                .map(item -> item.msg.substring(prefix.length()))
                .collect(Collectors.toList());
    }
}
