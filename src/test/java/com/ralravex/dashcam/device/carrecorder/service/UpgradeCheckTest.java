package com.ralravex.dashcam.device.carrecorder.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.HeldHttpServer;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.update.FileDownloadManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.host.DeviceHost;
import com.ralravex.dashcam.device.host.HostApplication;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CarRecorderService's upgrade check, from the program's start: a check that finds an update
 * download running does nothing, and the next one (here on the ignition) finds an MCU image on
 * the TF card and has the MCU take it; the host's MCU then restarts on it. Before that, two HTTP
 * downloads in a row on one FileDownloadManager: the first, replaced, leaves the second alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class UpgradeCheckTest {
    @Test
    public void checkDuringAnUpdateLeavesTheNextCheckToRun() throws Exception {
        try (HeldHttpServer http = new HeldHttpServer()) {
            DeviceHost host = new DeviceHost();
            assertTrue(host.runUntil(() -> IgnitionManager.getInstance().isIgnitionOn(), 60000));
            secondDownloadOutlivesTheFirst(host);
            // An APK update whose download the server holds; meanwhile the ignition comes on again,
            // and the check pending (at most 30 s) finds the update running.
            host.receiveSms("+15550100", "AT+GTUPD=ralravexDM,0,0,5,0,,,"
                    + http.getUrl() + "/app.apk,,0,0,,,0001$");
            assertTrue(host.runUntil(UpdateManager::isUpdating, 60000));
            host.deliver("ign off");
            host.run(3000);
            host.deliver("ign on");
            host.run(45000);
            http.release();
            assertTrue(host.runUntil(() -> !UpdateManager.isUpdating(), 60000));

            ByteArrayOutputStream image = new ByteArrayOutputStream();
            image.write("CV200_MCU_R00A01V12".getBytes());
            image.write(new byte[5000]);
            File bin = new File(FileUtils.getBinPath(RuntimeEnvironment.getApplication()));
            bin.mkdirs();
            Files.write(new File(bin, "update.enc").toPath(), image.toByteArray());
            host.deliver("ign off");
            host.run(3000);
            host.deliver("ign on");
            assertTrue("the MCU took no image", host.runUntil(host::rebooting, 120000));
        }
    }

    /**
     * The first download waits on a held server when the second starts, and the second is
     * mid-file when the first's answer comes: the first, replaced, must leave the second's
     * streams alone, so the second gets the whole file at its first try.
     */
    private static void secondDownloadOutlivesTheFirst(DeviceHost host) throws Exception {
        byte[] body = new byte[200000];
        new Random(1).nextBytes(body);
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        files.start();
        // The io pool gives a disposed run's thread, though still blocked, to the next run when no
        // other thread is idle: four idle threads first, so the second runs at once.
        CountDownLatch idle = new CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            Schedulers.io().scheduleDirect(() -> {
                idle.countDown();
                try {
                    idle.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        AtomicInteger firstTries = new AtomicInteger();
        AtomicInteger secondTry = new AtomicInteger();
        CountDownLatch secondMidFile = new CountDownLatch(1);
        CountDownLatch secondGoesOn = new CountDownLatch(1);
        File second = new File(FileDownloadManager.getFilePath() + "second.bin");
        try (HeldHttpServer held = new HeldHttpServer()) {
            FileDownloadManager downloads = new FileDownloadManager();
            downloads.download(held.getUrl() + "/first.bin", (byte) 0, "first.bin", 5, 0, null, null,
                    new FileDownloadManager.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(int tryTime) {}

                        @Override
                        public void onStart() {}

                        @Override
                        public void handleFile(int tryTime, String file) {}

                        @Override
                        public void onStartOnEveryTime() {
                            firstTries.incrementAndGet();
                        }
                    });
            assertTrue(host.runUntil(() -> firstTries.get() > 0, 60000));
            downloads.download("http://127.0.0.1:" + files.getAddress().getPort() + "/second.bin",
                    (byte) 0, "second.bin", 5, 0, null, null,
                    new FileDownloadManager.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(int tryTime) {
                            secondTry.set(tryTime);
                        }

                        @Override
                        public void onStart() {}

                        @Override
                        public void handleFile(int tryTime, String file) {}

                        // Holds the second after its first bytes, between two reads.
                        @Override
                        public boolean isAbortDownload(String file, long totalBytes) {
                            secondMidFile.countDown();
                            try {
                                secondGoesOn.await();
                            } catch (InterruptedException ignored) {
                            }
                            return false;
                        }
                    });
            assertTrue(host.runUntil(() -> secondMidFile.getCount() == 0, 60000));
            // The first's 404 comes, and it returns as replaced.
            held.release();
            host.run(3000);
            secondGoesOn.countDown();
            assertTrue(host.runUntil(() -> secondTry.get() > 0, 60000));
            assertEquals(1, secondTry.get());
            assertArrayEquals(body, Files.readAllBytes(second.toPath()));
        } finally {
            secondGoesOn.countDown();
            files.stop(0);
            second.delete();
        }
    }
}
