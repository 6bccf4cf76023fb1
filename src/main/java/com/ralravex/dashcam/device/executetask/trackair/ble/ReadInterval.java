/*
 * Schedules repeating reads for a BLE connection using exact alarms. Each alarm calls
 * onReadInterval and then reschedules itself with the connection's current interval. A changed
 * interval therefore takes effect from the next cycle, and an interval of zero or less stops the
 * cycle.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.executetask.trackair.ble.wrl300.WRL300Connection;

public class ReadInterval extends BaseStateManager<WRL300Connection> {
    private static final String TAG = "ReadInterval";

    public static void start(BaseBleConnection<?> connection) {
        // For example, an interval of 30 seconds sets the alarm 30000 ms from now.
        if (connection.getReadInterval() <= 0) {
            cancel(connection);
            return;
        }
        AlarmManagerControl.setExact(TAG, connection.getReadIntervalRequestCode(), System.currentTimeMillis() +
                connection.getReadInterval() * 1000L, code -> {
            connection.onReadInterval();
            start(connection);
        });
    }

    public static void cancel(BaseBleConnection<?> connection) {
        // The alarm is cancelled by the connection's request code.
        AlarmManagerControl.cancel(connection.getReadIntervalRequestCode());
    }

    @Override
    protected void onAddListener(WRL300Connection listener) {

    }
}
