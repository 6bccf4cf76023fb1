/*
 * Checks the GNSS receiver by waiting up to 10 seconds for the first non-empty NMEA sentence. One
 * AtomicBoolean decides between the NMEA callback, which reports success, and the timeout, which
 * reports the failure bit and sets GNSSLossManager's retry flag. Both paths remove the NMEA
 * listener and the location listener. The listeners are registered on the GNSS NMEA handler after
 * the timer is armed.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.selftest;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import java.util.concurrent.atomic.AtomicBoolean;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLossManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;

public class GNSSSelfTest extends BaseSelfTest {
    private static final String TAG = "GNSSSelfTest";

    @Override
    public void selfTest(Consumer<int[]> out, int... selfTestResult) {
        LocationManager service = (LocationManager) Utils.getApp().getSystemService(Context.LOCATION_SERVICE);

        // Its callbacks do nothing; it only carries the GPS location request, which is removed
        // again on success and on timeout.
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {

            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {

            }
        };


        // Shared by the NMEA handler thread and the timer thread; whichever sets it from false to
        // true first is the only one that reports to out.
        final AtomicBoolean finished = new AtomicBoolean(false);

        OnNmeaMessageListener listener = new OnNmeaMessageListener() {
            private boolean isSuccess = false;

            @Override
            public void onNmeaMessage(String message, long timestamp) {
                if (!StringUtils.isEmpty(message)) {
                    // Sentences already queued on the handler can still arrive after removal. The
                    // flags keep success to a single report and block it once the timeout has fired.
                    if (isSuccess || !finished.compareAndSet(false, true)) return;
                    isSuccess = true;
                    service.removeNmeaListener(this);
                    service.removeUpdates(locationListener);
                    success(out);
                }
            }
        };

        // The timer is armed before the listeners are registered. On timeout it reports the
        // failure unless success came first, removes both listeners and marks the GNSS self test
        // for a retry.
        startTimeoutTimer(result -> {
            if (finished.compareAndSet(false, true)) out.accept(result);
        }, unused -> {
            service.removeNmeaListener(listener);
            service.removeUpdates(locationListener);
            GNSSLossManager.getInstance().setRetryGNSSSelfTest(true);
        }, selfTestResult);

        // The NMEA listener is added from inside this handler's thread and is given the same
        // handler, so its callbacks run there.
        Handler nmeaHandler = GNSSManager.getNMEAHandler();
        nmeaHandler.post(() -> {
            LoggerUtil.i(getLogId(), getTag(), "request location");
            service.addNmeaListener(listener, nmeaHandler);

            // A minimum time of zero and a minimum distance of zero ask for every fix; the empty
            // listener's callbacks run on the main looper.
            service.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener, Looper.getMainLooper());
        });
    }


    @Override
    protected int timeout() {
        // Overrides the base 4 seconds, so the GNSS timeout fires after 10.
        return 10;
    }

    @Override
    public String getLogId() {
        return "0601";
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
