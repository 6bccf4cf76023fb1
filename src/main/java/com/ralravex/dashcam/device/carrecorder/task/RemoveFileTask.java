/*
 * Keeps the removable card and internal storage within limits by periodically deleting old
 * recordings, pictures, logs and temporary files. start schedules a run at once and then every 30
 * minutes on the io scheduler. Each run first trims the continuous and protected video folders
 * against a space budget split by a configured percentage, then prunes many directories by an age
 * taken from file names. Video and picture trimming walk a three-level folder tree and delete the
 * smallest-named entries first, which for yyyyMMdd_HHmmss names are the oldest. Static flags,
 * shared by all callers, stop a routine from re-entering while a run of it is still in progress.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSSA;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECSSA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.systemapi.Storage;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 清理 tf 卡
 *
 */
public class RemoveFileTask extends BaseTask {

    private static final String TAG = "RemoveFileTask";

    /**
     * Lazily created by getInstance; the periodic subscription and the guard flags are static, so
     * they are shared whatever instance calls start or stop.
     */
    private static RemoveFileTask sInstance = null;

    /**
     * Handle of the current 30-minute schedule; start and stop dispose it, so at most one schedule
     * started here is active at a time.
     */
    private static Disposable sRemoveFileTaskDisposable;

    /**
     * Set for the length of one periodic run so that a tick arriving while the previous run is
     * still deleting is skipped rather than overlapping it.
     */
    private static boolean IS_REMOVING = false;

    /**
     * Re-entry guard for checkNormalVideoFreeSpace; it is cleared in a finally block, so an
     * exception cannot leave it stuck at true.
     */
    public static boolean IS_CHECKING_VIDEO = false;

    public static boolean IS_CHECKING_PICTURE = false;

    /**
     * 1 GiB (1,073,741,824 bytes) kept free on the card; it is also subtracted from total size
     * before the video budgets are split.
     */
    private static final long RESERVE_SPACE = 1024 * 1024 * 1024;

    /**
     * 500 MiB (524,288,000 bytes), used both as the picture folder cap and as space carved out of
     * the card before the video split.
     */
    private static final long NORMAL_PICTURE_SPACE = 500 * 1024 * 1024;

    /**
     * Fraction of the usable card given to continuous video; the protected fraction is always kept
     * as its complement by refreshParameter.
     */
    private static float sNormalVideoSpacePercent = 0.7f;

    private static float sProtectedVideoSpacePercent = 0.3f;

    public static final int DAY_TRACK_NUM = 15;

    /**
     * Parses the first yyyyMMdd_HHmmss run found in a file name by LOG_PATTERN into epoch
     * milliseconds for the age checks.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());

    private static Pattern LOG_PATTERN = Pattern.compile("\\d{8}_\\d{6}");

    /**
     * Task entry point from BaseTask; simply (re)starts the periodic schedule.
     */
    @Override
    protected void execute() {
        this.start();
    }

    @Override
    protected void triggerResp(Object... data) {

    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    protected void refreshParameter() {
        // Config gives a whole percentage, e.g. 70 becomes 0.7 for continuous video and 1 - 0.7 =
        // 0.3 for protected video, so the two budgets always add up to the whole usable space.
        sNormalVideoSpacePercent = (float) ProtocolControl.get(IProtocolConfig.SSA.class).getContinouslyPercent() / 100;
        sProtectedVideoSpacePercent = 1 - sNormalVideoSpacePercent;
    }

    /**
     * Only cancels future ticks; a run already in progress is not interrupted, and IS_REMOVING is
     * not reset here.
     */
    @Override
    public void stop() {
        if (null != sRemoveFileTaskDisposable) {
            sRemoveFileTaskDisposable.dispose();
        }
    }

    /**
     * Either configuration message re-runs the task on a background thread, so new settings take
     * effect without waiting up to 30 minutes.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(MessageSSA.At bean) {
        this.reRunTask();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(AT_RECSSA bean) {
        this.reRunTask();
    }

    public static RemoveFileTask getInstance() {
        if (sInstance == null) {
            sInstance = new RemoveFileTask();
        }
        return sInstance;
    }

    /**
     * Disposing the old schedule first means calling start again restarts the timer instead of
     * stacking a second 30-minute schedule.
     */
    public void start() {
        if (null != sRemoveFileTaskDisposable) {
            sRemoveFileTaskDisposable.dispose();
        }

        //立即执行，之后每 30 分钟执行一次
        sRemoveFileTaskDisposable =
                RxUtil.interval(0L, 30L, TimeUnit.MINUTES)
                        .observeOn(Schedulers.io())
                        .subscribe(aLong -> {
                            try {
                                LoggerUtil.f("0304", TAG, "---start RemoveFileTask  runOnThreadName = " + Thread
                                        .currentThread()
                                        .getName());
                                // Order matters: the space-based video trimming runs before the
                                // age-based pruning, and every pruning call below uses days except
                                // the two that pass TimeUnit.HOURS explicitly.
                                if (!IS_REMOVING) {
                                    IS_REMOVING = true;
                                    //删除视频 持续录制和保护录制 事件视频
                                    checkNormalVideoFreeSpace();
                                    checkProtectedVideoFreeSpace();
                                    //删除 事件文件夹 保留 15 天
                                    removeOldFileForLog(FileUtils.getEventPath(Utils.getApp()),
                                            DAY_TRACK_NUM);
                                    //删除轨迹文件，按小时计算
                                    removeOldFileForLog(FileUtils.getTrackPath(Utils.getApp()),
                                            TimeUnit.HOURS,
                                            ProtocolControl.get(IProtocolConfig.SSA.class).getDataOverwriteCycleHours());
                                    //删除 日志文件 10 天前的
                                    removeOldFileForLog(FileUtils.getLogPath(Utils.getApp()),
                                            10);
                                    removeOldFileForLog(FileUtils.getCrashPath(Utils.getApp()),
                                            7);
                                    //删除临时文件，1天
                                    removeOldFileForLog(FileUtils.getTmpPath(Utils.getApp()),
                                            1);
                                    //删除缩略图，至少3天
                                    removeOldFileForLog(FileUtils.getThumbnailPath(Utils.getApp()),
                                            3);

                                    //删除主板内部日志 10 天前的
                                    removeOldFileForLog(FileUtils.getInternalLogPath(),
                                            10);
                                    removeOldFileForLog(FileUtils.getInternalCrashPath(),
                                            7);
                                    //删除内录视频，5小时
                                    removeOldFileForLog(FileUtils.getInternalVideoPath(),
                                            TimeUnit.HOURS,
                                            5);
                                    removeOldFileForLog(FileUtils.getInternalPicPath(),
                                            1);
                                    removeOldFileForLog(FileUtils.getInternalTmpPath(),
                                            1);
                                    removeOldFileForLog(FileUtils.getInternalBinPath(),
                                            1);

                                    //删除找回的丢失文件
                                    removeOldFileForLog(FileUtils.getLostDirPath(Utils.getApp()),
                                            1);
                                    IS_REMOVING = false;
                                }
                            } catch (Exception e) {
                                LoggerUtil.e("0304", TAG, Log.getStackTraceString(e));
                                // Cleared in the catch as well so that one failing run does not
                                // block every later tick.
                                IS_REMOVING = false;
                            }
                        });
    }

    /**
     * Deletes the oldest continuous recordings one file per loop pass until the folder is under
     * its budget and the card has at least RESERVE_SPACE free; nothing is deleted when the card is
     * not mounted.
     */
    public static void checkNormalVideoFreeSpace() {
        if (IS_CHECKING_VIDEO) {
            return;
        }
        IS_CHECKING_VIDEO = true;
        try {

            if (!TFCardStateManager.getInstance().isMounted()) { //tf card is unmounted, don't allow remove
                return;
            }

            long freeSpace = Storage.getRemovableSDAvailableSize();
            // Budget example for a 32 GiB card at 0.7: (32768 - 1024 - 500) MiB * 0.7 = 21,870.8
            // MiB, truncated to whole bytes by the long cast.
            long totalVideoSpace =
                    (long) ((Storage.getRemovableSDTotalSize() - RESERVE_SPACE - NORMAL_PICTURE_SPACE)
                            * sNormalVideoSpacePercent);
            String path = FileUtils.getVideoPath(Utils.getApp());
            long currentVideoSpace = FileUtils.getLength(path);
            LoggerUtil.f("0304",
                    TAG,
                    "---checkNormalVideoFreeSpace---totalVideoSpace size = "
                            + totalVideoSpace
                            + " currentVideoSpace = "
                            + currentVideoSpace
                            + ", freeSpace = "
                            + freeSpace);
            // Either condition triggers deletion: the folder at or over its share, or the card
            // below 1 GiB free even if the folder is within budget; the exists check ends the loop
            // once the video root itself has been deleted.
            while ((currentVideoSpace >= totalVideoSpace || freeSpace < RESERVE_SPACE) && new File(path).exists()) {
                removeVideoOld(FileUtils.getFileByPath(FileUtils.getVideoPath(Utils.getApp())));
                // Both values are measured again because removeVideoOld reports nothing about how
                // much it freed.
                currentVideoSpace = FileUtils.getLength(path);
                freeSpace = Storage.getRemovableSDAvailableSize();
            }
        } catch (Exception e) {
            LoggerUtil.e("0304", TAG, Log.getStackTraceString(e));
        } finally {
            IS_CHECKING_VIDEO = false;
        }
    }

    /**
     * Same trimming as for continuous video but against the protected share and the protected
     * folder, and without a re-entry flag or exception handler, so errors propagate to the caller.
     */
    public static void checkProtectedVideoFreeSpace() {
        if (!TFCardStateManager.getInstance().isMounted()) { //tf card is unmounted, don't allow remove
            return;
        }

        long freeSpace = Storage.getRemovableSDAvailableSize();
        long totalProtectedSpace =
                (long) ((Storage.getRemovableSDTotalSize() - RESERVE_SPACE - NORMAL_PICTURE_SPACE)
                        * sProtectedVideoSpacePercent);
        String path = FileUtils.getProtectedPath(Utils.getApp());
        long currentProtectedVideoSpace = FileUtils.getLength(path);
        LoggerUtil.f("0304",
                TAG,
                "---checkProtectedVideoFreeSpace---currentProtectedVideoSpace = "
                        + currentProtectedVideoSpace
                        + ", totalProtectedVideoSpace = "
                        + totalProtectedSpace
                        + ", freeSpace = "
                        + freeSpace);
        while ((currentProtectedVideoSpace >= totalProtectedSpace || freeSpace < RESERVE_SPACE) && new File(path).exists()) {
            removeVideoOld(FileUtils.getFileByPath(path));
            currentProtectedVideoSpace = FileUtils.getLength(path);
            freeSpace = Storage.getRemovableSDAvailableSize();
        }
    }

    /**
     * Caps the picture folder at 500 MiB by deleting batches of up to 50 oldest pictures; it is
     * not called from the periodic run in start.
     */
    public static void checkPictureFreeSpace() {
        if (IS_CHECKING_PICTURE) {
            return;
        }
        IS_CHECKING_PICTURE = true;
        try {
            LoggerUtil.f("0304", TAG, "---checkPictureFreeSpace---start ");
            if (!TFCardStateManager.getInstance().isMounted()) { //tf card is unmounted, don't allow remove
                return;
            }

            String path = FileUtils.getPicPath(Utils.getApp());
            long pictureSpace = FileUtils.getLength(path);
            LoggerUtil.f("0304",
                    TAG,
                    "---checkPictureFreeSpace---pictureSpace size = "
                            + pictureSpace
                            + ", picPath = "
                            + path);
            // Unlike the video loops, the size is not re-measured: each pass subtracts the byte
            // count removePictureOld reports, so the loop ends once the estimated total drops
            // below the cap.
            while (pictureSpace >= NORMAL_PICTURE_SPACE) {
                File file = FileUtils.getFileByPath(path);
                // Stops when the picture root cannot be resolved, since every later pass would get
                // the same null file.
                if (file == null) {
                    LoggerUtil.f("0304",
                            TAG,
                            "---checkPictureFreeSpace--- picPath = " + path + " is null !!");
                    break;
                }
                long removeLength = removePictureOld(file);
                pictureSpace -= removeLength;
                LoggerUtil.f("0304",
                        TAG,
                        "---checkPictureFreeSpace---after remove, pictureSpace size = "
                                + pictureSpace);
            }
        } catch (Exception e) {
            LoggerUtil.e("0304", TAG, Log.getStackTraceString(e));
        } finally {
            IS_CHECKING_PICTURE = false;
        }
    }

    /**
     * 删除视频最老文件夹的第一个文件
     */
    private static void removeVideoOld(File file
    ) {
        // Descends root -> type folder -> timestamp folder and deletes the smallest-named file in
        // the deepest level; if a level has no children, that level itself is deleted instead, so
        // empty folders are cleared one per call.
        if (file == null) {
            return;
        }
        boolean deleteResult;
        //(/gem/video/type)
        File connectedFile = findLastFile(file);
        if (connectedFile != null) {
            //(/gem/video/type/20180319_000000)
            File loopFile = findLastFile(connectedFile);
            if (loopFile != null) {
                //(/gem/video/type/20180319_000000/20180319_000000)
                File[] oldFiles = loopFile.listFiles();
                if (oldFiles != null && oldFiles.length > 0) {
                    // Names in yyyyMMdd_HHmmss form sort lexicographically in time order, so index
                    // 0 is the earliest recording.
                    Arrays.sort(oldFiles, (file1, file2) -> file1.getName()
                            .compareTo(file2.getName()));
                    deleteResult = FileUtils.delete(oldFiles[0]);
                    LoggerUtil.f("0304",
                            TAG,
                            "removeVideoOld delete file "
                                    + oldFiles[0].getAbsolutePath()
                                    + ", deleteResult = "
                                    + deleteResult);
                } else {
                    FileUtils.delete(loopFile);
                }
            } else {
                FileUtils.delete(connectedFile);
            }
        } else {
            FileUtils.delete(file);
        }
    }

    /**
     * 按照字典顺序排序，找到最后一个文件夹，注意 getName 为 20191212_070111 字母序大小 为时间更早
     *
     * @param file （/gem/video/type）
     * @return （...video/type/20180319_000000）（...video/type/20180319_000000/20180319_000000）
     */
    private static File findLastFile(File file) {
        // A plain file found where a folder is expected is deleted here; it is then no longer a
        // directory, so the method returns null and the caller deletes it again.
        if (file.isFile()) {
            FileUtils.delete(file);
        }
        File result = null;
        if (file.isDirectory()) {
            File[] oldFiles = file.listFiles();
            if (oldFiles != null && oldFiles.length > 0) {
                // Picks the entry with the smallest name, which for timestamp names is the oldest,
                // not the last in time.
                Arrays.sort(oldFiles, (file1, file2) -> file1.getName()
                        .compareTo(file2.getName()));
                result = oldFiles[0];
            }
        }
        return result;
    }

    /**
     * 删除临时图片 删除最老图片夹里的 50 张，返回删除的文件大小
     */
    private static long removePictureOld(File file
    ) {
        // Same three-level descent as removeVideoOld, but it removes up to 50 files and returns
        // the summed File.length() of what it removed so checkPictureFreeSpace can lower its
        // running total.
        if (file == null) {
            return 0;
        }
        int deleteFileMaxSize = 0;
        File connectedFile = findLastFile(file);
        if (connectedFile != null) {
            File loopFile = findLastFile(connectedFile);

            if (loopFile != null) {
                File[] oldFiles = loopFile.listFiles();

                if (oldFiles != null && oldFiles.length > 0) {
                    Arrays.sort(oldFiles, (file1, file2) -> file1.getName()
                            .compareTo(file2.getName()));
                    int deleteItemCount = Math.min(oldFiles.length, 50);  //每次移除50张的临时图片
                    for (int i = 0; i < deleteItemCount; i++) {
                        // The length is read before deleting, since a deleted file reports 0; it
                        // is counted even if the delete fails.
                        deleteFileMaxSize += oldFiles[i].length();
                        boolean deleteResult = FileUtils.delete(oldFiles[i]);
                        LoggerUtil.f("0304",
                                TAG,
                                "removePictureOld  delete file "
                                        + oldFiles[i].getAbsolutePath()
                                        + ", deleteResult = "
                                        + deleteResult);
                    }
                } else {
                    // For an empty folder, only the File.length() of the directory entry itself is
                    // counted.
                    deleteFileMaxSize += loopFile.length();
                    FileUtils.delete(loopFile);
                }
            } else {
                deleteFileMaxSize += connectedFile.length();
                FileUtils.delete(connectedFile);
            }
        } else {
            deleteFileMaxSize += file.length();
            FileUtils.delete(file);
        }
        return deleteFileMaxSize;
    }


    /**
     * Convenience form that measures retention in days.
     */
    private static void removeOldFileForLog(String path, int day) {
        removeOldFileForLog(path, TimeUnit.DAYS, day);
    }

    private static void removeOldFileForLog(String path, TimeUnit timeUnit, int time) {

        // The filter always returns false, so it is used only as a visitor that deletes as it
        // goes; nothing is collected.
        FileUtils.listFilesInDirWithFilter(path, file -> {

            // Recursing first cleans children before the folder's own age is checked, so a fresh
            // folder can still lose old contents.
            if (file.isDirectory()) {
                removeOldFileForLog(file.getAbsolutePath(), timeUnit, time);
            }

            long timeMillis = -1;
            Matcher matcher = LOG_PATTERN.matcher(file.getName());
            try {
                // find() takes the first 8-digits_6-digits run anywhere in the name, so prefixes
                // and extensions are allowed around the timestamp.
                if (matcher.find()) {
                    String dateTime = matcher.group();
                    Date group = DATE_FORMAT.parse(dateTime);
                    if (group != null) {
                        timeMillis = group.getTime();
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Names without a parseable timestamp fall back to the file's last-modified time.
            if (timeMillis == -1) {
                timeMillis = file.lastModified();
            }

            // Age example: with 5 hours the limit is 18,000,000 ms, so a file stamped 6 hours ago
            // is removed and one stamped 4 hours ago is kept.
            if (System.currentTimeMillis() - timeMillis > timeUnit.toMillis(time)) {
                // Contents are emptied first so that the delete of a directory entry itself can
                // succeed.
                FileUtils.deleteAllInDir(file);
                FileUtils.delete(file);
                LoggerUtil.f("0304", TAG, "removeOldFileForLog - PathName = " + file.getAbsolutePath());
            }
            //日志文件夹删除了子文件夹之后 也要删除掉自己
            if (file.exists() && file.isDirectory()) {
                String[] list = file.list();
                int length = list.length;
                if (length == 0) {
                    FileUtils.delete(file);
                }
            }
            return false;
        });
    }
}
