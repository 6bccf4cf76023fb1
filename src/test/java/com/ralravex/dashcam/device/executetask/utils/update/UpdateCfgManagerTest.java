package com.ralravex.dashcam.device.executetask.utils.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Message;

import com.ralravex.dashcam.common.utils.EncryptUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.LocalFtpServer;
import com.ralravex.dashcam.device.executetask.qms.task.UPCTask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFSO;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AT+GTUPC names a configuration file on an HTTP (or FTP) server on 127.0.0.1; UPCTask has
 * UpdateCfgManager fetch it (FileDownloadManager), check its AT+GTFVR signature and apply its AT
 * lines.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCfgManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String FSO_LINE = "AT+GTFSO=cv200,cfg.example.net,2121,fleet,cam,secret,0,1,,,,,,0,,0,0005$";

    private Application app;
    private HttpServer http;
    private final AtomicInteger served = new AtomicInteger();
    private volatile byte[] iniFile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        DefMMKV.instance().recreate();
        TrackAirMMKV.instance().recreate();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // the MCU reports main power: the update is not held back for the backup battery
        ExternalPowerManager.getInstance().onConnect(true, false);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/cfg/fleet.ini", exchange -> {
            exchange.sendResponseHeaders(200, iniFile.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(iniFile);
            }
            served.incrementAndGet();
        });
        http.start();
        // The program starts the task with the others; it then waits for AT+GTUPC.
        UPCTask.getInstance();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /** AT+GTFVR=pwd,name,version,...,MD5 of "ralravexDM" and the lines after it,...,generation time,serial$ */
    private static String ini(String signedLines, String servedLines) {
        String md5 = EncryptUtils.encryptMD5ToString("ralravexDM" + signedLines);
        return "AT+GTFVR=cv200,fleet,7,,,,," + md5 + ",,,,,20240102030405,0004$\n" + servedLines + "\n";
    }

    private void sendUpc() {
        sendUpc(0, "http://127.0.0.1:" + http.getAddress().getPort() + "/cfg/fleet.ini");
    }

    /** AT+GTUPC=pwd,retries,timeout,protocol (0 HTTP, 2 FTP),report,interval,url,mode 1,...,mask 3,serial$ */
    private static void sendUpc(int protocol, String url) {
        Message message = Message.obtain();
        message.what = 1;
        message.obj = "+15550001";
        assertTrue(ProtocolControl.INSTANCE.CONFIG.getMessageDispatcher()
                .decode("AT+GTUPC=cv200,0,5," + protocol + ",0,0," + url + ",1,,0,,,3,0003$", message));
    }

    private void awaitUpdateDone() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (served.get() == 0 || UpdateCfgManager.isUpdating())) {
            Thread.sleep(100);
        }
        assertTrue("configuration file not fetched", served.get() > 0);
        assertFalse(UpdateCfgManager.isUpdating());
    }

    @Test
    public void downloadedConfigurationIsCheckedAndApplied() throws Exception {
        iniFile = ini(FSO_LINE, FSO_LINE).getBytes(StandardCharsets.UTF_8);
        sendUpc();
        awaitUpdateDone();

        assertEquals("cfg.example.net", MessageFSO.At.getFTPServerIPDomainNameStr());
        assertEquals("2121", MessageFSO.At.getFTPServerPortStr());
        assertEquals(7, UpdateCfgManager.getCurrentCfgVersion());
        assertFalse(new File(FileDownloadManager.getFilePath(), "update.ini").exists());
    }

    @Test
    public void configurationFromFtpServerIsApplied() throws Exception {
        File home = tmp.newFolder("ftp");
        File cfg = new File(home, "cfg/fleet.ini");
        cfg.getParentFile().mkdirs();
        Files.write(cfg.toPath(), ini(FSO_LINE, FSO_LINE).getBytes(StandardCharsets.UTF_8));
        try (LocalFtpServer ftp = new LocalFtpServer(home)) {
            sendUpc(2, ftp.getUrl() + "cfg/fleet.ini");
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end && UpdateCfgManager.getCurrentCfgVersion() != 7) {
                Thread.sleep(100);
            }
            assertEquals("cfg.example.net", MessageFSO.At.getFTPServerIPDomainNameStr());
            assertEquals(7, UpdateCfgManager.getCurrentCfgVersion());
        }
    }

    @Test
    public void ftpServerThatRefusesTheConnectionIsReportedAsConnectFailure() throws Exception {
        int port = closedPort();
        UPCTask.getInstance().lastUpdateCode = null;
        sendUpc(2, "ftp://cam:secret@127.0.0.1:" + port + "/cfg/fleet.ini");
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && UPCTask.getInstance().lastUpdateCode == null) {
            Thread.sleep(100);
        }
        // code 6, sub code 33: the server could not be reached (no retries asked for)
        assertEquals(Byte.valueOf((byte) 6), UPCTask.getInstance().lastUpdateCode);
        assertEquals(Byte.valueOf((byte) 33), UPCTask.getInstance().lastUpdateSubCode);
        assertFalse(UpdateCfgManager.isUpdating());
    }

    @Test
    public void fileWhoseSignatureDoesNotMatchIsNotApplied() throws Exception {
        iniFile = ini(FSO_LINE, FSO_LINE.replace("cfg.example.net", "evil.example.net")).getBytes(StandardCharsets.UTF_8);
        sendUpc();
        awaitUpdateDone();

        assertNull(MessageFSO.At.getFTPServerIPDomainNameStr());
        assertEquals(-1, UpdateCfgManager.getCurrentCfgVersion());
    }

    @Test
    public void fileWithoutSignatureIsNotApplied() throws Exception {
        iniFile = (FSO_LINE + "\n").getBytes(StandardCharsets.UTF_8);
        sendUpc();
        awaitUpdateDone();

        assertNull(MessageFSO.At.getFTPServerIPDomainNameStr());
        assertEquals(-1, UpdateCfgManager.getCurrentCfgVersion());
    }

    /**
     * What an FTP download of FileDownloadManager, made as UpdateCfgManager makes it, reports to its
     * listener: onStart, then each outcome, in order.
     */
    private static class Reports implements FileDownloadManager.OnDownloadListener {
        final List<String> list = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStart() {
            list.add("start");
        }

        @Override
        public void onDownloadSuccess(int tryTime) {
            list.add("success");
        }

        @Override
        public void handleFile(int tryTime, String file) {
        }

        @Override
        public void onFailed(int tryTime) {
            list.add("failed");
        }

        @Override
        public void onConnectFailure(int respCode, int tryTime) {
            list.add("connect failure " + respCode);
        }

        @Override
        public void onTimeout(int tryTime) {
            list.add("timeout");
        }

        /** Waits up to ms for more than count reports. */
        void await(int count, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end && list.size() <= count) {
                Thread.sleep(100);
            }
        }
    }

    /** A port on 127.0.0.1 that nothing listens on: a server that refuses the connection. */
    private static int closedPort() throws IOException {
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return closed.getLocalPort();
        }
    }

    /** Waits until the named download file has its first bytes, so the transfer is under way. */
    private static void awaitTransfer(String file) throws InterruptedException {
        File local = new File(FileDownloadManager.getFilePath(), file);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && local.length() == 0) {
            Thread.sleep(100);
        }
        assertTrue("transfer not under way", local.length() > 0);
    }

    @Test
    public void ftpTransferThatBreaksOffIsRetriedAndReportedOnce() throws Exception {
        File home = tmp.newFolder("ftp");
        Files.write(new File(home, "big.ini").toPath(), new byte[1 << 20]);
        Reports reports = new Reports();
        try (LocalFtpServer ftp = new LocalFtpServer(home, new TransferRatePermission(4096, 0))) {
            // Two retries: once the transfer breaks off, two attempts 5 s apart find the server gone.
            new FileDownloadManager().downloadByFtp(ftp.getUrl() + "big.ini", "big.ini", 5, 2, reports, null, null);
            awaitTransfer("big.ini");
            ftp.kill();
            reports.await(1, 60000);
            // A second round of those attempts would report once more, 10 s later.
            reports.await(2, 20000);
            assertEquals("[start, connect failure -1]", reports.list.toString());
        }
    }

    @Test
    public void ftpDownloadStartedWhileAnotherTransfersIsMade() throws Exception {
        File home = tmp.newFolder("ftp");
        Files.write(new File(home, "big.ini").toPath(), new byte[1 << 20]);
        Files.write(new File(home, "fleet.ini").toPath(), ini(FSO_LINE, FSO_LINE).getBytes(StandardCharsets.UTF_8));
        Reports first = new Reports();
        Reports second = new Reports();
        FileDownloadManager manager = new FileDownloadManager();
        try (LocalFtpServer ftp = new LocalFtpServer(home, new TransferRatePermission(4096, 0))) {
            // No retries: the first transfer, aborted by the second download, ends the first run.
            manager.downloadByFtp(ftp.getUrl() + "big.ini", "first.ini", 5, 0, first, null, null);
            awaitTransfer("first.ini");
            manager.downloadByFtp(ftp.getUrl() + "fleet.ini", "second.ini", 5, 0, second, null, null);
            second.await(1, 30000);
            assertEquals("[start, success]", second.list.toString());
            assertEquals("[start]", first.list.toString());
        }
    }

    @Test
    public void ftpDownloadReplacedWhileItWaitsToRetryStops() throws Exception {
        int port = closedPort();
        File home = tmp.newFolder("ftp");
        Files.write(new File(home, "fleet.ini").toPath(), ini(FSO_LINE, FSO_LINE).getBytes(StandardCharsets.UTF_8));
        Reports first = new Reports();
        Reports second = new Reports();
        FileDownloadManager manager = new FileDownloadManager();
        try (LocalFtpServer ftp = new LocalFtpServer(home)) {
            // One retry: the refused first attempt is followed, 5 s later, by the second.
            manager.downloadByFtp("ftp://cam:secret@127.0.0.1:" + port + "/fleet.ini", "first.ini", 5, 1, first,
                    null, null);
            Thread.sleep(1000);
            manager.downloadByFtp(ftp.getUrl() + "fleet.ini", "second.ini", 5, 1, second, null, null);
            second.await(1, 30000);
            assertEquals("[start, success]", second.list.toString());
            // The first run's next attempt would report its connect failure within 10 s.
            first.await(0, 20000);
            assertEquals("[]", first.list.toString());
        }
    }

    @Test
    public void ftpDownloadReplacedByAnHttpDownloadWhileItWaitsToRetryStops() throws Exception {
        int port = closedPort();
        iniFile = ini(FSO_LINE, FSO_LINE).getBytes(StandardCharsets.UTF_8);
        Reports first = new Reports();
        Reports second = new Reports();
        FileDownloadManager manager = new FileDownloadManager();
        manager.downloadByFtp("ftp://cam:secret@127.0.0.1:" + port + "/fleet.ini", "first.ini", 5, 1, first,
                null, null);
        Thread.sleep(1000);
        manager.download("http://127.0.0.1:" + http.getAddress().getPort() + "/cfg/fleet.ini", (byte) 1,
                "second.ini", 5, 1, null, null, second);
        second.await(1, 30000);
        assertEquals("[start, success]", second.list.toString());
        first.await(0, 20000);
        assertEquals("[]", first.list.toString());
    }
}
