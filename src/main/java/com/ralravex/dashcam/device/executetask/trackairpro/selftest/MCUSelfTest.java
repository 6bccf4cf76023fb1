/*
 * Checks MCU communication through the timeout state of MessageHBD.At. When it reports a timeout
 * and no update is running, the state is polled each second until it recovers, which counts as
 * success. After 6 seconds, bits 0, 9, 10 and 11 are reported as failed and polling stops. In
 * every other case the test succeeds at once.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.selftest;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.mcu.message.MessageHBD;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class MCUSelfTest extends BaseSelfTest {
    private static final String TAG = "MCUSelfTest";
    private Disposable disposable;

    @Override
    public void selfTest(Consumer<int[]> out, int... selfTestResult) {
        if (MessageHBD.At.isTimeout() && !UpdateManager.isUpdating()) {
            disposable = RxUtil.interval(1, 1, TimeUnit.SECONDS)
                    .subscribe(aLong -> {
                        if (!MessageHBD.At.isTimeout()) {
                            // Polling is cancelled before success, so the interval stops after the
                            // first recovered check.
                            dispose();
                            success(out);
                        }
                    });

            startTimeoutTimer(out, unused -> {
                dispose();
            }, selfTestResult);
        } else {
            success(out);
        }
    }

    private void dispose() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    protected int timeout() {
        return 6;
    }

    @Override
    public String getLogId() {
        return "09";
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
