/*
 * Checks how listeners are ordered and called in CloseResManager and in a bare BaseStateManager.
 */
package com.ralravex.dashcam.common.data;

import static org.junit.Assert.assertEquals;

import com.ralravex.dashcam.device.common.data.CloseResManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A plain JUnit test with no Robolectric runner.
 */
public class BaseStateManagerTest {

    /** Closing resources reaches the listeners highest priority first, equal ones in adding order. */
    @Test
    public void closeReachesListenersInPriorityOrder() {
        List<String> calls = new ArrayList<>();
        // A singleton, so anything added stays for later tests; the loop at the end removes what
        // this test added.
        CloseResManager manager = CloseResManager.getInstance();
        CloseResManager.ICloseListener sleep = latch -> calls.add("sleep");
        CloseResManager.ICloseListener first = latch -> calls.add("default");
        CloseResManager.ICloseListener recorder = latch -> calls.add("recorder");
        CloseResManager.ICloseListener removed = latch -> calls.add("removed");
        CloseResManager.ICloseListener second = latch -> calls.add("default2");
        // Priorities -40 and 0x7F = 127 bracket the default priority that first and second get.
        manager.addListener(sleep, -40, false);
        manager.addListener(first);
        manager.addListener(recorder, 0x7F, false);
        manager.addListener(removed, 100);
        manager.addListener(second);
        // Removed before close, so its priority of 100 never appears in the result.
        manager.removeListener(removed);

        manager.close(new CountDownLatch(1));

        // The result is 127 first, then the two default-priority listeners in the order they were
        // added, then -40.
        assertEquals(Arrays.asList("recorder", "default", "default2", "sleep"), calls);
        for (CloseResManager.ICloseListener l : Arrays.asList(sleep, first, recorder, second)) {
            manager.removeListener(l);
        }
    }

    /** forEach2 stops at the first listener that handles the call; onAddListener only with invokeAtOnce. */
    @Test
    public void forEach2StopsAtFirstHandlerAndInvokeAtOnceTellsState() {
        List<String> calls = new ArrayList<>();
        // The anonymous subclass records each onAddListener call.
        BaseStateManager<String> manager = new BaseStateManager<String>() {
            @Override
            protected void onAddListener(String listener) {
                calls.add("state:" + listener);
            }
        };
        manager.addListener("a");
        manager.addListener("b", false);
        manager.addListener("c", 5, false);
        // The duplicate "a" is neither added again nor reported, which gives one "state:a" and a
        // size of 3.
        manager.addListener("a");

        // Traced: c (priority 5) returns false, then a returns true and the loop stops, so b,
        // added after a, is never called.
        manager.forEach2(l -> {
            calls.add(l);
            return "a".equals(l);
        });

        assertEquals(Arrays.asList("state:a", "c", "a"), calls);
        assertEquals(3, manager.getListenerSize());
    }
}
