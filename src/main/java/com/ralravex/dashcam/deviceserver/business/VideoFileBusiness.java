package com.ralravex.dashcam.deviceserver.business;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.ConvertUtils;
import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.MediaUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.communication.file.CriteriaCamera;
import com.ralravex.dashcam.communication.file.CriteriaEvent;
import com.ralravex.dashcam.communication.file.MeetEvent;
import com.ralravex.dashcam.communication.file.TimeMeetEvent;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.mobile_protocol.RemoteDeviceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Video files for the mobile app: one page of the video folder filtered by the file-name rules of
 * communication/file, and the thumbnail of one video.
 * The recorder names a video yyyyMMdd_HHmmss_EV_C.mp4 (EV the event code, C the camera) and keeps
 * it in yyyyMMdd/HH folders under the video folder.
 */
public class VideoFileBusiness {

    private static final String TAG = "Gene.VideoFileBusiness";
    private static final int THUMBNAIL_WIDTH = 512;

    private String timeType;
    private String eventType;
    private String cameraType;
    private int count;
    private int offset;
    private String videoRelativePathOfSDCard;

    public VideoFileBusiness() {
    }

    /**
     * @param timeType                  "start:end", each yyyyMMddHHmmss (or a prefix of it); empty for all times
     * @param eventType                 event codes such as "_04_:_05_" (EventConstants); empty for all events
     * @param cameraType                "_1." , "_2." or "1^2" (CameraConstants); empty for all cameras
     * @param count                     files in the page, -1 for all the rest
     * @param offset                    files skipped before the page, -1 for none
     * @param videoRelativePathOfSDCard folder to list, relative to the card; empty for the video folder
     */
    public VideoFileBusiness(String timeType, String eventType, String cameraType, int count, int offset, String videoRelativePathOfSDCard) {
        this.timeType = timeType;
        this.eventType = eventType;
        this.cameraType = cameraType;
        this.count = count;
        this.offset = offset;
        this.videoRelativePathOfSDCard = videoRelativePathOfSDCard;
    }

    /**
     * @return the page as a JSON list of RemoteDeviceFile, newest first
     */
    public String doInBackground() {
        File folder = getVideoFolder();
        List<File> files = new ArrayList<>();
        listFiles(folder, files);

        CriteriaEvent criteriaEvent = new CriteriaEvent();
        CriteriaCamera criteriaCamera = new CriteriaCamera();
        MeetEvent[] timeMeets = parseTimeMeet(timeType);
        MeetEvent[] eventMeets = criteriaEvent.parseMeet(eventType);
        MeetEvent[] cameraMeets = criteriaCamera.parseMeet(cameraType);

        List<RemoteDeviceFile> matched = new ArrayList<>();
        for (File file : files) {
            RemoteDeviceFile remoteFile = new RemoteDeviceFile();
            remoteFile.setName(file.getName());
            remoteFile.setPath(file.getAbsolutePath());
            if (criteriaEvent.meetEvent(remoteFile, timeMeets)
                    && criteriaEvent.meetEvent(remoteFile, eventMeets)
                    && criteriaCamera.meetEvent(remoteFile, cameraMeets)) {
                matched.add(remoteFile);
            }
        }
        Collections.sort(matched, (o1, o2) -> o2.getName().compareTo(o1.getName()));

        int from = Math.min(Math.max(offset, 0), matched.size());
        int to = count < 0 ? matched.size() : Math.min(matched.size(), from + count);
        List<RemoteDeviceFile> page = new ArrayList<>(matched.subList(from, to));
        for (RemoteDeviceFile remoteFile : page) {
            File file = new File(remoteFile.getPath());
            remoteFile.setDirectory(false);
            remoteFile.setSize(file.length());
            remoteFile.setFormat_size(ConvertUtils.byte2FitMemorySize(file.length()));
            remoteFile.setDate(file.lastModified());
            remoteFile.setDuration_long(MediaUtils.getDurationByPath(file.getAbsolutePath()));
        }
        LoggerUtil.i("0B", TAG, "video files in " + folder + ": " + matched.size() + " matched, page " + from + ".." + to);
        return GsonUtils.toJson(page);
    }

    /**
     * The recorder's video folder, or the given folder relative to the card it records on.
     */
    private File getVideoFolder() {
        if (TextUtils.isEmpty(videoRelativePathOfSDCard)) {
            return new File(FileUtils.getVideoPath(Utils.getApp()));
        }
        File cardRoot = new File(FileUtils.getRootPath(Utils.getApp())).getParentFile();
        return new File(cardRoot, videoRelativePathOfSDCard);
    }

    private static void listFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, out);
            } else {
                out.add(child);
            }
        }
    }

    private static MeetEvent[] parseTimeMeet(String timeType) {
        if (TextUtils.isEmpty(timeType)) {
            return new MeetEvent[0];
        }
        String[] split = timeType.split(":");
        if (split.length < 2 || TextUtils.isEmpty(split[0]) || TextUtils.isEmpty(split[1])) {
            return new MeetEvent[0];
        }
        return new MeetEvent[]{new TimeMeetEvent(split[0], split[1])};
    }

    /**
     * Makes (or with useCache reuses) a JPEG of a frame of the video in the thumbnail folder, named
     * after the video.
     *
     * @return the path of the thumbnail, null when no frame could be read
     */
    public String getVideoThumbnailFile(String videoPath, boolean useCache) {
        String name = new File(videoPath).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        File thumbnail = new File(FileUtils.getThumbnailPath(Utils.getApp()), name + ".jpg");
        if (useCache && thumbnail.isFile() && thumbnail.length() > 0) {
            return thumbnail.getAbsolutePath();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                LoggerUtil.e("0B", TAG, "no frame in " + videoPath);
                return null;
            }
            if (frame.getWidth() > THUMBNAIL_WIDTH) {
                frame = Bitmap.createScaledBitmap(frame, THUMBNAIL_WIDTH, frame.getHeight() * THUMBNAIL_WIDTH / frame.getWidth(), true);
            }
            File parent = thumbnail.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(thumbnail)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            return thumbnail.getAbsolutePath();
        } catch (Exception e) {
            LoggerUtil.e("0B", TAG, "thumbnail of " + videoPath + " failed " + LoggerUtil.getStackTraceString(e));
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
