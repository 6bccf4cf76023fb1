package com.ralravex.dashcam.common.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralravex.dashcam.common.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseStateManagerTest {

    /** A time broadcast reaches the listeners highest priority first, equal ones in adding order. */
    @Test
    public void broadcastReachesListenersInPriorityOrder() {
        Application app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        List<String> calls = new ArrayList<>();
        SystemDateTimeManager manager = SystemDateTimeManager.INSTANCE;
        manager.addListener(type -> calls.add("sleep"), -40, false);
        manager.addListener(type -> calls.add("default"));
        manager.addListener(type -> calls.add("recorder"), 0x7F, false);
        SystemDateTimeManager.OnDateTimeChangedListener removed = type -> calls.add("removed");
        manager.addListener(removed, 100);
        manager.addListener(type -> calls.add("default2"));
        manager.removeListener(removed);

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("recorder", "default", "default2", "sleep"), calls);
        manager.removeAll();
    }

    /** forEach2 stops at the first listener that handles the call; onAddListener only with invokeAtOnce. */
    @Test
    public void forEach2StopsAtFirstHandlerAndInvokeAtOnceTellsState() {
        List<String> calls = new ArrayList<>();
        BaseStateManager<String> manager = new BaseStateManager<String>() {
            @Override
            protected void onAddListener(String listener) {
                calls.add("state:" + listener);
            }
        };
        manager.addListener("a");
        manager.addListener("b", false);
        manager.addListener("c", 5, false);
        manager.addListener("a");

        manager.forEach2(l -> {
            calls.add(l);
            return "a".equals(l);
        });

        assertEquals(Arrays.asList("state:a", "c", "a"), calls);
        assertEquals(3, manager.getListenerSize());
    }
}
