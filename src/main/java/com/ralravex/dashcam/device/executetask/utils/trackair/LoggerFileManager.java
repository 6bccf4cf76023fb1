/*
 * Collects log files for the current process, plus crash files and other processes' logs, zips
 * them into one archive and queues that archive for upload. uploadLoggerFileByDate drives the
 * whole run synchronously. It picks dated ".log" files with searchLoggerFiles and appends the
 * getOtherLogFile entries. It then names and writes the archive with zipLoggerFiles. Last,
 * uploadLoggerFile stores an upload record whose remote directory comes from getRemoteLogPath, and
 * starts UploadFileTask. The static sIsHanding flag is the only shared state; it turns away a
 * second run while one is in progress.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ProcessUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.common.utils.ZipUtils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.SyncMessageAnnotation;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.systemapi.Storage;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LoggerFileManager {
    private static final String TAG = "LoggerFileManager";

    /**
     * The values are compared by string equality in searchLoggerFiles. DEL_TASK matches none of
     * its branches, so with it only the getOtherLogFile entries get zipped.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DateRange {
        String TODAY = "0";
        String TODAY_YESTERDAY = "1";
        String ALL = "2";
        String DEL_TASK = "3";
    }

    /**
     * Set for the whole gather, zip and upload run. A call that arrives while it is set logs and
     * returns without doing any work.
     */
    private static boolean sIsHanding;

    public static boolean isHanding() {
        return sIsHanding;
    }

    public static void uploadLoggerFileByDate(@DateRange String pathDate) {
        if (sIsHanding) {
            LoggerUtil.f("010D", TAG, "uploadLoggerFileByDate is handing, no need execute again!!");
            return;
        }
        sIsHanding = true;
        // Dots and colons become underscores, so a process named "a.b:c" reads its logs from the
        // directory "a_b_c" under the internal log path.
        String processName = ProcessUtils.getCurrentProcessName().replace(".", "_").replace(":", "_");
        String dir = FileUtils.getInternalLogPath() + processName;
        List<File> loggerFileList = searchLoggerFiles(dir, pathDate);

        // getOtherLogFile always returns a list, which may be empty. When the dated search yields
        // null, the combined list is just these other files.
        List<File> otherLogFileList = getOtherLogFile(dir);
        if (otherLogFileList != null) {
            if (loggerFileList == null)
                loggerFileList = otherLogFileList;
            else
                loggerFileList.addAll(otherLogFileList);
        }

        if (loggerFileList != null && loggerFileList.size() >= 1) {
            LoggerUtil.d("010D", TAG, "search LoggerFiles is " + loggerFileList.get(0) + " !");
            // zipLoggerFiles returns null when the zip step fails, and uploadLoggerFile then
            // returns without queuing anything.
            String zipPath = zipLoggerFiles(loggerFileList);
            LoggerUtil.d("010D", TAG, " zip file path = " + zipPath);
            uploadLoggerFile(zipPath);
            sIsHanding = false;
        } else {
            LoggerUtil.f("010D", TAG, "search LoggerFiles is empty !");
            sIsHanding = false;
        }
    }

    public static void abortUploadLogger(int taskID) {
        UploadFileTask.getInstance(Utils.getApp()).abortUpload(taskID, true);
    }

    private static List<File> getOtherLogFile(String exculdeFilePath) {
        List<File> sdCrashFiles = FileUtils.listFilesInDir(Storage.getRemovableSDPath() + "/ralravex/crash/");
        List<File> internalCrashFiles = FileUtils.listFilesInDir(FileUtils.getInternalCrashPath());
        List<File> internalLogFiles = FileUtils.listFilesInDirWithFilter(FileUtils.getInternalLogPath(), new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                Log.d(TAG, "other LogFile filter = " + pathname.getAbsolutePath());
                // The absolute path is compared with the current process directory string, so that
                // directory is not added again beside its already filtered dated files.
                return !pathname.getAbsolutePath().equals(exculdeFilePath);
            }
        });
        List<File> fileList = new ArrayList<>();
        if (sdCrashFiles != null && sdCrashFiles.size() > 0) {
            fileList.addAll(sdCrashFiles);
        }
        if (internalCrashFiles != null && internalCrashFiles.size() > 0) {
            // Here the crash directory itself is added as one entry when it holds any file,
            // whereas removable SD crash files are added one by one.
            fileList.add(new File(FileUtils.getInternalCrashPath()));
        }
        if (internalLogFiles != null && internalLogFiles.size() > 0) {
            for (File ff : internalLogFiles)
                fileList.add(ff);
        }
        return fileList;
    }

    private static List<File> searchLoggerFiles(String loggerDir, final String pathDate) {
        // Only names ending in ".log" pass, and the text before the first dot is taken as the
        // date. Archives named "*.log.zip" do not end in ".log", so earlier archives in the same
        // directory are never zipped again.
        return FileUtils.listFilesInDirWithFilter(loggerDir, (File pathname) -> {
            if (pathname.getName().endsWith(".log")) {
                String fileDate = pathname.getName().split("\\.")[0];
                Log.d(TAG, "searchLoggerFiles , type = " + pathDate + ", pathname = " + fileDate);
                if (DateRange.TODAY.equals(pathDate)) {
                    return DateTimeUtil.getYYYYMMdd().equals(fileDate);
                } else if (DateRange.TODAY_YESTERDAY.equals(pathDate)) {
                    //当前和前一天
                    try {
                        long dateTime = DateTimeUtil.parseYYYYMMdd(fileDate).getTime();
                        Calendar calendar = Calendar.getInstance();
                        long now = calendar.getTimeInMillis();
                        // The window is the last two days up to the current instant. For example,
                        // at 14:00 on day D the lower bound is 14:00 on day D-2. The files for D-1
                        // (midnight) and D (midnight, before now) pass, while the file for D-2
                        // (midnight, before the bound) fails. A name that does not parse is
                        // rejected.
                        calendar.add(Calendar.DAY_OF_MONTH, -2);
                        return dateTime > calendar.getTimeInMillis() && dateTime < now;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                } else if (DateRange.ALL.equals(pathDate)) {
                    //all file
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        });
    }

    private static String zipLoggerFiles(List<File> loggerFileList) {
        if (loggerFileList == null || loggerFileList.size() == 0)
            return null;
        String imei = DeviceInformation.getInstance(Utils.getApp()).getImei();
        // The archive goes into the parent directory of the first list entry. It is named from the
        // device IMEI and today's date.
        String zipFilePath = loggerFileList.get(0).getParent() + File.separator + imei + "-" + DateTimeUtil.getYYYYMMdd() + ".log.zip";
        int nameSuffix = 0;
        File zipFile = new File(zipFilePath);

        // Each retry strips everything up to the first underscore and prefixes a new counter. For
        // example, if "X.log.zip" exists it tries "1_X.log.zip", then "2_X.log.zip", and so on. If
        // the base name itself holds an underscore, its leading part is lost on the first retry.
        while (zipFile.exists()) {//当日志压缩包已经存在时，需要重命名文件名重新压缩
            LoggerUtil.f("010D", TAG, "zip file is exists name = " + zipFilePath);
            nameSuffix++;
            String name = zipFile.getName();
            int lineIndex = name.indexOf("_");
            if (lineIndex > 0) {
                name = name.substring(lineIndex + 1);
            }
            zipFilePath = zipFile.getParent() + File.separator + nameSuffix + "_" + name;
            zipFile = new File(zipFilePath);
        }
        try {
            if (ZipUtils.zipFiles(loggerFileList, zipFile))
                return zipFilePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void uploadLoggerFile(String zipPath) {
        if (TextUtils.isEmpty(zipPath))
            return;
        UploadBean bean = new UploadBean();
        // The record is stored as LOCAL in the upload table before runTask is called, so
        // UploadFileTask can find it among the pending uploads.
        bean.setUploadState(SyncMessageAnnotation.LOCAL);
        bean.setActionTime(System.currentTimeMillis());
        bean.setFilePath(zipPath);
        bean.setVideo(false);
        // Every log archive upload uses the same fixed task id, 99.
        bean.setTaskID(99);
        bean.setRemotePath(getRemoteLogPath(zipPath));
        DatabaseUtil.UPLOAD_DAO.insertUpload(bean);
        LoggerUtil.f("010D", TAG, "add uploadLog path = " + zipPath);
        UploadFileTask.getInstance(Utils.getApp()).runTask();
    }

    private static String getRemoteLogPath(String zipPath) {
        //上传日志压缩包，固定上传目录
        String filesPath = ProtocolControl.get(IProtocolConfig.FSO.class).getFilesPath();
        if (TextUtils.isEmpty(filesPath)) {
            filesPath = "default";
        }
        String dirName = "";
        // For example, when the configured files path is empty and the path format is 0 with the
        // device name "cam1", the result is "default/cam1/<imei>/logs". With any other format it
        // is "default/<imei>/logs".
        if (ProtocolControl.get(IProtocolConfig.FSO.class).getPathFormat() == 0) {
            dirName = ProtocolControl.get(IProtocolConfig.CFG.class).getDeviceName() + File.separator;
        }
        if (!TextUtils.isEmpty(dirName))
            filesPath += File.separator + dirName;
        else
            filesPath += File.separator;
        filesPath += DeviceInformation.getInstance(Utils.getApp()).getImei() + File.separator + "logs";
        LoggerUtil.d("010D", TAG, "---getRemoteLogPath---" + filesPath);
        return filesPath;
    }
}
