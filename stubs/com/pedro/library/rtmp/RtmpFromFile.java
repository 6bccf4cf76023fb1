// Plain stand-in for RootEncoder's RtmpFromFile (com.pedro.library), which no registry here
// serves. prepareVideo/prepareAudio check that the files hold a video/audio track (MediaExtractor);
// startStream connects through the RtmpClient stand-in and, once connected, walks the samples of the
// playlist's current file and reports onVideoDecoderFinished / onAudioDecoderFinished at its end;
// resetVideoEncoderDecoderView moves on to the playlist's next file.
package com.pedro.library.rtmp;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.pedro.encoder.input.decoder.AudioDecoderInterface;
import com.pedro.encoder.input.decoder.VideoDecoderInterface;
import com.pedro.rtmp.rtmp.RtmpClient;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RtmpFromFile {
    private final RtmpClient rtmpClient;
    private final VideoDecoderInterface videoDecoderInterface;
    private final AudioDecoderInterface audioDecoderInterface;
    private volatile String[] videoFiles;
    private volatile int videoIndex;
    private volatile String audioFile;
    private volatile Thread feeder;

    public RtmpFromFile(Context context, String frameNumber, ConnectCheckerRtmp connectChecker,
                        VideoDecoderInterface videoDecoderInterface,
                        AudioDecoderInterface audioDecoderInterface) {
        this.videoDecoderInterface = videoDecoderInterface;
        this.audioDecoderInterface = audioDecoderInterface;
        this.rtmpClient = new RtmpClient(new ConnectCheckerRtmp() {
            @Override
            public void onConnectionStartedRtmp(String rtmpUrl) {
                connectChecker.onConnectionStartedRtmp(rtmpUrl);
            }

            @Override
            public void onConnectionSuccessRtmp() {
                connectChecker.onConnectionSuccessRtmp();
                startFeeding();
            }

            @Override
            public void onConnectionFailedRtmp(String reason) {
                connectChecker.onConnectionFailedRtmp(reason);
            }

            @Override
            public void onNewBitrateRtmp(long bitrate) {
                connectChecker.onNewBitrateRtmp(bitrate);
            }

            @Override
            public void onDisconnectRtmp() {
                connectChecker.onDisconnectRtmp();
            }

            @Override
            public void onAuthErrorRtmp() {
                connectChecker.onAuthErrorRtmp();
            }

            @Override
            public void onAuthSuccessRtmp() {
                connectChecker.onAuthSuccessRtmp();
            }
        });
    }

    public boolean prepareVideo(String filePath, int bitRate, int rotation) throws IOException {
        return prepareVideo(new String[]{filePath}, null, null, bitRate, rotation);
    }

    /**
     * In this stub, startTime, endTime, bitRate and rotation are ignored, and only the first file
     * of the playlist is checked for a video track. RootEncoder's RtmpFromFile uses these
     * arguments to set up the decoder and encoder it streams through.
     */
    public boolean prepareVideo(String[] playList, String startTime, String endTime, int bitRate, int rotation)
            throws IOException {
        if (playList == null || playList.length == 0 || !hasTrack(playList[0], "video/")) {
            return false;
        }
        videoFiles = playList;
        videoIndex = 0;
        return true;
    }

    /**
     * bitRate is ignored in this stub, unlike RootEncoder, where it sets the bitrate the audio is
     * re-encoded at.
     */
    public boolean prepareAudio(String filePath, int bitRate) throws IOException {
        if (!hasTrack(filePath, "audio/")) {
            return false;
        }
        audioFile = filePath;
        return true;
    }

    /**
     * In this stub, loop, startTime, endTime, both bitrates and rotation are ignored; only the
     * next file's video track is checked.
     */
    public boolean resetVideoEncoderDecoderView(String[] playList, boolean loop, String startTime, String endTime,
                                                int videoBitRate, int audioBitRate, int rotation)
            throws IOException {
        int next = playList == videoFiles ? videoIndex + 1 : 0;
        if (playList == null || next >= playList.length || !hasTrack(playList[next], "video/")) {
            return false;
        }
        videoFiles = playList;
        videoIndex = next;
        if (rtmpClient.isStreaming()) {
            startFeeding();
        }
        return true;
    }

    public void startStream(String url) {
        rtmpClient.connect(url);
    }

    public void stopStream() {
        Thread t = feeder;
        feeder = null;
        if (t != null) {
            t.interrupt();
        }
        rtmpClient.disconnect();
    }

    public boolean isStreaming() {
        return rtmpClient.isStreaming();
    }

    private static boolean hasTrack(String path, String mimePrefix) throws IOException {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return trackIndex(extractor, mimePrefix) >= 0;
        } finally {
            extractor.release();
        }
    }

    private static int trackIndex(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    private synchronized void startFeeding() {
        String[] files = videoFiles;
        int index = videoIndex;
        String audio = audioFile;
        Thread t = new Thread(() -> {
            if (files != null) {
                feed(files[index], "video/", true);
                if (feeder == Thread.currentThread()) {
                    videoDecoderInterface.onVideoDecoderFinished();
                }
            }
            if (audio != null) {
                feed(audio, "audio/", false);
                if (feeder == Thread.currentThread()) {
                    audioDecoderInterface.onAudioDecoderFinished();
                }
            }
        }, "RtmpFromFile");
        feeder = t;
        t.start();
    }

    /**
     * Samples are passed on just as the extractor reads them, with no decoding or re-encoding as
     * RootEncoder does, and any exception ends the file silently.
     */
    private void feed(String path, String mimePrefix, boolean video) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int index = trackIndex(extractor, mimePrefix);
            if (index < 0) {
                return;
            }
            extractor.selectTrack(index);
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (feeder == Thread.currentThread()) {
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                if (video) {
                    rtmpClient.sendVideo(buffer, info);
                } else {
                    rtmpClient.sendAudio(buffer, info);
                }
                if (!extractor.advance()) {
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            extractor.release();
        }
    }
}
