package com.ralravex.dashcam.device.executetask;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.util.Arrays;

/**
 * An FTP server on 127.0.0.1 (a free port) with one user, cam:secret, whose home is the given
 * folder, for the program's FTP uploads and downloads.
 */
public class LocalFtpServer implements AutoCloseable {
    private final FtpServer server;
    private final Listener serverListener;
    private final int port;

    public LocalFtpServer(File home, Authority... authorities) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("cam");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Arrays.asList(authorities));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        serverListener = factory.getListener("default");
        port = serverListener.getPort();
    }

    public int getPort() {
        return port;
    }

    /** The server's root as the program takes it: ftp://cam:secret@127.0.0.1:port/ */
    public String getUrl() {
        return "ftp://cam:secret@127.0.0.1:" + port + "/";
    }

    /** Stops the server and drops the connections it has open, a transfer's too, as a server that goes down. */
    public void kill() {
        for (FtpIoSession session : serverListener.getActiveSessions()) {
            session.getDataConnection().closeDataConnection();
            session.closeNow();
        }
        server.stop();
    }

    @Override
    public void close() {
        server.stop();
    }
}
