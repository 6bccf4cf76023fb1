/*
 * Contract for filters that pick video files by name, either out of a list or one file at a time.
 */
package com.ralravex.dashcam.communication.file;

import java.util.List;

public interface EventCriteria {
    List<VideoFileInfo> meetEvent(List<? extends VideoFileInfo> fileList, MeetEvent[] meets);

    boolean meetEvent(VideoFileInfo fileInfo, MeetEvent[] meets);
}
