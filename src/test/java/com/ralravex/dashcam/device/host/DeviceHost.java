package com.ralravex.dashcam.device.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.GsmAlphabet;
import com.ralravex.testhost.HostAacEncoder;
import com.ralravex.testhost.HostAvcEncoder;
import com.ralravex.testhost.HostCameras;
import com.ralravex.testhost.HostProcess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The host's part of Android for the program under Robolectric: Robolectric has created the manifest's
 * Application (its onCreate has run); this creates each service the program starts or binds, one instance
 * each, as Android does (binding through {@link HostContextImpl}), runs the main looper in
 * step with real time, and delivers the device's hardware and phone-network events given as text lines:
 * <pre>
 * sms &lt;from&gt; &lt;text&gt;                 an incoming SMS (SMS_RECEIVED with real PDUs)
 * key &lt;code&gt; [down|up]              the RALRAVEX_KEY broadcast
 * ign on|off                        the ignition, as the MCU the host plays reports it
 * tool &lt;line&gt;                       a line of the PC manage tool on the MCU's port (its answers are printed)
 * broadcast &lt;action&gt; [key=value ...]  a plain broadcast (values that parse as int are sent as int)
 * card out|in                       the TF card pulled out of its slot, or put back ({@link HostStorageManager})
 * nmea, gnss, accel, ble, nfc, call  the device's receiver, sensor, radios and modem ({@link HostInputs})
 * </pre>
 */
public class DeviceHost {
    private static final String KEY_ACTION = "android.intent.action.RALRAVEX_KEY";
    private static final String EXTRA_KEY_ACTION = "android.intent.extra.RALRAVEX_KEY_ACTION";
    private static final String EXTRA_KEY_CODE = "android.intent.extra.RALRAVEX_KEY_CODE";

    /** The one instance of each of the program's services, started or bound. */
    private static final Map<ComponentName, ServiceController<? extends Service>> SERVICES = new LinkedHashMap<>();

    /** The board's MCU, when the host plays it (no dashcam.serial.ttyHSL2 given). */
    private static HostMcu mcu;

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final HostInputs inputs = new HostInputs(app);
    private volatile boolean inputClosed;
    private int startId;

    /**
     * The device's hardware before the program starts: its shared storage (the folder host.storage, which
     * ./start gives as target/host-storage, else a fresh one in the run's temp folder; the program keeps its
     * log and the app's external files with its database there), a mounted TF card (the folder host.sdcard,
     * default target/host-sdcard, 32 GB with half free), a SIM, a mobile data network with internet access,
     * the board's MCU ({@link HostMcu}, ignition host.ignition=on|off) unless dashcam.serial.ttyHSL2 names
     * a port that a person plays, and the cameras, microphone and H.264 / AAC encoders; the app's data folder
     * is kept in host.data when given ({@link HostData}); the program's process ({@link HostProcess}); the
     * platform version and the program's installed APK are the ones recovery and pm last installed
     * ({@link HostRecoverySystem}, {@link HostPackages}).
     */
    public static void prepareDevice(Application app) {
        HostData.keep(app);
        HostProcess.start(app.getApplicationInfo().processName);
        HostRecoverySystem.boot();
        HostPackages.boot(app);
        if (System.getProperty("dashcam.serial.ttyHSL2") == null) {
            try {
                mcu = new HostMcu(!"off".equals(System.getProperty("host.ignition", "on")));
            } catch (Exception e) {
                System.err.println("host: no MCU (socat needed): " + e);
            }
        }
        String storagePath = System.getProperty("host.storage");
        File storage = storagePath != null ? new File(storagePath).getAbsoluteFile()
                : RuntimeEnvironment.getTempDirectory().create("host-storage").toFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = new File(System.getProperty("host.sdcard", "target/host-sdcard")).getAbsoluteFile();
        card.mkdirs();
        StorageManager storageManager = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("public:179,1", card, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        ShadowStatFs.registerStats(card, 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        // The cameras, the microphone and the media codecs (com.ralravex.testhost).
        HostCameras.install(app);
        HostAvcEncoder.install(1920, 1080);
        HostAacEncoder.install();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                internet(NetworkCapabilities.TRANSPORT_CELLULAR));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei("860000000000007");
        shadowOf(telephony).setSubscriberId("262010000000001");
        shadowOf(telephony).setSimSerialNumber("89490200000000000017");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("26201");
        shadowOf(telephony).setNetworkOperator("26201");
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setIccId("89490200000000000017").buildSubscriptionInfo());
        Robolectric.setupContentProvider(HostApnStore.class, "telephony");
        HostInputs.prepare(app);
    }

    /** A network of this transport with validated internet access. */
    static NetworkCapabilities internet(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return capabilities;
    }

    /** Call from the Robolectric test thread (the main looper's) after the Application is created. */
    public DeviceHost() {
        HostSystemClock.runInRealTime();
    }

    /** Prints the program's log (android.util.Log) to standard output. */
    public DeviceHost printLog() {
        ShadowLog.stream = System.out;
        return this;
    }

    /** Reads event lines from the stream on a thread of its own; its end is noted by {@link #inputClosed()}. */
    public DeviceHost readEvents(InputStream in) {
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.err.println("host: input: " + e);
            }
            inputClosed = true;
        }, "host-input");
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    public boolean inputClosed() {
        return inputClosed && lines.isEmpty();
    }

    /** Runs the program for the given real time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /**
     * Runs the program until the event input has closed, it reboots the device or its process is killed
     * ({@link HostProcess}), or for the given real time, if above 0.
     */
    public void runUntilInputCloses(long maxMillis) {
        long end = maxMillis > 0 ? System.currentTimeMillis() + maxMillis : Long.MAX_VALUE;
        while (!inputClosed() && !rebooting() && !HostProcess.killed() && System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Whether the program has rebooted the device: RST to the host's MCU, or the platform's PowerManager.reboot. */
    public boolean rebooting() {
        return (mcu != null && mcu.resetSeen())
                || shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted() > 0;
    }

    /** Runs until the condition holds or the time is up; returns whether it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            step();
        }
        return true;
    }

    /**
     * One turn: started services, queued events, due alarms (Robolectric's AlarmManager keeps them only), then
     * what has fallen due on the main looper (the clock moves on with real time: HostSystemClock).
     */
    private void step() {
        startServices();
        deliverDueAlarms();
        String line;
        while ((line = lines.poll()) != null) {
            deliver(line);
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The platform's alarm service: each alarm that is due goes off. */
    private void deliverDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC_WAKEUP || alarm.getType() == AlarmManager.RTC;
            long now = wallClock ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** Creates (once) and starts each service the program asked for with startService. */
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = service(intent);
            if (controller != null) {
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /**
     * The service of this package that the intent names, created (onCreate) on first use; null, as on a
     * device without it, for another app's service or an implicit intent.
     */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("host: no such service installed: " + intent);
            return null;
        }
        ServiceController<? extends Service> controller = SERVICES.get(component);
        if (controller == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(cls, intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service class " + component.getClassName(), e);
            }
            SERVICES.put(component, controller);
            controller.create();
            System.out.println("host: created " + component.getShortClassName());
        }
        return controller;
    }

    /** bindService: the binder of the service's one instance reaches the connection on the main thread. */
    static boolean bind(Intent intent, android.content.ServiceConnection connection) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return false;
        }
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            ServiceController<? extends Service> controller = service(intent);
            connection.onServiceConnected(component, controller.get().onBind(intent));
        });
        return true;
    }

    /** The services the host has created, by class. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = SERVICES.get(new ComponentName(app, cls));
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Delivers one event line. */
    public void deliver(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words.length == 0 || words[0].isEmpty()) {
            return;
        }
        switch (words[0]) {
            case "sms":
                if (words.length < 3) {
                    System.err.println("host: usage: sms <from> <text>");
                    return;
                }
                receiveSms(words[1], words[2]);
                break;
            case "key":
                int code = Integer.parseInt(words[1]);
                boolean down = words.length < 3 || !words[2].trim().equals("up");
                Intent key = new Intent(KEY_ACTION);
                key.putExtra(EXTRA_KEY_CODE, code);
                key.putExtra(EXTRA_KEY_ACTION, down ? 0 : 1);
                app.sendBroadcast(key);
                break;
            case "ign":
                if (mcu != null) {
                    mcu.setIgnition(words.length > 1 && words[1].equals("on"));
                }
                break;
            case "tool":
                if (mcu == null || words.length < 2) {
                    System.err.println("host: usage: tool <line> (with the host's MCU)");
                    return;
                }
                mcu.tool(line.trim().substring(5).trim());
                break;
            case "broadcast":
                Intent intent = new Intent(words[1]);
                if (words.length == 3) {
                    for (String pair : words[2].trim().split("\\s+")) {
                        int eq = pair.indexOf('=');
                        if (eq <= 0) {
                            continue;
                        }
                        String name = pair.substring(0, eq);
                        String value = pair.substring(eq + 1);
                        try {
                            intent.putExtra(name, Integer.parseInt(value));
                        } catch (NumberFormatException e) {
                            intent.putExtra(name, value);
                        }
                    }
                }
                app.sendBroadcast(intent);
                break;
            case "card":
                if (words.length < 2 || !words[1].matches("out|in")) {
                    System.err.println("host: usage: card out|in");
                    return;
                }
                ((HostStorageManager) Shadow.extract(app.getSystemService(StorageManager.class))).card(words[1].equals("in"));
                break;
            case "nmea":
            case "gnss":
            case "accel":
            case "ble":
            case "nfc":
            case "call":
                inputs.deliver(words[0], line.trim().substring(words[0].length()).trim());
                break;
            default:
                System.err.println("host: unknown event: " + line);
        }
    }

    /** SMS_RECEIVED with GSM SMS-DELIVER PDUs (7-bit default alphabet, 153 characters a PDU). */
    public void receiveSms(String from, String text) {
        List<byte[]> pdus = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 153) {
            pdus.add(deliverPdu(from, text.substring(i, Math.min(text.length(), i + 153))));
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus.toArray(new Object[0]));
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
    }

    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                       // no SMSC address
        pdu.write(0x04);                       // SMS-DELIVER, no more messages to send
        String digits = from.startsWith("+") ? from.substring(1) : from;
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write((hi << 4) | lo);
        }
        pdu.write(0x00);                       // protocol identifier
        pdu.write(0x00);                       // 7-bit default alphabet
        pdu.writeBytes(timestamp());
        try {
            pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text)); // septet count, then the packed text
        } catch (Exception e) {
            throw new IllegalArgumentException("not in the GSM alphabet: " + text, e);
        }
        return pdu.toByteArray();
    }

    private static byte[] timestamp() {
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] fields = {c.get(java.util.Calendar.YEAR) % 100, c.get(java.util.Calendar.MONTH) + 1,
                c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.HOUR_OF_DAY),
                c.get(java.util.Calendar.MINUTE), c.get(java.util.Calendar.SECOND), 0};
        byte[] out = new byte[7];
        for (int i = 0; i < 7; i++) {
            out[i] = (byte) (((fields[i] % 10) << 4) | (fields[i] / 10));
        }
        return out;
    }
}
