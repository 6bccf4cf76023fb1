package com.ralravex.dashcam.device.executetask.utils;

import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.MediaUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.TimeUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.systemapi.Storage;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFileNameUtils {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern fits
     * the 8+6-digit stamp that getDateByFileName pulls from names.
     */
    private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL_DATE_FORMAT =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                }
            };
    private static final String TAG = "MediaFileNameUtils";

    /**
     * Names ending with this suffix count as temporary and are skipped by the search.
     */
    public static final String TEMP_FILE_SUFFIX = "_link";

    /**
     * Returns the calling thread's own instance; it must not be handed to another thread.
     */
    public static SimpleDateFormat DATE_FORMAT() {
        return THREAD_LOCAL_DATE_FORMAT.get();
    }

    public static Date getDateByFileName(File file) {
        return getDateByFileName(file.getName());
    }

    public static Date getDateByFileName(String fileName) {
        // Takes the first run of 8 digits, "_" and 6 digits anywhere in the name, so directories
        // and suffixes around it are ignored. No match, or a parse failure, gives null.
        Pattern p = Pattern.compile("\\d{8}_\\d{6}");
        Matcher m = p.matcher(fileName);
        String date = "";
        if (m.find()) {
            date = m.group();
            try {
                return DATE_FORMAT().parse(date);
            } catch (Exception e) {
                LoggerUtil.d("03",TAG, "---getDateByFileName---ERROR: fileName= "+fileName+", exception = "+e);
                return null;
            }
        }
        return null;
    }

    /**
     * Get file short name by path
     * @param filePath given file path with name
     * @return file name without directory and extension
     */
    public static String getShortFileNameByPath(String filePath) {
        // Adjustable for the file in normal
        if (!TextUtils.isEmpty(filePath)) {
            String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            if (!TextUtils.isEmpty(fileName)) {
                // remove file extensions
                fileName = fileName.lastIndexOf(".") > 0
                        ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
                if (!TextUtils.isEmpty(fileName)) {
                    return fileName;
                }
            }
        }

        // Adjustable for file patterns with names included
        // "[\d]{8}_[\d]{6}_[\w]{2}_[\d]"
        Pattern p = Pattern.compile("\\d{8}_\\d{6}_\\w{2}_\\d");
        // Reached only when the path is empty or ends with a separator. Returns the first
        // name-shaped run in the whole path, or "" when there is none.
        Matcher m = p.matcher(filePath);
        String fileName = "";
        if (m.find()) {
            fileName = m.group();
        }
        return fileName;
    }

    /**
     * Get the specified name by path
     * @param filePath file path
     * @return file's name
     */
    public static String getFileNameByPath(String filePath) {
        // "[\d]{8}_[\d]{6}_[\w]{2}_[\d].*"
        Pattern p = Pattern.compile("\\d{8}_\\d{6}_\\w{2}_\\d.*");
        // ".*" keeps everything after the stamp, including the extension and any serial number.
        // Gives "" when nothing matches.
        Matcher m = p.matcher(filePath);
        String fileName = "";
        if (m.find()) {
            fileName = m.group();
        }
        return fileName;
    }

    /**
     * Gen a new file name with serial number
     * @param filePath given file path with name
     * @param serialNumber serial number
     * @return new file name with serial number
     */
    public static String  genFileNameWithSerialNumber(String filePath, String serialNumber) {
        // if file path is not null, returns a new file name with the serial number included
        if (!TextUtils.isEmpty(filePath)) {
            int nameStartIndex = filePath.lastIndexOf(File.separator) + 1;
            String fileName = (nameStartIndex > 0)? filePath.substring(nameStartIndex) : filePath;
            String[] names = fileName.split("\\.");
            // Needs exactly one dot in the name. "X.mp4" with serial "7" gives "X_7.mp4" without
            // the directory; anything else gives "".
            if (names != null && names.length == 2) {
                return names[0] + "_" + serialNumber + "." + names[1];
            }
        }
        return "";
    }

    /**
     * Insert serial number to the path, before the file extension
     * @param filePath given file path
     * @param serialNumber serial number
     * @return file full path including the serial number and the original extension
     */
    public static String insertSerialNumberToPath(String filePath, String serialNumber) {
        if (!TextUtils.isEmpty(filePath)) {
            // if the filePath has extension, separate the name and the file extension
            int extensionIndex = filePath.lastIndexOf(".");
            String name = "";
            String extension = "";
            // Returns "" when the path has no dot or only a leading one. "/p/X.mp4" with "3" gives
            // "/p/X_3.mp4".
            if (extensionIndex > 0) {
                name = filePath.substring(0, extensionIndex);
                extension = filePath.substring(extensionIndex);
            }
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(extension)) {
                return name + "_" + serialNumber + extension;
            }
        }
        return "";
    }

    /**
     * Get the name without serial number
     * @param filePath file path
     * @return full file name without serial number
     */
    public static String getFileNameWithoutSerialNumber(String filePath) {
        String fileName = "";
        if (!TextUtils.isEmpty(filePath)) {
            // file name with extension
            fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            String []part_number = fileName.split("_");
            // A plain name has four "_" parts (stamp date, stamp time, event type, source plus
            // extension), so a fifth part is taken as the serial number. "D_T_0A_2_7.mp4" gives
            // "D_T_0A_2.mp4".
            if (part_number != null && part_number.length > 4) {
                // remove the last "_" part (serial number), keep the extension
                String extension = fileName.substring(fileName.lastIndexOf("."));
                fileName = fileName.substring(0, fileName.lastIndexOf("_")) + extension;
            }
        }
        return fileName;
    }

    /**
     * get the file's event type
     * @param fileName local file name
     * @return the event type of this file, if the fileName it's null, return 0x0
     */
    public static int getEventType(String fileName) {
        int type = 0;
        if (!TextUtils.isEmpty(fileName)) {
            String name[] = fileName.split("_");
            if (name != null && name.length >= 4) {
                String eventType = name[2];
                try {
                    // The third part is hex: "0A" gives 10 and "FF" gives 255. An unparsable part
                    // leaves 0.
                    type = Integer.parseInt(eventType, 16);
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
        return type;
    }

    /**
     * get the file's camera source by file name
     * @param fileName local file name
     * @return the camera source of the file, if fileName is null or empty, the source value is -1
     */
    public static int getCameraSource(String fileName) {
        return getCameraSource(fileName, false);
    }

    /**
     * get the file's camera source by file name
     * @param fileName local file name
     * @param isForTheSerialNumber whether the file name ends with a serial number
     * @return the camera source of the file, if fileName is null or empty, the source value is -1
     */
    public static int getCameraSource(String fileName, boolean isForTheSerialNumber) {
        int source = -1;
        if (!TextUtils.isEmpty(fileName)) {
            int tempPositionIndex = fileName.lastIndexOf("_");
            // Requires at least one character after the last "_".
            if (tempPositionIndex != -1 && tempPositionIndex + 2 <= fileName.length()) {
                // Without a serial number the digit follows the last "_" ("..._0A_2.mp4" gives
                // "2"). With one, it comes just before it ("..._0A_2_7.mp4" gives "2").
                String sourceStr = isForTheSerialNumber
                        ? fileName.substring(tempPositionIndex - 1, tempPositionIndex)
                        : fileName.substring(tempPositionIndex + 1, tempPositionIndex + 2);
                source = NumberUtils.parseByte(sourceStr);
            }
        }
        return source;
    }

    /**
     * Get remote path for video file
     * @param localPath local file path
     * @return remote file path
     */
    public static String getRemoteVideoPath(String localPath) {
        return getRemotePath(true, localPath);
    }

    /**
     * Get remote path for picture file
     * @param localPath local file path
     * @return remote file path
     */
    public static String getRemotePicPath(String localPath) {
        return getRemotePath(false, localPath);
    }

    /**
     * Get remote path
     * @param isVideo if is video file
     * @param localPath local file path
     * @return remote file path
     */
    public static String getRemotePath(boolean isVideo, String localPath) {
        // Layout is <files path or "default">/[<device name>/]<imei>/<video|pic>/<yyyyMMdd>/<HH>.
        // The device name is included only when the path format is 0, and the date folders come
        // from the stamp in the local file name.
        String defFileFolder = ProtocolControl.get(IProtocolConfig.FSO.class).getFilesPath();
        defFileFolder = TextUtils.isEmpty(defFileFolder) ? "default" : defFileFolder;
        Date date = getDateByFileName(new File(localPath));
        String folder2 = TimeUtils.date2String(date, "yyyyMMdd");
        String folder3 = TimeUtils.date2String(date, "HH");
        String mainDeviceName = ProtocolControl.get(IProtocolConfig.FSO.class).getPathFormat() == 0
                ? ProtocolControl.get(IProtocolConfig.CFG.class).getDeviceName() + File.separator : "";
        defFileFolder = TextUtils.isEmpty(mainDeviceName) ? (defFileFolder + File.separator) : (defFileFolder
                + File.separator + mainDeviceName);
        String remotePath = defFileFolder
                + DeviceInformation.getInstance(Utils.getApp()).getImei()
                + File.separator
                + (isVideo? "video" : "pic")
                + File.separator
                + folder2
                + File.separator
                + folder3;
        LoggerUtil.d("03", TAG, "---getRemotePath---" + remotePath);
        return remotePath;
    }

    /**
     * Get remote log path
     * @param localPath local file path
     * @return remote file path
     */
    public static String getRemoteLogPath(String localPath) {
        // Same prefix as getRemotePath, ending in <imei>/logs.
        String defFileFolder = ProtocolControl.get(IProtocolConfig.FSO.class).getFilesPath();
        defFileFolder = TextUtils.isEmpty(defFileFolder) ? "default" : defFileFolder;
        String mainDeviceName = ProtocolControl.get(IProtocolConfig.FSO.class).getPathFormat() == 0
                ? ProtocolControl.get(IProtocolConfig.CFG.class).getDeviceName() + File.separator : "";
        defFileFolder = TextUtils.isEmpty(mainDeviceName) ? (defFileFolder + File.separator) : (defFileFolder
                + File.separator + mainDeviceName);
        String remotePath = defFileFolder
                + DeviceInformation.getInstance(Utils.getApp()).getImei()
                + File.separator
                + "logs";
        LoggerUtil.d("010D", TAG, "---getRemoteLogPath---" + remotePath);
        return remotePath;
    }


    /**
     * Gen new remote path to send server
     * @param caseFileRemotePath file remote path, server's path now
     * @return new file remote path
     */
    public static String refreshRemotePath(String caseFileRemotePath) {
        String defFileFolder = ProtocolControl.get(IProtocolConfig.FSO.class).getFilesPath();
        defFileFolder = TextUtils.isEmpty(defFileFolder) ? "default" : defFileFolder;
        String mainDeviceName = ProtocolControl.get(IProtocolConfig.FSO.class).getPathFormat() == 0
                ? ProtocolControl.get(IProtocolConfig.CFG.class).getDeviceName() : "";
        if (!TextUtils.isEmpty(mainDeviceName)) {
            defFileFolder = defFileFolder + File.separator + mainDeviceName;
        }
        if (TextUtils.isEmpty(caseFileRemotePath)) {
            return defFileFolder;
        }

        // keep ".../imei/logs" or ".../imei/type/yyyyMMdd/HH" from the old path
        int temp = caseFileRemotePath.lastIndexOf(File.separator);
        // Walks back from the end to the separator that opens the IMEI segment, so only the old
        // prefix is replaced by the current one. For ".../<imei>/logs" that is the second
        // separator from the end; for ".../<imei>/video/yyyyMMdd/HH" it is the fourth. With
        // "a/X/logs" the start is index 1 and the kept tail is "/X/logs".
        int startIndex = caseFileRemotePath.endsWith("logs")
                ? caseFileRemotePath.lastIndexOf(File.separator, temp - 1)
                : caseFileRemotePath.lastIndexOf(File.separator, caseFileRemotePath.lastIndexOf(File.separator,
                        caseFileRemotePath.lastIndexOf(File.separator, temp - 1) - 1) - 1);
        // Too few separators leave no tail to keep, so only the new prefix is returned. The kept
        // tail starts with a separator, which is why the device name here has no trailing one.
        if (startIndex > 0) {
            return defFileFolder + caseFileRemotePath.substring(startIndex);
        } else {
            return defFileFolder;
        }
    }

    public static String searchVideoFileByName(String fileName) {
        return searchMediaFileByName(true, fileName);
    }

    public static String searchPicFileByName(String fileName) {
        return searchMediaFileByName(false, fileName);
    }

    /**
     * Search file by name
     * @param isVideo if is video file
     * @param fileName file's name
     * @return file full path string, if can not found returns null
     */
    public static String searchMediaFileByName(boolean isVideo, String fileName) {
        String fullName = null;
        Date date = getDateByFileName(fileName);
        if (date != null) {
            String folder2 = TimeUtils.date2String(date, "yyyyMMdd");
            String folder3 = TimeUtils.date2String(date, "HH");
            // Checks the removable-media folder first, then the internal one. The prefix is joined
            // to the date folder with no separator in between. ".mp4" or ".jpg" is appended only
            // when the name has no dot. Returns null when the name has no stamp or neither file
            // exists.
            String prefixPath = isVideo? FileUtils.getVideoPath(Utils.getApp()) : FileUtils.getPicPath(Utils.getApp());
            fullName = prefixPath + folder2 + File.separator + folder3 + File.separator + fileName;
            if (fileName.indexOf(".") < 0) {
                fullName = fullName + (isVideo? ".mp4" : ".jpg");
            }
            if (new File(fullName).exists()) {
                return fullName;
            }
            prefixPath = isVideo? FileUtils.getInternalVideoPath() : FileUtils.getInternalPicPath();
            fullName = prefixPath + folder2 + File.separator + folder3 + File.separator + fileName;
            if (fileName.indexOf(".") < 0) {
                fullName = fullName + (isVideo? ".mp4" : ".jpg");
            }
            if (new File(fullName).exists()) {
                return fullName;
            }
        }
        return null;
    }


        /**
     * Search media files
     * @param cameraSource camera source, 0x02 matches all cameras, 0x00, 0x01...
     * @param fileType file type, 0x00-pic, 0x01-video, 0x02-protected file
     * @param eventType event type, 0x00-0xff, 0xff matches all events
     * @param startTime start time str
     * @param endTime end time str
     * @return matched file list between the startTime and the endTime, return null is something was wrong
     */
    public static List<File> search(
            int cameraSource,
            int fileType,
            int eventType,
            String startTime,
            String endTime) {
        return MediaFileNameUtils.searchIncludeSubSection(cameraSource, fileType,
                eventType, startTime,endTime, false);
    }

    /**
     * Search media files, and whether to search partial qualified files
     * @param cameraSource camera source, 0x02 matches all cameras, 0x00, 0x01...
     * @param fileType file type, 0x00-pic, 0x01-video, 0x02-protected file
     * @param eventType event type, 0x00-0xff, 0xff matches all events
     * @param startTime start time str
     * @param endTime end time str
     * @param isIncludeSubSection whether search partial qualified files
     * @return matched file list between the startTime and the endTime, return null is something was wrong
     */
    public static List<File> searchIncludeSubSection(
            int cameraSource,
            int fileType,
            int eventType,
            String startTime,
            String endTime,
            boolean isIncludeSubSection
    ) {
        List<String> mediaFolders = new ArrayList<>();
        // Check SD card exists
        if (Storage.getMountedRemovableSDPath() == null) {
            return null;
        }
        // pick the media folder by file type
        if (fileType == 0) {
            mediaFolders.add(FileUtils.getPicPath(Utils.getApp()));
        } else if (2 == fileType) {
            mediaFolders.add(FileUtils.getProtectedPath(Utils.getApp()));
        } else if (1 == fileType) {
            mediaFolders.add(FileUtils.getVideoPath(Utils.getApp()));
        }

        // check the file type if was correct
        if (mediaFolders.isEmpty()) {
            LoggerUtil.i("010D", TAG, "wrong file type=" + fileType);
            return null;
        }

        // check the search time if was correct
        Date startDate = DateTimeUtil.parseDate(startTime);
        if (startDate == null) {
            LoggerUtil.i("010D", TAG, "wrong start time=" + startTime);
            return null;
        }
        Date endDate = DateTimeUtil.parseDate(endTime);
        if (endDate == null) {
            LoggerUtil.i("010D", TAG, "wrong end time=" + endTime);
            return null;
        }

        // Cut to the whole hour so that stepping by one hour lands on each hour folder.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);

        // A video or protected file that starts up to a minute before a start time in an hour's
        // first minute sits in the previous hour's folder, so that folder is scanned too. Start
        // 10:00:20 scans from folder 09; start 10:15 scans from folder 10.
        if ((1 == fileType ||
                2 == fileType) && startDate.getMinutes() == 0) {
            startCalendar.add(Calendar.HOUR_OF_DAY, -1);
        }

        //get yyyyMMdd/HH folders from folders list
        List<String> yyyyMMddHHFolders = new ArrayList<>();
        // The start was cut to the whole hour, so every hour folder up to and including the end's
        // hour is listed. Start 10:15 and end 12:05 give folders 10, 11 and 12. The do-while
        // always adds at least the start's folder.
        do {
            yyyyMMddHHFolders.add(
                    // yyyyMMdd/HH/*
                    DateTimeUtil.getYYYYMMdd(startCalendar.getTime())
                            + File.separator
                            + String.valueOf(NumberUtils.strWithPrefixZero(String.valueOf(startCalendar.get(Calendar.HOUR_OF_DAY)), 2))
            );
            startCalendar.add(Calendar.HOUR_OF_DAY, 1);
        } while (startCalendar.getTimeInMillis() <= endCalendar.getTimeInMillis());

        // check the date list to search
        if (yyyyMMddHHFolders.isEmpty()) {
            LoggerUtil.i("010D", TAG,
                    "wrong date list, start time=" + startTime + ", end time=" + endTime);
            return null;
        }
        // get the file list through the criteria of search, note that folder has not been involved
        List<File> mediaList = new ArrayList<>();
        for (String tei : mediaFolders) {
            for (String ind : yyyyMMddHHFolders) {
                List<File> filteredList = FileUtils.listFilesInDirWithFilter(
                        new File(tei, ind),
                        new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                // just calculate the files but not folder
                                if (pathname.isDirectory()) {
                                    return false;
                                }
                                // Invalid file, that is ignored
                                if (pathname.getAbsolutePath().endsWith(TEMP_FILE_SUFFIX)) {
                                    return false;
                                }
                                Date time = getDateByFileName(pathname);
                                if (time == null) {
                                    return false;
                                }

                                long timeMillis = time.getTime();
                                long subSectionTime = 0L; //Subtract a minute from the start time.
                                // Widens the lower bound by 60 s so a recording begun just before
                                // the start time can still qualify. It is kept further down only
                                // if its duration reaches the start.
                                if (isIncludeSubSection && (1 == fileType
                                        || 2 == fileType)) {
                                    subSectionTime = 60L * 1000L;
                                }

                                if (timeMillis + subSectionTime >= startDate.getTime()
                                        && timeMillis <= endDate.getTime()) {
                                    // check if the camera source match
                                    int source = MediaFileNameUtils.getCameraSource(pathname.getName());
                                    if (source == -1) {
                                        return false;
                                    }
                                    if (cameraSource != 2) {
                                        // Requests count cameras from 0, and 2 means every camera,
                                        // while file names count from 1. A request for 0 matches a
                                        // name whose source digit is 1.
                                        if (cameraSource != source -1) { // file names count camera sources from 1
                                            return false;
                                        }
                                    }
                                    // check if the event type match
                                    if (eventType != 255) {
                                        int type = MediaFileNameUtils.getEventType(pathname.getName());
                                        if (eventType != type) {
                                            return false;
                                        }
                                    }

                                    //Check if a partially qualified file is needed
                                    if (isIncludeSubSection &&
                                            (1 == fileType
                                                    || 2 == fileType)
                                            && timeMillis < startDate.getTime()) {
                                        // Only files that began before the start reach this. With
                                        // start 10:00:30, a file from 09:59:45 lasting 60000 ms
                                        // ends at 10:00:45 and is kept. One lasting 30000 ms is
                                        // dropped, and so is any file whose duration is negative.
                                        long durationTimeMillis = MediaFileNameUtils.getVideoDuration(
                                                pathname.getAbsolutePath());
                                        if (durationTimeMillis < 0) {
                                            return false;
                                        }
                                        if (timeMillis + durationTimeMillis < startDate.getTime()) {
                                            return false;
                                        }
                                    }
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }, true, // get files include sub dir
                        (s, t1) -> { //sorted list
                            Date s1 = MediaFileNameUtils.getDateByFileName(s);
                            Date s2 = MediaFileNameUtils.getDateByFileName(t1);
                            return s1.compareTo(s2);
                        }
                );
                // Hour folders are visited in time order and each batch is sorted by the stamp in
                // its names, so results come out in time order within each media folder.
                mediaList.addAll(filteredList);
            }
        }
        return mediaList;
    }

    /**
     * Calculation video picture name during capture
     * @param inputVideoPath input video name
     * @param frameTime capture the video frame time
     * @param isNeedCreateDir if need create folder, true needs, false not need
     * @return the pic path after capture
     */
    public static String calculationPictureName(String inputVideoPath, long frameTime, boolean isNeedCreateDir) {
        if (!TextUtils.isEmpty(inputVideoPath)) {
            Date dateByFileName = getDateByFileName(inputVideoPath);
            if (null != dateByFileName) {
                // frameTime is milliseconds after the start stamped in the video name. A video
                // stamped 10:59:58 with frameTime 5000 gives a picture at 11:00:03, filed under
                // hour folder 11 rather than 10.
                long time = dateByFileName.getTime() + frameTime;
                // time part of the new file name, yyyyMMdd_HHmmss
                String newFileName = DateTimeUtil.getYyyyMMdd_HHmmss(time);
                // picture folder is "<pic dir>yyyyMMdd/HH"
                Date date = new Date(time);
                String folderOfDate = TimeUtils.date2String(date, "yyyyMMdd");
                String folderOfHour = TimeUtils.date2String(date, "HH");
                String picDir = FileUtils.getPicPath(Utils.getApp().getApplicationContext())
                        + folderOfDate + File.separator + folderOfHour;
                // The split covers the whole path, so parts 2 and 3 are the event type and the
                // rest of the name only when no directory name contains "_". Fewer than four parts
                // throws.
                String [] split = inputVideoPath.split("_");
                // third "_" part of the video name, e.g. "01"
                String eventType = split[2];
                // Only the extension changes: "2.mp4" becomes "2.jpg", keeping the camera source
                // digit.
                String extName = split[3].replace("mp4", "jpg");
                if (isNeedCreateDir) {
                    // folder is not existent, is need to create it
                    File fi = new File(picDir);
                    if (!fi.exists()) {
                        fi.mkdirs();
                    }
                }
                // "<picDir>/yyyyMMdd_HHmmss_<eventType>_<last part with jpg>"
                StringBuffer sb = new StringBuffer();
                sb.append(picDir).append(File.separator).append(newFileName)
                        .append("_").append(eventType).append("_").append(extName);
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Get the video's duration
     * @param path video file local path
     * @return video' duration /ms
     */
    public static int getVideoDuration(String path) {
        return MediaUtils.getDurationByPath(path);
    }

    /**
     * Get the device's earliest recording time
     *
     * <p>Recorded video files are assumed to be in the video folder, laid out as:
     * "video"-->"yyyyMMdd"-->"HH"-->"video files"
     * */
    public synchronized static String getEarliestRecordTime() {
        // The method is synchronized, so callers get one scan at a time. It goes three levels down
        // (date folder, hour folder, file) and returns an empty string when any level has nothing
        // usable.
        long startTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "getEarliestRecordTime -- Start");
        // find the earliest date folder
        File earliestVideoDateFolder = getEarliestFile(
                new File(FileUtils.getVideoPath(Utils.getApp())),
                false
        );
        if (earliestVideoDateFolder != null && earliestVideoDateFolder.exists()) {
            Log.d(TAG, "getEarliestRecordTime -- First Floor earliestVideoDateFolder = " + earliestVideoDateFolder.getName());
            // find the earliest hour folder
            File earliestVideoHourFolder = getEarliestFile(
                    earliestVideoDateFolder,
                    false
            );
            if (earliestVideoHourFolder != null && earliestVideoHourFolder.exists()) {
            Log.d(TAG, "getEarliestRecordTime -- Second Floor earliestVideoHourFolder = " + earliestVideoHourFolder.getName());
                // find the earliest video file
                File earliestVideoFile = getEarliestFile(
                        earliestVideoHourFolder,
                        true
                );
                if (earliestVideoFile != null && earliestVideoFile.exists()) {
            Log.d(TAG, "getEarliestRecordTime -- Third Floor earliestVideoFile = " + earliestVideoFile.getName());
                    Date d = MediaFileNameUtils.getDateByFileName(earliestVideoFile);
                    if (d != null) {
                        String earliestRecordTime = DateTimeUtil.getYyyyMMddHHmmss(d.getTime());
                        Log.d(TAG, "getEarliestRecordTime -- End, cost time = " + (SystemClock.elapsedRealtime() - startTime)
                                + ", earliestRecordTime = " + earliestRecordTime);
                        return earliestRecordTime;
                    }
                }
            }
        }
        Log.d(TAG, "getEarliestRecordTime -- End, can not found earliest file, cost time = " + (SystemClock.elapsedRealtime() - startTime));
        return "";
    }

    /**
     * find the earliest file(or folder)
     */
    private static File getEarliestFile(File dir, boolean isRealVideoFile) {
        // Picks the entry with the smallest time among sub-folders (isRealVideoFile false) or
        // files (true). Returns null when dir is missing, is not a directory, cannot be listed or
        // holds no candidate.
        File earliestFileOrFolder = null;
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                long minCreateTime = Long.MAX_VALUE;
                for (File f: files) {
                    if ((isRealVideoFile && f.isFile())
                            || (!isRealVideoFile && f.isDirectory())) {
                        long fileTime;
                        try {
                            if (!isRealVideoFile) {
                                // skip empty date/hour folders
                                String name = f.getName();
                                // Names longer than two characters are date folders; two-character
                                // names are hour folders. A date folder is skipped when its single
                                // child has no entries, and an hour folder is skipped when it is
                                // empty, so the scan does not settle on a folder with no
                                // recording.
                                if (name.length() > 2) {
                                    File[] listFiles = f.listFiles();
                                    if (listFiles != null && listFiles.length == 1) {
                                        File[] listFiles1 = listFiles[0].listFiles();
                                        if (listFiles1 == null || listFiles1.length == 0) {
                                            continue;
                                        }
                                    }
                                } else if (name.length() == 2) {
                                    File[] listFiles = f.listFiles();
                                    if (listFiles == null || listFiles.length == 0) {
                                        continue;
                                    }
                                }
                                // Folder names compare as numbers. yyyyMMdd and HH grow with time,
                                // so the smallest value is the earliest.
                                fileTime = NumberUtils.parseLong(f.getName());
                            } else {
                                Date fileTimeDate = getDateByFileName(f);
                                if (fileTimeDate != null) {
                                    fileTime = fileTimeDate.getTime();
                                } else {
                                    // Long.MAX_VALUE never beats the initial minimum under the
                                    // strict comparison below. Files without a stamp in their
                                    // name, and entries that throw, are therefore never chosen.
                                    fileTime = Long.MAX_VALUE;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            fileTime = Long.MAX_VALUE;
                        }
                        // Strict less-than keeps the first of equal times in listing order.
                        if (fileTime < minCreateTime) {
                            earliestFileOrFolder = f;
                            minCreateTime = fileTime;
                        }
                    }
                }
            }
        }
        return earliestFileOrFolder;
    }
}
