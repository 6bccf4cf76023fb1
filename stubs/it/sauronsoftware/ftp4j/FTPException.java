// Stand-in for ftp4j's FTPException (it.sauronsoftware.ftp4j), which no registry here serves: a
// reply of the server that tells of a failure, with its code.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {
    private final int code;
    private final String message;

    public FTPException(int code) {
        this(code, null);
    }

    public FTPException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [code=" + code + ", message= " + message + "]";
    }
}
