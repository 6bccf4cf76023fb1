/*
 * Filters video files by camera: parseMeet turns a colon-separated list of markers into constants,
 * and the two meetEvent forms test file names against them, with an empty array matching every
 * file.
 */
package com.ralravex.dashcam.communication.file;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CriteriaCamera implements EventCriteria {
    @Override
    public List<VideoFileInfo> meetEvent(List<? extends VideoFileInfo> fileList, MeetEvent[] meets) {
        List<VideoFileInfo> target = new ArrayList<>();
        if (meets.length == 0) {
            //all
            target.addAll(fileList);
        } else {
            for (VideoFileInfo videoFileInfo : fileList) {
                // Only meets[0] is tested; any later entries are ignored.
                if (meets[0].meetName(videoFileInfo.getName())) {
                    target.add(videoFileInfo);
                }
            }
        }
        // The selected files are removed from the caller's list, so fileList must be modifiable
        // and is left holding only the unmatched files.
        fileList.removeAll(target);
        return target;
    }

    @Override
    public boolean meetEvent(VideoFileInfo fileInfo, MeetEvent[] meets) {
        if (meets.length == 0) {
            return true;
        }
        return meets[0].meetName(fileInfo.getName());
    }

    public MeetEvent[] parseMeet(String termType) {
        // For "_1.:_2." this yields FRONT_FACING then DRIVER_FACING; empty pieces and unknown
        // markers are dropped.
        String[] split = termType.split(":");
        ArrayList<MeetEvent> list = new ArrayList<>();
        for (String child : split) {
            if (!TextUtils.isEmpty(child)) {
                CameraConstants e = CameraConstants.valueOfStr(child);
                if (e != null) {
                    list.add(e);
                }
            }
        }
        return list.toArray(new MeetEvent[0]);
    }
}
