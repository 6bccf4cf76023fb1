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
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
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
}
