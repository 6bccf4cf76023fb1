// Stand-in for ftp4j's FTPIllegalReplyException (it.sauronsoftware.ftp4j), which no registry here
// serves: the server sent a reply that is not FTP.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
    public FTPIllegalReplyException() {
    }

    public FTPIllegalReplyException(Throwable cause) {
        super(cause);
    }
}
