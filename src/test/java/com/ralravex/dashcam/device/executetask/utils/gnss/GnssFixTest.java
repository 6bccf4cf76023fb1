package com.ralravex.dashcam.device.executetask.utils.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.Looper;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackfile.TrackGpsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * NMEA sentences from the host's LocationManager reach GNSSManager, which makes the fix that the
 * gnss_info table and the .qgps track file keep.
 */
@RunWith(RobolectricTestRunner.class)
public class GnssFixTest {

    @Test
    public void fixReachesManagerTableAndTrackFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        // The TF card as the host gives it: a mounted removable volume of 16 GiB.
        File card = new File(app.getCacheDir(), "tfcard");
        card.mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("tf", card, "TF card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        ShadowStatFs.registerStats(card, 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        CountDownLatch cardStateKnown = new CountDownLatch(1);
        TFCardStateManager.getInstance().addListener(new TFCardStateManager.OnTFCardStateListener() {
            @Override
            public void onInit() {
                cardStateKnown.countDown();
            }

            @Override
            public void onUnmounted() {
            }
        }, false);
        TFCardStateManager.getInstance().init();
        assertTrue(cardStateKnown.await(10, TimeUnit.SECONDS));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        assertTrue(waitFor(() -> TFCardStateManager.getInstance().isMounted()));
        TrackAirMMKV.instance().save("AT+GTSSASAVE_GNSS_DATA", "1");
        IgnitionManager.getInstance().ignitionOn(true, false);
        GNSSManager.init();
        TrackGpsManager.getInstance().init();
        // The first seconds after the receiver starts are not trusted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // A card write error at first: the day's track folder cannot be made (a file stands in its
        // way), so the first fix does not reach the track file.
        File day = new File(FileUtils.getTrackPath(app), DateTimeUtil.getYYYYMMdd());
        day.getParentFile().mkdirs();
        assertTrue(day.createNewFile());

        LocationManager lm = app.getSystemService(LocationManager.class);
        for (String nmea : new String[]{
                "$GPGSA,A,3,01,02,03,04,05,06,,,,,,,1.8,1.0,1.5*33",
                "$GPGGA,031513.00,2232.1000,N,11356.4000,E,1,06,1.0,45.0,M,0.0,M,,*6A",
                "$GPRMC,031513.00,A,2232.1000,N,11356.4000,E,10.0,90.0,161226,,,A*6E"}) {
            shadowOf(lm).simulateNmeaMessage(nmea, System.currentTimeMillis());
        }
        assertTrue(waitFor(() -> GNSSManager.getLastLocation() != null));
        GNSSLocation fix = GNSSManager.getLastLocation();
        assertEquals(22.535, fix.getLatitude(), 1e-6);
        assertEquals(113.94, fix.getLongitude(), 1e-6);

        // A clip saved now keeps this fix in the gnss_info table.
        GNSSHistoryDataManager.INSTANCE.saveGnssInfoByFileName("20261216_031513_1_1_0.mp4");
        String[] row = GNSSHistoryDataManager.INSTANCE.getGnssInfoByFileName("20261216_031513_1_1_0.mp4");
        assertEquals("113.940000", row[4]);
        assertEquals("22.535000", row[5]);

        // Once the track file's writer has tried that fix, the error is gone; the next fix starts
        // the hour's file.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("writeFileThread[TrackGps]")) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
        assertTrue(day.delete());
        for (String nmea : new String[]{
                "$GPGGA,031514.00,2232.1000,N,11356.4000,E,1,06,1.0,45.0,M,0.0,M,,*6C",
                "$GPRMC,031514.00,A,2232.1000,N,11356.4000,E,10.0,90.0,161226,,,A*50"}) {
            shadowOf(lm).simulateNmeaMessage(nmea, System.currentTimeMillis());
        }

        // The hour's track file holds the fix after its header ("QG"), longitude and latitude in
        // millionths of a degree.
        File[] trackFile = new File[1];
        String record = String.format("%08x%08x", 113_940_000, 22_535_000);
        assertTrue(waitFor(() -> (trackFile[0] = findTrackFile(new File(FileUtils.getTrackPath(app)))) != null
                && hex(trackFile[0]).contains(record)));
        assertTrue(hex(trackFile[0]), hex(trackFile[0]).startsWith("5147"));
    }

    private static File findTrackFile(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                File found = f.isDirectory() ? findTrackFile(f) : f.getName().endsWith(".qgps") ? f : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String hex(File file) {
        try {
            return HexFormat.of().formatHex(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
