/*
 * Callbacks for starting and stopping front and back file-list preview; each start call carries an
 * RtmpState and an IRtmpSenderListener, while stop calls carry nothing.
 */
package com.ralravex.dashcam.device.preview.preview;

import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.IRtmpSenderListener;

public interface IRemoteVideoListPreviewListener {
    void onPreviewBackFileListStart(RtmpState rtmpState, IRtmpSenderListener iRtmpSenderListener);
    void onPreviewFrontFileListStart(RtmpState rtmpState, IRtmpSenderListener iRtmpSenderListener);
    void onPreviewFrontFileListStop();
    void onPreviewBackFileListStop();
}
