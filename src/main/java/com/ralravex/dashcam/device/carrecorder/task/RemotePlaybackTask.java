/*
 * Forwards remote file-list playback requests to two RtmpVideoPlayback instances, one for the
 * front camera and one for the back. The eagerly built singleton registers its listener with
 * RtmpVDOBusiness in its constructor. Start callbacks split the comma-separated videoPath into a
 * file array and play it, while stop callbacks and stopAllPreview end the streams.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.utils.stream.RtmpVideoPlayback;
import com.ralravex.dashcam.device.preview.preview.IRemoteVideoListPreviewListener;
import com.ralravex.dashcam.device.preview.preview.RtmpVDOBusiness;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.IRtmpSenderListener;

public class RemotePlaybackTask {
    private static final String TAG = "rtmpRemotePlaybackTask";
    private static final RemotePlaybackTask instance = new RemotePlaybackTask();

    private boolean requestPreviewFront = false;
    private boolean requestPreviewBack = false;
    private RtmpVideoPlayback mRtmpFrontVideoPlayback = new RtmpVideoPlayback();
    private RtmpVideoPlayback mRtmpBackVideoPlayback = new RtmpVideoPlayback();

    private RtmpVDOBusiness mRtmpVDOBusiness;


    // listener for film preview
    private IRemoteVideoListPreviewListener mRemoteVideoListPreviewListener = new IRemoteVideoListPreviewListener() {
        @Override
        public void onPreviewFrontFileListStart(RtmpState rtmpStateData, IRtmpSenderListener listener) {
            // For example, "a.mp4,b.mp4" becomes an array of two paths.
            String[] videoPath = rtmpStateData.videoPath.split(",");
            mRtmpFrontVideoPlayback.play(rtmpStateData, videoPath, listener);
        }

        @Override
        public void onPreviewBackFileListStart(RtmpState rtmpStateData, IRtmpSenderListener listener) {
            String[] videoPath = rtmpStateData.videoPath.split(",");
            mRtmpBackVideoPlayback.play(rtmpStateData, videoPath, listener);

        }

        @Override
        public void onPreviewFrontFileListStop() {
            mRtmpFrontVideoPlayback.stopStream();

        }

        @Override
        public void onPreviewBackFileListStop() {
            mRtmpBackVideoPlayback.stopStream();
        }
    };

    public static RemotePlaybackTask getInstance() {
        return instance;
    }

    /**
     * Runs during class initialisation because the instance is a static field, so the listener is
     * registered before the first getInstance returns.
     */
    private RemotePlaybackTask() {
        mRtmpVDOBusiness = RtmpVDOBusiness.getInstance(Utils.getApp());
        mRtmpVDOBusiness.setRemoteVideoListPreviewListener(mRemoteVideoListPreviewListener);
    }

    /**
     * Stops both streams whether or not either one is active.
     */
    public void stopAllPreview() {
        mRtmpFrontVideoPlayback.stopStream();
        mRtmpBackVideoPlayback.stopStream();
    }
}
