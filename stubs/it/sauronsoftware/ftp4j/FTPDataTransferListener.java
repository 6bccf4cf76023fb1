// Stand-in for ftp4j's FTPDataTransferListener (it.sauronsoftware.ftp4j), which no registry here
// serves: the events FTPClient's upload and download report.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
    void started();

    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
