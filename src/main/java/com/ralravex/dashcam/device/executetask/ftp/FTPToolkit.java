package com.ralravex.dashcam.device.executetask.ftp;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

/**
 * FTP helpers over ftp4j, shared by the media upload (FTPTransfer) and the update download
 * (FileDownloadManager). Remote paths are taken from the client's current directory unless they
 * start with "/".
 */
public final class FTPToolkit {
    private static final String TAG = "FTPToolkit";

    /**
     * isExist results: the path is missing, a file, or a directory.
     */
    public static final int NOT_EXIST = -1;
    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;

    /**
     * NOOP interval that keeps a reused connection open between and during transfers.
     */
    private static final long KEEP_ALIVE_MS = 30 * 1000;

    private FTPToolkit() {
    }

    /**
     * Connects and logs in; anonymous when no user name is given.
     *
     * @param keepAlive true for a connection kept for several transfers
     * @param security  0: plain ftp, 1: implicit ftps, 2: explicit ftpes
     */
    public static FTPClient makeFtpConnection(String host, int port, String username, String password,
                                              boolean keepAlive, int security) throws Exception {
        FTPClient client = new FTPClient();
        client.setSecurity(security);
        if (keepAlive) {
            client.setAutoNoopTimeout(KEEP_ALIVE_MS);
        }
        client.connect(host, port);
        try {
            if (TextUtils.isEmpty(username)) {
                client.login("anonymous", password);
            } else {
                client.login(username, password);
            }
        } catch (Exception e) {
            closeConnection(client);
            throw e;
        }
        LoggerUtil.i("0305", TAG, "connected to " + host + ":" + port + ", security=" + security);
        return client;
    }

    /**
     * @return the size of the remote file, or 0 when it can't be read (e.g. it doesn't exist)
     */
    public static long getFileLength(FTPClient client, String remoteDirectoryPath, String remoteFileName) {
        if (client == null || !client.isConnected()) {
            return 0;
        }
        try {
            return client.fileSize(join(remoteDirectoryPath, remoteFileName));
        } catch (Exception e) {
            LoggerUtil.i("0305", TAG, "getFileLength " + remoteFileName + ": " + e);
            return 0;
        }
    }

    public static boolean deleteFile(FTPClient client, String remoteDirectoryPath, String remoteFileName) {
        if (client == null || !client.isConnected()) {
            return false;
        }
        try {
            client.deleteFile(join(remoteDirectoryPath, remoteFileName));
            return true;
        } catch (Exception e) {
            LoggerUtil.e("0305", TAG, "deleteFile " + remoteFileName + ": " + e);
            return false;
        }
    }

    /**
     * @return TYPE_DIRECTORY, TYPE_FILE or NOT_EXIST; the current directory is left as it was
     */
    public static int isExist(FTPClient client, String remotePath) {
        try {
            String current = client.currentDirectory();
            try {
                client.changeDirectory(remotePath);
                client.changeDirectory(current);
                return TYPE_DIRECTORY;
            } catch (Exception notDirectory) {
                client.fileSize(remotePath);
                return TYPE_FILE;
            }
        } catch (Exception e) {
            return NOT_EXIST;
        }
    }

    /**
     * Uploads localFile into remoteFolderPath under its own name, from byte start on; the client
     * stays in remoteFolderPath.
     */
    public static void upload(FTPClient client, File localFile, String remoteFolderPath, long start,
                              FTPDataTransferListener listener) throws Exception {
        if (!TextUtils.isEmpty(remoteFolderPath)) {
            client.changeDirectory(remoteFolderPath);
        }
        client.upload(localFile, start, listener);
    }

    /**
     * Sends QUIT and closes; when QUIT fails the connection is closed all the same.
     *
     * @return true when the server took QUIT
     */
    public static boolean closeConnection(FTPClient client) {
        if (client == null) {
            return false;
        }
        try {
            client.disconnect(true);
            return true;
        } catch (Exception e) {
            try {
                client.disconnect(false);
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    private static String join(String directory, String fileName) {
        if (TextUtils.isEmpty(directory)) {
            return fileName;
        }
        return directory.endsWith("/") ? directory + fileName : directory + "/" + fileName;
    }
}
