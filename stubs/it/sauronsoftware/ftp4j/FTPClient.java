// Stand-in for ftp4j's FTPClient (it.sauronsoftware.ftp4j), which no registry here serves: the
// members this project calls, handing the work on to Apache commons-net (plain FTP, implicit FTPS
// or explicit FTPES, passive mode, binary type). Commands on the control connection are taken one
// at a time; abortCurrentDataTransfer closes the open data connection from another thread.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;

public class FTPClient {
    public static final int SECURITY_FTP = 0;
    public static final int SECURITY_FTPS = 1;
    public static final int SECURITY_FTPES = 2;

    private final Object lock = new Object();
    private int security = SECURITY_FTP;
    private long autoNoopTimeout;
    private org.apache.commons.net.ftp.FTPClient ftp;

    private volatile Closeable dataConnection;
    private volatile boolean aborted;
    private volatile boolean sendAbor;

    public void setSecurity(int security) {
        this.security = security;
    }

    /**
     * Sends NOOP on the control connection every timeout ms while a transfer keeps it otherwise
     * silent; 0 turns it off.
     */
    public void setAutoNoopTimeout(long autoNoopTimeout) {
        this.autoNoopTimeout = autoNoopTimeout;
    }

    public String[] connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            if (isConnected()) {
                throw new IllegalStateException("Client already connected to " + host);
            }
            org.apache.commons.net.ftp.FTPClient client = security == SECURITY_FTP
                    ? new org.apache.commons.net.ftp.FTPClient()
                    : new FTPSClient(security == SECURITY_FTPS);
            client.setConnectTimeout(60 * 1000);
            // The timeout is read only here, so setAutoNoopTimeout after connect does not change
            // this connection; ftp4j also sends its automatic NOOPs while the connection sits
            // idle, not only during a transfer.
            if (autoNoopTimeout > 0) {
                client.setControlKeepAliveTimeout(Duration.ofMillis(autoNoopTimeout));
            }
            try {
                client.connect(host, port);
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
            ftp = client;
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                FTPException failure = replyFailure();
                client.disconnect();
                ftp = null;
                throw failure;
            }
            client.enterLocalPassiveMode();
            return client.getReplyStrings();
        }
    }

    public void login(String username, String password) throws IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            requireConnected();
            try {
                if (!ftp.login(username, password == null ? "" : password)) {
                    throw replyFailure();
                }
                if (ftp instanceof FTPSClient) {
                    // protect the data connections as the control connection is
                    ((FTPSClient) ftp).execPBSZ(0);
                    ((FTPSClient) ftp).execPROT("P");
                }
                // Every transfer in this stub is binary, whereas ftp4j's default transfer type
                // picks text mode for file extensions its recognizer counts as textual.
                if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                    throw replyFailure();
                }
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
        }
    }

    public boolean isConnected() {
        org.apache.commons.net.ftp.FTPClient client = ftp;
        return client != null && client.isConnected();
    }

    public String currentDirectory() throws IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            requireConnected();
            try {
                String dir = ftp.printWorkingDirectory();
                if (dir == null) {
                    throw replyFailure();
                }
                return dir;
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
        }
    }

    public void changeDirectory(String path) throws IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            requireConnected();
            try {
                if (!ftp.changeWorkingDirectory(path)) {
                    throw replyFailure();
                }
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
        }
    }

    public void createDirectory(String directoryName) throws IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            requireConnected();
            try {
                if (!ftp.makeDirectory(directoryName)) {
                    throw replyFailure();
                }
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
        }
    }

    public void deleteFile(String path) throws IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            requireConnected();
            try {
                if (!ftp.deleteFile(path)) {
                    throw replyFailure();
                }
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
        }
    }

    public long fileSize(String path) throws IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            requireConnected();
            try {
                if (ftp.sendCommand("SIZE", path) != FTPReply.FILE_STATUS) {
                    throw replyFailure();
                }
                return Long.parseLong(ftp.getReplyString().substring(4).trim());
            } catch (MalformedServerReplyException | NumberFormatException e) {
                throw new FTPIllegalReplyException(e);
            }
        }
    }

    public boolean isResumeSupported() {
        synchronized (lock) {
            try {
                return isConnected() && ftp.hasFeature("REST", "STREAM");
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Stores the file under its own name in the current directory; from restartAt on when it is
     * above 0.
     */
    public void upload(File file, long restartAt, FTPDataTransferListener listener)
            throws IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            requireConnected();
            try (InputStream in = new FileInputStream(file)) {
                long skipped = 0;
                while (skipped < restartAt) {
                    long n = in.skip(restartAt - skipped);
                    if (n <= 0) {
                        throw new IOException("Cannot skip to " + restartAt + " in " + file);
                    }
                    skipped += n;
                }
                ftp.setRestartOffset(restartAt);
                OutputStream out = ftp.storeFileStream(file.getName());
                if (out == null) {
                    throw replyFailure();
                }
                transfer(in, out, out, listener);
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
        }
    }

    /**
     * Writes the remote file into localFile, from byte restartAt on when it is above 0.
     */
    public void download(String remoteFileName, File localFile, long restartAt, FTPDataTransferListener listener)
            throws IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            requireConnected();
            try (RandomAccessFile raf = new RandomAccessFile(localFile, "rw")) {
                raf.setLength(restartAt);
                raf.seek(restartAt);
                ftp.setRestartOffset(restartAt);
                InputStream in = ftp.retrieveFileStream(remoteFileName);
                if (in == null) {
                    throw replyFailure();
                }
                OutputStream out = new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        raf.write(b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        raf.write(b, off, len);
                    }
                };
                transfer(in, out, in, listener);
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
        }
    }

    private void transfer(InputStream in, OutputStream out, Closeable data, FTPDataTransferListener listener)
            throws IOException, FTPException {
        aborted = false;
        dataConnection = data;
        boolean done;
        try {
            if (listener != null) {
                listener.started();
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                if (listener != null) {
                    listener.transferred(len);
                }
            }
            data.close();
            dataConnection = null;
            done = ftp.completePendingCommand();
        } catch (IOException e) {
            dataConnection = null;
            if (aborted) {
                finishAbort(data);
                if (listener != null) {
                    listener.aborted();
                }
                // An aborted transfer surfaces here as a plain IOException, unlike ftp4j, which
                // throws FTPAbortedException.
                throw new IOException("Data transfer aborted", e);
            }
            if (listener != null) {
                listener.failed();
            }
            throw e;
        }
        if (!done) {
            FTPException failure = replyFailure();
            if (listener != null) {
                listener.failed();
            }
            throw failure;
        }
        if (listener != null) {
            listener.completed();
        }
    }

    /**
     * Reads the server's answer to the broken data connection, then sends ABOR when asked to, so
     * the control connection stays in step.
     */
    private void finishAbort(Closeable data) {
        try {
            data.close();
        } catch (IOException ignored) {
        }
        try {
            ftp.completePendingCommand();
            if (sendAbor) {
                ftp.abort();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Breaks off the running upload or download, if any; the transferring thread then reports
     * aborted() to its listener.
     */
    public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException, FTPIllegalReplyException {
        Closeable data = dataConnection;
        if (data != null) {
            sendAbor = sendAborCommand;
            aborted = true;
            data.close();
        }
    }

    public void disconnect(boolean sendQuitCommand) throws IOException, FTPIllegalReplyException, FTPException {
        synchronized (lock) {
            org.apache.commons.net.ftp.FTPClient client = ftp;
            // Disconnecting a client that never connected or is already disconnected returns
            // quietly in this stub, unlike ftp4j, which throws IllegalStateException.
            if (client == null) {
                return;
            }
            try {
                if (sendQuitCommand && client.isConnected() && !client.logout()) {
                    throw replyFailure();
                }
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            } finally {
                ftp = null;
                client.disconnect();
            }
        }
    }

    private void requireConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
    }

    /**
     * The last reply as an FTPException: its code, and its text without the code.
     */
    private FTPException replyFailure() {
        StringBuilder message = new StringBuilder();
        String[] lines = ftp.getReplyStrings();
        if (lines != null) {
            for (String line : lines) {
                message.append(message.length() > 0 ? " " : "").append(line.length() > 4 ? line.substring(4) : "");
            }
        }
        return new FTPException(ftp.getReplyCode(), message.toString().trim());
    }
}
