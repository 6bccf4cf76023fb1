/*
 * Filters video files by event code: parseMeet turns a colon-separated code list into constants,
 * and a file is selected when its name matches any of them, with an empty array selecting every
 * file.
 */
package com.ralravex.dashcam.communication.file;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CriteriaEvent implements EventCriteria {
    @Override
    public List<VideoFileInfo> meetEvent(List<? extends VideoFileInfo> fileList, MeetEvent[] meets) {
        List<VideoFileInfo> target = new ArrayList<>();
        if (meets.length == 0) {
            //all
            target.addAll(fileList);
        } else {
            for (VideoFileInfo videoFileInfo : fileList) {
                for (MeetEvent meet : meets) {
                    // Stop at the first matching event, so a name matching two events is added once.
                    if (meet.meetName(videoFileInfo.getName())) {
                        target.add(videoFileInfo);
                        break;
                    }
                }
            }
        }
        // The selected files are taken out of the caller's list, which must therefore be
        // modifiable; what remains in it are the unmatched files.
        fileList.removeAll(target);
        return target;
    }

    @Override
    public boolean meetEvent(VideoFileInfo fileInfo, MeetEvent[] meets) {
        if (meets.length == 0) {
            return true;
        }
        // Same any-of rule as the list form, applied to one file without changing any list.
        for (MeetEvent meet : meets) {
            if (meet.meetName(fileInfo.getName())) {
                return true;
            }
        }
        return false;
    }

    public MeetEvent[] parseMeet(String termType) {
        String[] split = termType.split(":");
        ArrayList<MeetEvent> list = new ArrayList<>();
        for (String child : split) {
            if (!TextUtils.isEmpty(child)) {
                // For "_04_:_06_:bad" this gives CRASH and HARSH_BRAKING; the unknown piece
                // returns null and is skipped.
                EventConstants e = EventConstants.valueOfStr(child);
                if (e != null) {
                    list.add(e);
                }
            }
        }
        return list.toArray(new MeetEvent[0]);
    }
}
