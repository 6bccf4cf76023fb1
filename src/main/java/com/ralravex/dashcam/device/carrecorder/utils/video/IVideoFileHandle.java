/*
 * Declares the video file operations the recorder relies on: joining two recordings by time into
 * one output, cutting a clip, reading a media duration, extracting key frames as a list of
 * strings, and saving picture files. Only signatures are given here, so the meaning of each
 * boolean result and the time units come from the implementing class.
 */
package com.ralravex.dashcam.device.carrecorder.utils.video;

import java.io.File;
import java.util.List;

public interface IVideoFileHandle {

    boolean appendVideoByTime(String inputPath1, long inputPath1StartTimeUs, String inputPath2,
            long inputPath2EndTimeUs, String output, long videoSessionTime, boolean isAddAudioCache,
            long videoSessionId);

    boolean cutMedia(String inputPath, String outputPath, long startTime, long inputFileDuration,
            boolean addAudioCache, long videoSessionId);

    String getKeyFrameAtTime(String inputPath, int time, byte resolution, byte pictureQuality);

    List<String> getKeyFrames(String inputPath, int duration, int keyFrameInterval, int startTimeOffset,
            byte resolution, byte quality);

    /**
     * Wider getKeyFrames overload that adds an end offset, a channel and a keepOrigin flag to the
     * shorter form.
     */
    List<String> getKeyFrames(String inputPath, int duration, int keyFrameInterval,
            int startTimeOffset, int endTimeOffset, byte resolution, byte quality,
            int channel, boolean keepOrigin);

    long getMediaDuration(String videoPath);

    void savePicFile(File file, String outputPath, int cameraSource, byte resolution, byte quality,
            boolean keepOrigin);

    void savePicFile(File picFile, String outputPath, boolean keepOrigin);
}
