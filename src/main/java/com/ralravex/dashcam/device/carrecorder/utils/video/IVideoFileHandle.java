package com.ralravex.dashcam.device.carrecorder.utils.video;

import java.io.File;
import java.util.List;

/**
 * Video file operations. The int time parameters top out at Integer.MAX_VALUE; read as
 * microseconds, that is about 2147 seconds, or 35.8 minutes.
 */
public interface IVideoFileHandle {

    boolean appendVideoByTime(String srcVideoPath, long srcPosition, String newVideoPath,
            long newPosition, String directory, long endTime, boolean keepUseless,
            long useless);

    boolean cutMedia(String sourcePath, String destPath, long startTime, long endTime,
            boolean mediaOnly, long timeScale);

    String getKeyFrameAtTime(String path, int timeUs, byte gpsPic, byte option);

    List<String> getKeyFrames(String path, int startUs, int endUs, int frameRate,
            byte picType, byte option);

    List<String> getKeyFrames(String path, int startUs, int endUs,
            int startTimeUs, int frameRate, byte type, byte option,
            int maskTimeUs, boolean fillTime);

    long getMediaDuration(String videoPath);

    void savePicFile(File path, String name, int startUs, byte eachSize, byte fps,
            boolean use);

    void savePicFile(File path, String name, boolean use);
}
