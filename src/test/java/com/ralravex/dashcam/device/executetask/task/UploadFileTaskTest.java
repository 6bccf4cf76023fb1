/*
 * Checks that a queued clip leaves the upload queue for a server that runs in the test on
 * 127.0.0.1. setUp clears the upload table and gives the active network internet capability;
 * queueClip inserts a LOCAL row and creates the UploadFileTask singleton, which sends nothing
 * until an AT+GTFSO is decoded through ProtocolControl's dispatcher. assertUploaded then runs the
 * main looper until the file is on the server and the queue is empty. The FTP server, an Apache
 * SSHD SFTP server and a JDK HttpServer that answers S3 PUTs cover the three transfer modes. One
 * test deletes a file over SFTP, and another checks that aborting one task ID leaves another
 * task's row and file in place.
 */
package com.ralravex.dashcam.device.executetask.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Message;

import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.LocalFtpServer;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.SyncMessageAnnotation;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.transfer.sftp.SFTPTransfer;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

/**
 * A file in the upload queue goes, once AT+GTFSO names the server, to that server: FTP for FTP
 * mode 0, SFTP for mode 3, S3 for upload mode 1 (UploadFileTask -> TransferManager -> FTPTransfer /
 * SFTPTransfer / AWSTransfer). The servers run on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFileTaskTest {
    /**
     * Compared byte for byte with what the server received.
     */
    private static final byte[] CLIP = "clip bytes of an event video".getBytes();
    /** The tail after the IMEI segment of the queued path is kept; the FSO path and device name lead. */
    private static final String REMOTE_DIR = "cams/CV200/861234567890123/video/20240102/03";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private LocalFtpServer ftpServer;
    private SshServer sshServer;

    /**
     * The task is a singleton shared by all the tests in the process, so each test starts from an
     * empty settings store and an empty queue.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        TrackAirMMKV.instance().recreate();
        // Puts internet capability on the active network, so a check of that network's
        // capabilities finds internet.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Rows left by another test would join the queue and keep queueIsEmpty false.
        DatabaseUtil.UPLOAD_DAO.deleteAll();
    }

    @After
    public void tearDown() throws Exception {
        // The task is stopped before the servers close, so it does not go on working against
        // closed ports.
        UploadFileTask.getInstance(app).stop();
        if (ftpServer != null) {
            ftpServer.close();
        }
        if (sshServer != null) {
            sshServer.stop();
        }
    }

    @Test
    public void queuedFileGoesToFtpServer() throws Exception {
        File home = tmp.newFolder("ftp");
        // WritePermission lets the upload create the remote folders and the file.
        ftpServer = new LocalFtpServer(home, new WritePermission());
        int port = ftpServer.getPort();

        File clip = queueClip();
        // Sent after queueing: the queued file waits until an FSO names the server.
        configureFso(port, 0);

        assertUploaded(new File(home, REMOTE_DIR + "/" + clip.getName()));
    }

    @Test
    public void queuedFileGoesToSftpServer() throws Exception {
        File home = tmp.newFolder("sftp");
        startSftpServer(home);

        File clip = queueClip();
        // Mode 3 is SFTP, on the port the SSH server bound.
        configureFso(sshServer.getPort(), 3);

        assertUploaded(new File(home, REMOTE_DIR + "/" + clip.getName()));
    }

    @Test
    public void sftpDeletesRemoteFile() throws Exception {
        File home = tmp.newFolder("sftp");
        File remote = new File(home, "cams/20240102_030405_E.mp4");
        Files.createDirectories(remote.getParentFile().toPath());
        Files.write(remote.toPath(), CLIP);
        startSftpServer(home);
        // SFTPTransfer takes its host, port and login from the FSO decoded here.
        configureFso(sshServer.getPort(), 3);

        SFTPTransfer transfer = new SFTPTransfer();
        transfer.makeConnect();
        try {
            transfer.deleteFile("cams", remote.getName());
        } finally {
            // Closed in finally, so a failing delete does not leave the session open.
            transfer.closeConnect();
        }
        assertFalse(remote.exists());
    }

    private void startSftpServer(File home) throws IOException {
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        // Port 0 binds a free port, which getPort reads back after start.
        sshServer.setPort(0);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepts only the user and password that configureFso sends.
        sshServer.setPasswordAuthenticator((u, p, session) -> "cam".equals(u) && "secret".equals(p));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        // "dir/" names "dir", as on a POSIX server (SFTPUtils.createDir makes "/a/", "/a/b/", ...)
        sftp.setFileSystemAccessor(new SftpFileSystemAccessor() {
            @Override
            public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path rootDir, String remotePath) throws IOException {
                // Drops one trailing slash unless the path is only "/": "/cams/" becomes "/cams"
                // and "/" stays "/".
                String path = remotePath.length() > 1 && remotePath.endsWith("/")
                        ? remotePath.substring(0, remotePath.length() - 1) : remotePath;
                return SftpFileSystemAccessor.super.resolveLocalFilePath(subsystem, rootDir, path);
            }
        });
        sshServer.setSubsystemFactories(Collections.singletonList(sftp));
        // Every session is rooted at home, so remote paths land under the test folder.
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshServer.start();
    }

    @Test
    public void queuedFileGoesToS3Endpoint() throws Exception {
        File bucket = tmp.newFolder("s3");
        // Port 0 again picks a free port, read back through getAddress when the FSO is built.
        HttpServer s3 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // PUT /<bucket>/<key>: keeps the object and answers with its MD5 as ETag, as S3 does
        s3.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String payload = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            // A SigV4 streaming upload sends the body aws-chunked, with a signature before each
            // chunk, so the raw bytes are not the object.
            if (payload != null && payload.startsWith("STREAMING-")) {
                body = decodeAwsChunked(body);
            }
            // Path-style request: "/clips/cams/..." names bucket "clips", and the object is kept
            // at the same path under the bucket folder.
            File object = new File(bucket, exchange.getRequestURI().getPath());
            object.getParentFile().mkdirs();
            Files.write(object.toPath(), body);
            String etag;
            try {
                // BigInteger(1, ...) reads the digest as positive, and %032x pads it with leading
                // zeros to 32 hex digits.
                etag = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        s3.start();
        try {
            File clip = queueClip();
            // The endpoint field points at the local HttpServer and the bucket field is "clips",
            // so the object key starts with "clips/" and then the FSO path.
            String at = "AT+GTFSO=cv200,,21,,,,0,0,AKIDEXAMPLE,wJalrXUtnFEMIEXAMPLE,clips,,cams,1,http://127.0.0.1:"
                    + s3.getAddress().getPort() + ",0,0006$";
            dispatch(at);

            assertUploaded(new File(bucket, "clips/" + REMOTE_DIR + "/" + clip.getName()));
        } finally {
            // Stopped in finally, so the port is freed even when the assertion fails.
            s3.stop(0);
        }
    }

    @Test
    public void abortOfOneTaskKeepsTheQueuedFilesOfOthers() throws Exception {
        File log = tmp.newFile("log.zip");
        UploadBean bean = new UploadBean();
        bean.setFilePath(log.getAbsolutePath());
        bean.setRemotePath("cams/log");
        bean.setUploadState(SyncMessageAnnotation.LOCAL);
        bean.setTaskID(UploadBean.TaskID.PSL_FILE_TASK_ID);
        DatabaseUtil.UPLOAD_DAO.insertUpload(bean);

        // Aborts a task ID other than the one the row holds.
        UploadFileTask.getInstance(app).abortUpload(UploadBean.TaskID.PIC_FILE_TASK_ID, true);

        assertTrue(log.exists());
        // The other task's row stays in the LOCAL state.
        assertEquals(1, DatabaseUtil.UPLOAD_DAO.loadUpload(SyncMessageAnnotation.LOCAL).size());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at the end of the stream, so the whole body is copied in 8 KiB
        // pieces.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** "<hex size>;chunk-signature=...\r\n<data>\r\n" ... up to a chunk of size 0 */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            // ISO-8859-1 maps each byte to one char, so a char index here is also a byte offset
            // into body.
            int lineEnd = new String(body, pos, body.length - pos, StandardCharsets.ISO_8859_1).indexOf("\r\n") + pos;
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.ISO_8859_1);
            // The chunk size is hex before the ";": for "1c;chunk-signature=..." it is 28, the
            // length of CLIP.
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(body, lineEnd + 2, size);
            // Skips the CRLF after the header, the data, and the CRLF after the data, to the next
            // chunk header.
            pos = lineEnd + 2 + size + 2;
        }
    }

    private File queueClip() throws Exception {
        File clip = tmp.newFile("20240102_030405_E.mp4");
        Files.write(clip.toPath(), CLIP);
        UploadBean bean = new UploadBean();
        bean.setFilePath(clip.getAbsolutePath());
        // The FSO path replaces the leading "old": "old/CV200/861234567890123/video/20240102/03"
        // becomes "cams/CV200/861234567890123/video/20240102/03", which is REMOTE_DIR.
        bean.setRemotePath("old/CV200/861234567890123/video/20240102/03");
        bean.setUploadState(SyncMessageAnnotation.LOCAL);
        bean.setVideo(true);
        bean.setTaskID(UploadBean.TaskID.NORMAL_TASK_ID);
        DatabaseUtil.UPLOAD_DAO.insertUpload(bean);
        // The program creates the task when the recorder tasks start; it then waits for FSO events.
        UploadFileTask.getInstance(app);
        return clip;
    }

    /** AT+GTFSO as an SMS brings it: server, port, path, user, password, FTP mode, ..., upload mode 0 (FTP). */
    private void configureFso(int port, int ftpMode) {
        // The remote path is "cams", the same folder the S3 test and REMOTE_DIR use.
        dispatch("AT+GTFSO=cv200,127.0.0.1," + port + ",cams,cam,secret," + ftpMode + ",0,,,,,,0,,0,0001$");
    }

    private static void dispatch(String at) {
        Message message = Message.obtain();
        message.what = 1;
        // The sender's number goes in obj, as an SMS would bring it.
        message.obj = "+15550001";
        // decode returns whether the message was taken, so a rejected command fails the test here
        // instead of as a missing upload.
        assertTrue(ProtocolControl.INSTANCE.CONFIG.getMessageDispatcher().decode(at, message));
    }

    private void assertUploaded(File remote) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 100 ms for up to 20 s, until the file exists and the queue is empty.
        while (System.currentTimeMillis() < end && !(remote.exists() && queueIsEmpty())) {
            // the main looper runs, as on the device (TransferUtility reports on it)
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Each condition is asserted on its own, so a failure names the one that did not hold.
        assertTrue(remote + " not uploaded", remote.exists());
        assertArrayEquals(CLIP, Files.readAllBytes(remote.toPath()));
        assertTrue("the finished file leaves the queue", queueIsEmpty());
    }

    private static boolean queueIsEmpty() {
        // A row still in LOCAL or UPLOAD state is still in the queue.
        return DatabaseUtil.UPLOAD_DAO.loadUpload(SyncMessageAnnotation.LOCAL).isEmpty()
                && DatabaseUtil.UPLOAD_DAO.loadUpload(SyncMessageAnnotation.UPLOAD).isEmpty();
    }
}
