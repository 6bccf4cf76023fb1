/*
 * WebSocket server on PORT_BACK for back camera frames; once its last connection closes, it also
 * resets the shared preview camera id.
 */
package com.ralravex.dashcam.device.preview.preview;

import android.content.Context;

import com.ralravex.dashcam.common.utils.Utils;

import org.java_websocket.WebSocket;

public class PreviewBackServer extends PreviewServer {

    public PreviewBackServer(Context context) {
        super(PORT_BACK, context.getApplicationContext());
        setReuseAddr(true);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        super.onClose(conn, code, reason, remote);
        // getConnections comes from the WebSocket library, not from clientSockets; only when it is
        // empty is previewCameraId set to -1, which also clears isLving and rewrites the stored
        // state.
        if (!getConnections().isEmpty()) {
            return;
        }
        RemotePreviewBusiness.CameraState cameraState = new RemotePreviewBusiness.CameraState();
        cameraState.previewCameraId = -1;
        RemotePreviewBusiness.getInstance(Utils.getApp()).updateCameraState(cameraState);
    }
}
