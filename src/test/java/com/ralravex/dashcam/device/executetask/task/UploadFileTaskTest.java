package com.ralravex.dashcam.device.executetask.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Message;

import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.SyncMessageAnnotation;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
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

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

/**
 * A file in the upload queue goes, once AT+GTFSO names the server, to that server: FTP for FTP
 * mode 0, SFTP for mode 3 (UploadFileTask -> TransferManager -> FTPTransfer / SFTPTransfer).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFileTaskTest {
    private static final byte[] CLIP = "clip bytes of an event video".getBytes();
    /** The tail after the IMEI segment of the queued path is kept; the FSO path and device name lead. */
    private static final String REMOTE_DIR = "cams/CV200/861234567890123/video/20240102/03";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FtpServer ftpServer;
    private SshServer sshServer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        TrackAirMMKV.instance().recreate();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        DatabaseUtil.UPLOAD_DAO.deleteAll();
    }

    @After
    public void tearDown() throws Exception {
        UploadFileTask.getInstance(app).stop();
        if (ftpServer != null) {
            ftpServer.stop();
        }
        if (sshServer != null) {
            sshServer.stop();
        }
    }

    @Test
    public void queuedFileGoesToFtpServer() throws Exception {
        File home = tmp.newFolder("ftp");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("cam");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftpServer = factory.createServer();
        ftpServer.start();
        int port = factory.getListener("default").getPort();

        File clip = queueClip();
        configureFso(port, 0);

        assertUploaded(new File(home, REMOTE_DIR + "/" + clip.getName()));
    }

    @Test
    public void queuedFileGoesToSftpServer() throws Exception {
        File home = tmp.newFolder("sftp");
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        sshServer.setPort(0);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshServer.setPasswordAuthenticator((u, p, session) -> "cam".equals(u) && "secret".equals(p));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        // "dir/" names "dir", as on a POSIX server (SFTPUtils.createDir makes "/a/", "/a/b/", ...)
        sftp.setFileSystemAccessor(new SftpFileSystemAccessor() {
            @Override
            public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path rootDir, String remotePath) throws IOException {
                String path = remotePath.length() > 1 && remotePath.endsWith("/")
                        ? remotePath.substring(0, remotePath.length() - 1) : remotePath;
                return SftpFileSystemAccessor.super.resolveLocalFilePath(subsystem, rootDir, path);
            }
        });
        sshServer.setSubsystemFactories(Collections.singletonList(sftp));
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshServer.start();

        File clip = queueClip();
        configureFso(sshServer.getPort(), 3);

        assertUploaded(new File(home, REMOTE_DIR + "/" + clip.getName()));
    }

    private File queueClip() throws Exception {
        File clip = tmp.newFile("20240102_030405_E.mp4");
        Files.write(clip.toPath(), CLIP);
        UploadBean bean = new UploadBean();
        bean.setFilePath(clip.getAbsolutePath());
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
        String at = "AT+GTFSO=cv200,127.0.0.1," + port + ",cams,cam,secret," + ftpMode + ",0,,,,,,0,,0,0001$";
        Message message = Message.obtain();
        message.what = 1;
        message.obj = "+15550001";
        assertTrue(ProtocolControl.INSTANCE.CONFIG.getMessageDispatcher().decode(at, message));
    }

    private void assertUploaded(File remote) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !(remote.exists() && queueIsEmpty())) {
            Thread.sleep(100);
        }
        assertTrue(remote + " not uploaded", remote.exists());
        assertArrayEquals(CLIP, Files.readAllBytes(remote.toPath()));
        assertTrue("the finished file leaves the queue", queueIsEmpty());
    }

    private static boolean queueIsEmpty() {
        return DatabaseUtil.UPLOAD_DAO.loadUpload(SyncMessageAnnotation.LOCAL).isEmpty()
                && DatabaseUtil.UPLOAD_DAO.loadUpload(SyncMessageAnnotation.UPLOAD).isEmpty();
    }
}
