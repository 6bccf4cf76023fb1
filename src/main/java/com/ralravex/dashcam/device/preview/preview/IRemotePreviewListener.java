/*
 * Callbacks for starting and stopping front and back camera preview; RemotePreviewBusiness calls
 * them as a port gains its first client or loses its last.
 */
package com.ralravex.dashcam.device.preview.preview;

import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.IRtmpSenderListener;

public interface IRemotePreviewListener {
    /**
     * RemotePreviewBusiness passes null for both arguments when a phone client opens the back
     * port.
     */
    void onPreviewBackStart(RtmpState rtmpState, IRtmpSenderListener iRtmpSenderListener);
    void onPreviewFrontStart(RtmpState rtmpState, IRtmpSenderListener iRtmpSenderListener);
    void onPreviewFrontStop();
    void onPreviewBackStop();
}
