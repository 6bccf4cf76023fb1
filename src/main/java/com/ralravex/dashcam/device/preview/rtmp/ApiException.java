package com.ralravex.dashcam.device.preview.rtmp;

/**
 * An RTMP error message with the code RtmpExceptionEngine classifies it under.
 */
public class ApiException extends Exception {
    private final int code;

    public ApiException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
