package com.ralravex.dashcam.device.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The device's own inputs that the host plays, one event line each: the GNSS receiver's NMEA sentences, the
 * accelerometer, BLE advertisements to the program's scans, NFC tags and incoming calls:
 * <pre>
 * nmea &lt;sentence&gt;                    one NMEA sentence from the receiver
 * gnss &lt;lat&gt; &lt;lon&gt; [km/h] [course]     one epoch of a 3D fix now (GSA, GGA, RMC)
 * accel &lt;x&gt; &lt;y&gt; &lt;z&gt;                 one accelerometer sample, m/s^2
 * ble &lt;mac&gt; &lt;rssi&gt; &lt;hex&gt;            an advertisement (its bytes in hex) to each scan it passes
 * nfc &lt;text&gt;                       an NDEF text tag
 * call &lt;from&gt; ring|idle             the phone's call state
 * </pre>
 */
class HostInputs {
    private final Application app;
    private final Sensor accelerometer;
    private final List<ActivityController<? extends Activity>> nfcActivities = new ArrayList<>();

    /**
     * The device's accelerometer and NFC reader (on), before the program starts; the program switches the
     * Bluetooth radio on when its accessories need a scan.
     */
    static void prepare(Application app) {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    HostInputs(Application app) {
        this.app = app;
        accelerometer = app.getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /** Delivers one line of these kinds: the kind, then the rest of the line. */
    void deliver(String kind, String args) {
        String[] a = args.split("\\s+");
        try {
            switch (kind) {
                case "nmea":
                    nmea(args);
                    break;
                case "gnss":
                    fix(Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? Double.parseDouble(a[2]) : 0,
                            a.length > 3 ? Double.parseDouble(a[3]) : 0);
                    break;
                case "accel":
                    // Only to the accelerometer's listeners: one registered for a sensor the device lacks (null) gets
                    // nothing, as on Android.
                    float[] values = {Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2])};
                    shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder
                            .newBuilder().setSensor(accelerometer).setTimestamp(System.nanoTime()).setValues(values).build(),
                            accelerometer);
                    break;
                case "ble":
                    advertise(a[0].toUpperCase(Locale.ROOT), Integer.parseInt(a[1]), HexFormat.of().parseHex(a[2]));
                    break;
                case "nfc":
                    nfc(args);
                    break;
                case "call":
                    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(a[1].equals("ring")
                            ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE, a[0]);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.err.println("host: " + kind + " " + args + ": " + e);
        }
    }

    private void nmea(String sentence) {
        LocationManager receiver = app.getSystemService(LocationManager.class);
        shadowOf(receiver).simulateNmeaMessage(sentence, System.currentTimeMillis());
    }

    /** The sentences of one epoch as the receiver sends them: 8 satellites, HDOP 0.9, 30 m above sea level. */
    private void fix(double lat, double lon, double kmh, double course) {
        Date now = new Date();
        String time = utc("HHmmss.00", now);
        String position = String.format(Locale.US, "%02d%07.4f,%s,%03d%07.4f,%s", (int) Math.abs(lat),
                Math.abs(lat) % 1 * 60, lat < 0 ? "S" : "N", (int) Math.abs(lon), Math.abs(lon) % 1 * 60, lon < 0 ? "W" : "E");
        nmea(sentence("GPGSA,A,3,01,02,03,04,05,06,07,08,,,,,1.5,0.9,1.2"));
        nmea(sentence("GPGGA," + time + "," + position + ",1,08,0.9,30.0,M,0.0,M,,"));
        nmea(sentence(String.format(Locale.US, "GPRMC,%s,A,%s,%.1f,%.1f,%s,,,A", time, position, kmh / 1.852, course,
                utc("ddMMyy", now))));
    }

    private static String utc(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("$%s*%02X", body, sum);
    }

    /** The radio hands the advertisement to each running scan whose filters let it through. */
    private void advertise(String mac, int rssi, byte[] record) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi,
                android.os.SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * The NFC service's dispatch of a text tag, while NFC is on: to the activity holding foreground dispatch
     * through its PendingIntent, else to the activity whose manifest filter takes it. The host runs that
     * activity; one that has finished is taken down, as Android does.
     */
    private void nfc(String text) throws Exception {
        for (ActivityController<? extends Activity> finished : new ArrayList<>(nfcActivities)) {
            if (finished.get().isFinishing()) {
                finished.pause().stop().destroy();
                nfcActivities.remove(finished);
            }
        }
        if (!NfcAdapter.getDefaultAdapter(app).isEnabled()) {
            System.out.println("host: NFC is off, the tag is not read");
            return;
        }
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        Activity holder = nfc.getEnabledActivity();
        Intent start;
        if (holder != null && holder != nfc.getDisabledActivity() && !holder.isFinishing()) {
            PendingIntent dispatch = nfc.getIntent();
            start = new Intent(shadowOf(dispatch).getSavedIntent());
            start.fillIn(tag, 0);
        } else {
            Intent ours = new Intent(tag).setPackage(app.getPackageName());
            ResolveInfo target = app.getPackageManager().resolveActivity(ours, 0);
            if (target == null) {
                System.out.println("host: no activity takes the NFC tag");
                return;
            }
            start = new Intent(tag).setClassName(app, target.activityInfo.name);
        }
        nfcActivities.add(Robolectric.buildActivity(Class.forName(start.getComponent().getClassName())
                .asSubclass(Activity.class), start).setup());
    }
}
