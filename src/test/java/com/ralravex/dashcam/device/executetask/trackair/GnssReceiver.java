package com.ralravex.dashcam.device.executetask.trackair;

import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The GNSS receiver for the tests: an NMEA epoch of a 3D fix at 22.54311 N, 114.05790 E once a
 * second, as the chip gives it.
 */
class GnssReceiver {
    private long lastFix;

    void tick() {
        long now = System.currentTimeMillis();
        if (now - lastFix < 1000) {
            return;
        }
        lastFix = now;
        String time = new SimpleDateFormat("HHmmss.00", Locale.US).format(new Date(now));
        String date = new SimpleDateFormat("ddMMyy", Locale.US).format(new Date(now));
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateNmeaMessage("$GPGSA,A,3,01,02,03,04,05,06,07,08,,,,,1.5,0.9,1.2*30", now);
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA," + time + ",2232.5866,N,11403.4740,E,1,08,0.9,30.0,M,0.0,M,,*47", now);
        shadowOf(locationManager).simulateNmeaMessage("$GPRMC," + time + ",A,2232.5866,N,11403.4740,E,0.0,0.0," + date + ",,,A*6C", now);
    }
}
