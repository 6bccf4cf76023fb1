/*
 * Adds a volatile repeating flag, readable across threads, and a start method for repeating
 * requests that takes no per-call params.
 */
package com.ralravex.camera.request;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

public abstract class BaseRepeatRequest<P extends BaseRequest.BaseParams> extends BaseRequest<P> {
    private volatile boolean isRepeating;

    public boolean isRepeating() {
        return isRepeating;
    }

    public void setRepeating(boolean repeating) {
        isRepeating = repeating;
    }

    public abstract void startRequest(CameraCaptureSession session, CaptureRequest.Builder builder);
}
