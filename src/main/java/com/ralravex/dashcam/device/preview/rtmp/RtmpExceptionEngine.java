/*
 * Sorts RTMP error messages by substring. A send-packet failure counts as a network error when the
 * device is offline and as a server-side shutdown when it is online. A configure-stream failure
 * counts as a network error, a stream failure as a frame error, and anything else as unknown. Only
 * network errors and server shutdowns tell the caller to reconnect.
 */
package com.ralravex.dashcam.device.preview.rtmp;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;

/**
 * @Description: rtmp异常处理引擎
 */

public class RtmpExceptionEngine {
    private static final String TAG = "RtmpExceptionEngine";

    private static final String ERROR_CONFIGURE_STREAM = "Error configure stream";

    private static final String ERROR_STREAM = "Error stream";

    public static final String RTMPS_ERROR_SEND_PACKET = "Error send packet";

    private static class ERROR {
        // 未知异常
        public static final int UNKNOWN = 1000;

        /**
         * 网络传输异常
         */
        public static final int TRANSFER_STREAM_ERROR = 1001;
        public static final int NETWORK_ERROR = 1002;

        public static final int FRAME_ERROR = 1003;

        public static final int PROTOCOL_ERROR = 1004;

        public static final int SERVICE_ACTIVE_SHUTDOWN = 1005;
    }

    /**
     * @return true:重新连接  false:不重新连接
     */
    public static boolean isReconnectException(String errorMsg) {
        ApiException exception;
        // errorMsg must be non-null, and the first matching branch decides the code. For example,
        // "Error send packet" while online gives 1005 and a reconnect, while "Error stream" gives
        // 1003 and no reconnect.
        if (errorMsg.contains(RTMPS_ERROR_SEND_PACKET)) {
            if (NetworkUtils.isConnected()) {
                exception = new ApiException(errorMsg, ERROR.SERVICE_ACTIVE_SHUTDOWN);
            } else {
                exception = new ApiException(errorMsg, ERROR.NETWORK_ERROR);
            }
        } else if (errorMsg.contains(ERROR_CONFIGURE_STREAM)) {
            exception = new ApiException(errorMsg, ERROR.NETWORK_ERROR);
        } else if (errorMsg.contains(ERROR_STREAM)) {
            exception = new ApiException(errorMsg, ERROR.FRAME_ERROR);
        } else {
            exception = new ApiException(errorMsg, ERROR.UNKNOWN);
        }

        // The ApiException only carries the code and message into this log line before the
        // decision.
        LoggerUtil.d("0307", TAG, "RtmpExceptionEngine handleException exCode =" + exception.getCode() + "  exMessage = " + exception.getMessage());
        return exception.getCode() == ERROR.NETWORK_ERROR || exception.getCode() == ERROR.SERVICE_ACTIVE_SHUTDOWN;
    }

    /**
     * True exactly when no known marker appears, the same case that isReconnectException codes as
     * UNKNOWN.
     */
    public static boolean isUnKnowException(String errorMsg) {
        return !errorMsg.contains(RTMPS_ERROR_SEND_PACKET) && !errorMsg.contains(ERROR_CONFIGURE_STREAM)
                && !errorMsg.contains(ERROR_STREAM);
    }
}
