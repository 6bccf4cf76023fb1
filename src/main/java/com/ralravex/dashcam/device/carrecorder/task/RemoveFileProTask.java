/*
 * Keeps the removable card's recording folders within size quotas and prunes aged files from
 * event, track, log, crash, temp, thumbnail and internal folders. start() schedules a repeating
 * pass on the io scheduler. Each pass measures free space and folder sizes into static counters,
 * runs the three whetherToDelete* loops, and then runs the age-based removeOldFileForLog sweeps.
 * The whetherToDelete* methods are public and static, so other callers can pass a new file's
 * length to be charged first. Every removal goes through recalculateAllocationSpace, which credits
 * the freed bytes back to the counters. All space work is skipped while the mount flag, set by the
 * listener registered in the constructor, is false.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.util.Log;

import com.ralravex.dashcam.common.utils.ArrayUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.event.TFCardFormatEvent;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSSA;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECSSA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSHistoryDataManager;
import com.ralravex.dashcam.device.systemapi.Storage;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoveFileProTask extends BaseTask {

    private static final String TAG = "RemoveFileProTask";

    private static final String LOG_TAG = "0304";

    private static final String INTERNAL_STORAGE_PATH = "/storage/emulated/0";

    /**
     * Held back from both video quotas and used as the minimum free space: the delete loops keep
     * running while tracked free space is below it.
     */
    private static final long RESERVE_SPACE = 1024L * 1024 * 1024;
    /**
     * Carved out of the card before the video split and also used as the fixed ceiling for the
     * picture folder.
     */
    private static final long NORMAL_PICTURE_SPACE = 500L * 1024 * 1024;

    /**
     * Set for the length of one hourly pass so that a tick that fires while the previous pass is
     * still running does nothing.
     */
    private static boolean IS_REMOVING = false;
    /**
     * Starts false, so every check* and whetherToDelete* method returns early until onMounted has
     * fired at least once.
     */
    private static boolean TFCardIsMounted = false;

    /**
     * The defaults do not sum to 1. Once refreshParameter runs, the protected share becomes 1
     * minus the normal share. For example, a configured 70 percent gives 0.7 and about 0.3.
     */
    private static float sNormalVideoSpacePercent = 0.1f; // normal
    private static float sProtectedVideoSpacePercent = 0.3f; // protected
    private static Disposable sRemoveFileTaskDisposable;
    /**
     * deleteType codes that tell recalculateAllocationSpace which usage counter to debit.
     */
    public static final int DELETE_NORMAL_VIDEO = 1;
    public static final int DELETE_PROTECTED_VIDEO = 2;
    public static final int DELETE_NORMAL_PICTURE = 3;
    /**
     * Re-entry guards, one per category. A whetherToDelete* call made while the same category's
     * loop is running returns at once. Each method clears its guard in finally, even when it
     * returns early.
     */
    public static boolean DELETING_NORMAL_VIDEO = false;
    public static boolean DELETING_PROTECTED_VIDEO = false;
    public static boolean DELETING_NORMAL_PICTURE = false;
    /**
     * Tracked estimates rather than live readings. The check* methods and refill branches set them
     * from disk, new-file lengths add to them, and deletions subtract from them, so they drift
     * between resyncs.
     */
    private static long keyRemovableSDAvailableSize;
    private static long keyNormalTotalVideoSpace;
    private static long keyNormalCurrentVideoSpace;
    private static long keyProtectedTotalVideoSpace;
    private static long keyProtectedCurrentVideoSpace;
    private static long keyNormalCurrentPictureSpace;
    // Counts entries actually removed from the card, so a delete loop can tell when a pass removed nothing.
    private static long sRemovedCount;


    public static final int DAY_TRACK_NUM = 15;


    /**
     * Lazily creates the shared instance on first call. Constructing it registers the mount
     * listener.
     */
    public static RemoveFileProTask getInstance() {
        if (sInstance == null) {
            sInstance = new RemoveFileProTask();
        }
        return sInstance;
    }

    private static RemoveFileProTask sInstance = null;


    /**
     * The listener links task life to the card: unmounting stops the hourly pass, and mounting
     * sets the flag and calls reRunTask.
     */
    public RemoveFileProTask() {
        TFCardStateManager.getInstance().addListener(new TFCardStateManager.OnTFCardStateListener() {
            @Override
            public void onUnmounted() {
                TFCardIsMounted = false;
                LoggerUtil.f(LOG_TAG, TAG, "--- RemoveFileProTask  TFCard = onUnmounted");
                stop();
            }

            @Override
            public void onMounted() {
                TFCardIsMounted = true;
                LoggerUtil.f(LOG_TAG, TAG, "--- RemoveFileProTask  TFCard = onMounted");
                reRunTask();
            }
        });
    }

    @Override
    protected void triggerResp(Object... objs) {

    }

    @Override
    protected void execute() {
        start();
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    protected void refreshParameter() {
        // Converts the configured integer percent into a fraction. For example, 25 gives a normal
        // share of 0.25 and a protected share of 0.75 of the usable card space.
        final int percent = ProtocolControl.get(IProtocolConfig.SSA.class).getContinouslyPercent();
        sNormalVideoSpacePercent = percent / 100f; // percent %
        sProtectedVideoSpacePercent = 1 - sNormalVideoSpacePercent;
    }

    @Override
    public void stop() {
        // Disposes only; the reference is kept, so start() can dispose it again harmlessly before
        // replacing it.
        if (sRemoveFileTaskDisposable != null) {
            sRemoveFileTaskDisposable.dispose();
        }
    }

    /**
     * A protocol message for this setting re-runs the task, so the new split takes effect.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(MessageSSA.At msg) { // refresh parameter
        reRunTask();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(AT_RECSSA msg) { // refresh parameter
        reRunTask();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(TFCardFormatEvent event) {
        // Only an unmounted format event stops the pass. A mounted one is ignored here and left to
        // the state listener.
        if (!event.isMounted) {
            stop();
        }
    }


    public void start() {
        // Disposes any earlier schedule first, so repeated start() calls leave one active
        // subscription.
        if (sRemoveFileTaskDisposable != null) {
            sRemoveFileTaskDisposable.dispose();
        }
        sRemoveFileTaskDisposable = RxUtil.interval(0, 1, TimeUnit.HOURS)
                .observeOn(Schedulers.io())
                .subscribe(s -> {
                    try {
                        // The check* calls must come before the whetherToDelete* calls. They load
                        // fresh quotas and usage from disk, and the delete loops compare against
                        // those values. Passing 0 charges no new file.
                        if (!IS_REMOVING) {
                            IS_REMOVING = true;
                            long freeSpace = Storage.getRemovableSDAvailableSize();
                            keyRemovableSDAvailableSize = freeSpace;
                            checkNormalVideoFreeSpace(freeSpace);
                            checkProtectedVideoFreeSpace(freeSpace);
                            checkPictureFreeSpace();

                            whetherToDeleteNormalVideoSpace(0);
                            whetherToDeleteProtectedVideoSpace(0);
                            whetherToDeleteNormalPictureSpace(0);

                            // Age limits are in days unless TimeUnit.HOURS is given. For example,
                            // the event folder keeps 15 days and internal video keeps 5 hours. The
                            // track folder uses the configured overwrite cycle in hours.
                            removeOldFileForLog(FileUtils.getEventPath(Utils.getApp()), DAY_TRACK_NUM);
                            removeOldFileForLog(FileUtils.getTrackPath(Utils.getApp()), TimeUnit.HOURS, ProtocolControl.get(IProtocolConfig.SSA.class).getDataOverwriteCycleHours());
                            removeOldFileForLog(FileUtils.getLogPath(Utils.getApp()), 10);
                            removeOldFileForLog(FileUtils.getCrashPath(Utils.getApp()), 7);
                            removeOldFileForLog(FileUtils.getTmpPath(Utils.getApp()), 1);
                            removeOldFileForLog(FileUtils.getThumbnailPath(Utils.getApp()), 3);
                            removeOldFileForLog(FileUtils.getInternalLogPath(), 10);
                            removeOldFileForLog(FileUtils.getInternalCrashPath(), 7);
                            removeOldFileForLog(FileUtils.getInternalVideoPath(), TimeUnit.HOURS, 5);
                            removeOldFileForLog(FileUtils.getInternalProtectedPath(), 1);
                            removeOldFileForLog(FileUtils.getInternalPicPath(), 1);
                            removeOldFileForLog(FileUtils.getInternalTmpPath(), 1);
                            removeOldFileForLog(FileUtils.getInternalBinPath(), 1);
                            removeOldFileForLog(FileUtils.getLostDirPath(Utils.getApp()), 1);
                            GNSSHistoryDataManager.INSTANCE.cleanInvalidData();
                            // Reset on success here and in the catch block, so one failing pass
                            // does not block later ticks.
                            IS_REMOVING = false;
                        }
                    } catch (Exception e) {
                        LoggerUtil.e(LOG_TAG, TAG, Log.getStackTraceString(e));
                        IS_REMOVING = false;
                    }
                });
    }

    /**
     * Returns true (and logs the caller tag) when the card is not mounted; every space method uses
     * it as an early exit.
     */
    private static boolean checkTFCardNotMounted(String tag) {
        if (!TFCardIsMounted) {
            LoggerUtil.f(LOG_TAG, TAG, tag + ":TFCardNotMounted");
            return true;
        }
        return false;
    }

    public static void checkNormalVideoFreeSpace(long freeSpace) {
        try {
            if (checkTFCardNotMounted("checkNormalVideoFreeSpace()")) return;
            long totalSpace = Storage.getRemovableSDTotalSize();
            // Usable space excludes the reserve and the picture allowance before the share is
            // applied. For example, with a 32768 MiB card, 32768 − 1024 − 500 = 31244 MiB, and at
            // 0.1 the normal video quota is about 3124 MiB.
            long totalNormalVideoSpace = (long) (sNormalVideoSpacePercent * (totalSpace - RESERVE_SPACE - NORMAL_PICTURE_SPACE));
            keyNormalTotalVideoSpace = totalNormalVideoSpace;
            long currentVideoSpace = FileUtils.getLength(FileUtils.getVideoPath(Utils.getApp()));
            keyNormalCurrentVideoSpace = currentVideoSpace;
            LoggerUtil.f(LOG_TAG, TAG, "checkNormalVideo" +
                    " TFCardTotalSize = " + totalSpace +
                    ", totalNormalVideoSpace size = " + totalNormalVideoSpace +
                    " currentVideoSpace = " + currentVideoSpace +
                    ", freeSpace = " + freeSpace);
        } catch (Exception e) {
            LoggerUtil.e(LOG_TAG, TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Pre-charges newVideoFileLength against free space and normal-video usage, then deletes until
     * both limits hold. The counters are refilled from disk when they are implausible: free space
     * at or below zero, quota at or below zero, or usage negative.
     */
    public static void whetherToDeleteNormalVideoSpace(long newVideoFileLength) {
        if (DELETING_NORMAL_VIDEO) return;
        DELETING_NORMAL_VIDEO = true;
        try {
            if (checkTFCardNotMounted("whetherToDeleteNormalVideoSpace()")) return;
            String videoPath = FileUtils.getVideoPath(Utils.getApp());
            // The card-limit logic is skipped when the video folder resolves to internal storage.
            if (videoPath.startsWith(INTERNAL_STORAGE_PATH)) return;
            keyRemovableSDAvailableSize -= newVideoFileLength;
            keyNormalCurrentVideoSpace += newVideoFileLength;
            if (keyRemovableSDAvailableSize <= 0) {
                keyRemovableSDAvailableSize = Storage.getRemovableSDAvailableSize();
            }
            if (keyNormalTotalVideoSpace <= 0) {
                keyNormalTotalVideoSpace = (long) (sNormalVideoSpacePercent * (Storage.getRemovableSDTotalSize() - RESERVE_SPACE - NORMAL_PICTURE_SPACE));
            }
            if (keyNormalCurrentVideoSpace < 0) {
                keyNormalCurrentVideoSpace = FileUtils.getLength(videoPath);
            }
            LoggerUtil.f(LOG_TAG, TAG, "DeleteNormalVideoSpace"
                    + " CurrentVideoSpace:" + keyNormalCurrentVideoSpace
                    + " TotalVideoSpace = " + keyNormalTotalVideoSpace
                    + " RemovableSDAvailableSize:" + keyRemovableSDAvailableSize
                    + " RemovableSDAvailableSize:" + keyRemovableSDAvailableSize
                    + " newVideoFileLength:" + newVideoFileLength
                    + " RESERVE_SPACE:" + RESERVE_SPACE
            );
            // Each pass removes one file and credits its size back through
            // recalculateAllocationSpace, until both counters are back within limits, the video
            // folder is gone, or nothing more could be removed.
            while (keyNormalCurrentVideoSpace >= keyNormalTotalVideoSpace ||
                    keyRemovableSDAvailableSize < RESERVE_SPACE) {
                // The loop stops when the folder is missing or when a pass leaves sRemovedCount
                // unchanged. This prevents spinning when files cannot be deleted.
                File file = FileUtils.getFileByPath(videoPath);
                if (file == null || !file.exists()) break;
                long removedBefore = sRemovedCount;
                removeVideoOld(file, DELETE_NORMAL_VIDEO);
                if (sRemovedCount == removedBefore) break;
            }
            // Compares the tracked free space with the real free space after deleting.
            long freeSpace = Storage.getRemovableSDAvailableSize();
            LoggerUtil.f(LOG_TAG, TAG, "DeleteNormalVideoSpace"
                    + " keyRemovableSDAvailableSize2:" + keyRemovableSDAvailableSize
                    + " freeSpace:" + freeSpace
                    + " diff = " + (keyRemovableSDAvailableSize - freeSpace));
            // Resynchronize the tracked sizes when they drift too far from the real free space
            if (Math.abs(keyRemovableSDAvailableSize - freeSpace) > 123289600L) {
                // Both the free-space and normal-usage counters are replaced with disk readings
                // once the gap passes the fixed threshold; smaller drift is left as is.
                long currentVideoSpace = FileUtils.getLength(videoPath);
                LoggerUtil.f(LOG_TAG, TAG, "DeleteNormalVideoSpace !!!ERROR: keyRemovableSDAvailableSize - freeSpace > 100M, need correction.. and keyNormalCurrentVideoSpace = " + keyNormalCurrentVideoSpace + ", currentVideoSpace = " + currentVideoSpace);
                keyRemovableSDAvailableSize = freeSpace;
                keyNormalCurrentVideoSpace = currentVideoSpace;
            }
        } catch (Exception e) {
            LoggerUtil.e(LOG_TAG, TAG, Log.getStackTraceString(e));
        } finally {
            DELETING_NORMAL_VIDEO = false;
        }
    }

    public static void checkProtectedVideoFreeSpace(long freeSpace) {
        try {
            if (checkTFCardNotMounted("checkProtectedVideoFreeSpace()")) return;
            long totalSpace = Storage.getRemovableSDTotalSize();
            long totalProtectedVideoSpace = (long) (sProtectedVideoSpacePercent * (totalSpace - RESERVE_SPACE - NORMAL_PICTURE_SPACE));
            keyProtectedTotalVideoSpace = totalProtectedVideoSpace;
            long currentProtectedVideoSpace = FileUtils.getLength(FileUtils.getProtectedPath(Utils.getApp()));
            keyProtectedCurrentVideoSpace = currentProtectedVideoSpace;
            LoggerUtil.f(LOG_TAG, TAG, "currentProtectedVideoSpace = " + currentProtectedVideoSpace +
                    ", totalProtectedVideoSpace = " + totalProtectedVideoSpace +
                    ", freeSpace = " + freeSpace);
        } catch (Exception e) {
            LoggerUtil.e(LOG_TAG, TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Same flow as the normal-video version, but it debits the protected counter and quota. It
     * returns without resyncing when the protected folder is missing.
     */
    public static void whetherToDeleteProtectedVideoSpace(long newVideoFileLength) {
        if (DELETING_PROTECTED_VIDEO) return;
        DELETING_PROTECTED_VIDEO = true;
        try {
            if (checkTFCardNotMounted("whetherToDeleteProtectedVideoSpace()")) return;
            String protectedPath = FileUtils.getProtectedPath(Utils.getApp());
            if (protectedPath.startsWith(INTERNAL_STORAGE_PATH)) return;
            keyRemovableSDAvailableSize -= newVideoFileLength;
            keyProtectedCurrentVideoSpace += newVideoFileLength;
            if (keyRemovableSDAvailableSize <= 0) {
                keyRemovableSDAvailableSize = Storage.getRemovableSDAvailableSize();
            }
            if (keyProtectedTotalVideoSpace <= 0) {
                keyProtectedTotalVideoSpace = (long) (sProtectedVideoSpacePercent * (Storage.getRemovableSDTotalSize() - RESERVE_SPACE - NORMAL_PICTURE_SPACE));
            }
            if (keyProtectedCurrentVideoSpace < 0) {
                keyProtectedCurrentVideoSpace = FileUtils.getLength(protectedPath);
            }
            while (keyProtectedCurrentVideoSpace >= keyProtectedTotalVideoSpace ||
                    keyRemovableSDAvailableSize < RESERVE_SPACE) {
                File file = FileUtils.getFileByPath(protectedPath);
                if (file == null || !file.exists()) {
                    LoggerUtil.f(LOG_TAG, TAG, "DeleteProtectedVideoSpace protectedPath = " + file + " is null !!");
                    return;
                }
                long removedBefore = sRemovedCount;
                removeVideoOld(file, DELETE_PROTECTED_VIDEO);
                if (sRemovedCount == removedBefore) break;
            }
        } catch (Exception e) {
            LoggerUtil.e(LOG_TAG, TAG, Log.getStackTraceString(e));
        } finally {
            DELETING_PROTECTED_VIDEO = false;
        }
    }

    public static void checkPictureFreeSpace() {
        try {
            LoggerUtil.f(LOG_TAG, TAG, "---checkPictureFreeSpace---start ");
            if (checkTFCardNotMounted("checkPictureFreeSpace()")) return;
            String picPath = FileUtils.getPicPath(Utils.getApp());
            long pictureSpace = FileUtils.getLength(picPath);
            keyNormalCurrentPictureSpace = pictureSpace;
            LoggerUtil.f(LOG_TAG, TAG, "---checkFreeSpace---pictureSpace size = " + pictureSpace + ", picPath = " + picPath);
        } catch (Exception e) {
            LoggerUtil.e(LOG_TAG, TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The limit is the fixed NORMAL_PICTURE_SPACE rather than a share of the card, and free space
     * is not checked. A negative usage counter is refilled from disk before the loop.
     */
    public static void whetherToDeleteNormalPictureSpace(long newVideoFileLength) {
        if (DELETING_NORMAL_PICTURE) return;
        DELETING_NORMAL_PICTURE = true;
        try {
            if (checkTFCardNotMounted("whetherToDeleteNormalPictureSpace()")) return;
            String picPath = FileUtils.getPicPath(Utils.getApp());
            if (picPath.startsWith(INTERNAL_STORAGE_PATH)) return;
            keyRemovableSDAvailableSize -= newVideoFileLength;
            keyNormalCurrentPictureSpace += newVideoFileLength;
            if (keyNormalCurrentPictureSpace <= -1) {
                keyNormalCurrentPictureSpace = FileUtils.getLength(picPath);
            }
            while (keyNormalCurrentPictureSpace >= NORMAL_PICTURE_SPACE) {
                File file = FileUtils.getFileByPath(picPath);
                if (file == null || !file.exists()) {
                    LoggerUtil.f(LOG_TAG, TAG, "checkPictureFreeSpace picPath = " + picPath + " is null !!");
                    break;
                }
                long removedBefore = sRemovedCount;
                removePictureOld(file, DELETE_NORMAL_PICTURE);
                if (sRemovedCount == removedBefore) break;
            }
        } catch (Exception e) {
            LoggerUtil.e(LOG_TAG, TAG, Log.getStackTraceString(e));
        } finally {
            DELETING_NORMAL_PICTURE = false;
        }
    }

    /**
     * The file name is searched with this compiled pattern. A match is parsed with the media date
     * format, and the file's modified time is used when there is no match or parsing fails.
     */
    private static final Pattern LOG_PATTERN = Pattern.compile("yyyyMMdd_HHmmss");

    /**
     * Descends two levels, taking the first entry by name at each level, then removes the
     * first-named file inside the second level. At whichever level the descent stops, for example
     * an empty folder, that entry itself is removed. This removes an emptied directory so that
     * later passes move on to the next one.
     */
    private static void removeVideoOld(File directory, int deleteType) {
        if (directory == null || !directory.exists()) return;
        File firstLevel = findLastFile(directory, deleteType);
        if (firstLevel != null) {
            File secondLevel = findLastFile(firstLevel, deleteType);
            if (secondLevel != null) {
                File[] files = secondLevel.listFiles();
                if (files != null && files.length > 0) {
                    // Sorting by name decides which file goes first. Names that sort by recording
                    // time make this remove the earliest entry.
                    Arrays.sort(files, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                    if (!recalculateAllocationSpace(files[0], deleteType)) {
                        LoggerUtil.f(LOG_TAG, TAG, "recalculateAllocationSpace = " + (files[0].exists() ? files[0].getAbsolutePath() : ""));
                        ArrayUtils.remove(files, 0);
                    }
                } else {
                    LoggerUtil.f(LOG_TAG, TAG, "removeVideoOld start delete 2");
                    recalculateAllocationSpace(secondLevel, deleteType);
                }
            } else {
                LoggerUtil.f(LOG_TAG, TAG, "removeVideoOld start delete 3");
                recalculateAllocationSpace(firstLevel, deleteType);
            }
        } else {
            LoggerUtil.f(LOG_TAG, TAG, "removeVideoOld start delete 4");
            recalculateAllocationSpace(directory, deleteType);
        }
    }

    /**
     * Synchronized, because the three delete loops can run on different threads and all of them
     * update the shared counters. When the length is positive and the delete succeeds, it credits
     * free space, debits the category counter, counts the removal and returns true. Entries of
     * zero or unknown length are deleted anyway and counted if they are gone, but it still returns
     * false.
     */
    private static synchronized boolean recalculateAllocationSpace(File file, int deleteType) {
        long fileLength = FileUtils.getLength(file);
        if (fileLength > 0) {
            if (FileUtils.delete(file)) {
                keyRemovableSDAvailableSize += fileLength;
                switch (deleteType) {
                    case DELETE_NORMAL_VIDEO:
                        keyNormalCurrentVideoSpace -= fileLength;
                        LoggerUtil.f(
                                LOG_TAG,
                                TAG,
                                "recalculateAllocationSpace - DELETE_NORMAL_VIDEO "
                                        + " keyNormalCurrentVideoSpace = " + keyNormalCurrentVideoSpace
                                        + ", keyRemovableSDAvailableSize = " + keyRemovableSDAvailableSize
                                        + " filePath=" + file.getAbsolutePath()
                        );
                        break;
                    case DELETE_PROTECTED_VIDEO:
                        keyProtectedCurrentVideoSpace -= fileLength;
                        LoggerUtil.f(LOG_TAG, TAG, "recalculateAllocationSpace - DELETE_PROTECTED_VIDEO" +
                                " keyProtectedCurrentVideoSpace = " + keyProtectedCurrentVideoSpace +
                                ", keyRemovableSDAvailableSize = " + keyRemovableSDAvailableSize +
                                " filePath=" + file.getAbsolutePath());
                        break;
                    case DELETE_NORMAL_PICTURE:
                        keyNormalCurrentPictureSpace -= fileLength;
                        LoggerUtil.f(LOG_TAG, TAG, "recalculateAllocationSpace" +
                                " - DELETE_NORMAL_PICTURE " +
                                " pictureSpace size = " + keyNormalCurrentPictureSpace +
                                ", keyRemovableSDAvailableSize = " + keyRemovableSDAvailableSize +
                                " filePath=" + file.getAbsolutePath());
                        break;
                }
                // Incremented only when something was really removed, which is the signal the
                // caller loops test.
                sRemovedCount++;
                return true;
            } else {
                LoggerUtil.f(LOG_TAG, TAG, "recalculateAllocationSpace" +
                        " - DeleteFileFail filePath=" + file.getAbsolutePath());
            }
        } else {
            // Removing a zero-length entry frees no tracked bytes, so the counters are left
            // unchanged.
            FileUtils.delete(file.getAbsolutePath());
            if (!file.exists()) sRemovedCount++;
            LoggerUtil.f(LOG_TAG, TAG, "recalculateAllocationSpace" +
                    " - DeleteFileLength = " + fileLength + " filePath=" + file.getAbsolutePath());
        }
        return false;
    }

    /**
     * Despite the name, returns the first child by name order. A plain file passed in is deleted
     * and yields null, because isDirectory is then false.
     */
    private static File findLastFile(File directory, int deleteType) {
        if (directory.isFile()) {
            LoggerUtil.f(LOG_TAG, TAG, "findLastFile start delete 1");
            recalculateAllocationSpace(directory, deleteType);
        }
        if (directory.isDirectory()) {
            File[] firstLevelFiles = directory.listFiles();
            if (firstLevelFiles != null && firstLevelFiles.length > 0) {
                Arrays.sort(firstLevelFiles, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                return firstLevelFiles[0];
            }
        }
        return null;
    }

    /**
     * Same descent as removeVideoOld, but in the deepest folder it deletes a batch of the
     * first-named files rather than one.
     */
    private static void removePictureOld(File directory, int deleteType) {
        if (directory == null) return;
        File firstLevel = findLastFile(directory, deleteType);
        if (firstLevel != null) {
            File secondLevel = findLastFile(firstLevel, deleteType);
            if (secondLevel != null) {
                File[] files = secondLevel.listFiles();
                if (files != null && files.length > 0) {
                    LoggerUtil.f(LOG_TAG, TAG, "removePictureOld 1");
                    Arrays.sort(files, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                    // At most 50 attempts per call. A failed delete drops that entry from the
                    // array and lowers len, so the same index is retried on the next entry. Each
                    // iteration either raises i or lowers len. For example, with 3 files and the
                    // first failing, len goes from 3 to 2 and files[0] becomes the former second
                    // file.
                    int len = Math.min(files.length, 50);
                    for (int i = 0; i < len; i++) {
                        File file = files[i];
                        if (!recalculateAllocationSpace(file, deleteType)) {
                            files = ArrayUtils.remove(files, i--);
                            len--;
                        }
                        LoggerUtil.f(LOG_TAG, TAG, "removePictureOld"
                                + " delete file " + file.getAbsolutePath());
                    }
                } else {
                    LoggerUtil.f(LOG_TAG, TAG, "removePictureOld 2");
                    recalculateAllocationSpace(secondLevel, deleteType);
                }
            } else {
                LoggerUtil.f(LOG_TAG, TAG, "removePictureOld 3");
                recalculateAllocationSpace(firstLevel, deleteType);
            }
        } else {
            LoggerUtil.f(LOG_TAG, TAG, "removePictureOld 4");
            recalculateAllocationSpace(directory, deleteType);
        }
    }

    /**
     * Day-based form of the sweep; it delegates with TimeUnit.DAYS.
     */
    private static void removeOldFileForLog(String path, final int day) {
        removeOldFileForLog(path, TimeUnit.DAYS, day);
    }

    /**
     * Delete old logs.
     *
     * @param path     The path whose descendant logs are to be deleted.
     * @param timeUnit Unit of the expiry age.
     * @param day      Expiry age, in timeUnit.
     */
    private static void removeOldFileForLog(String path, TimeUnit timeUnit, final int day) {

        // The filter always returns false, so it acts only as a per-entry visitor that does the
        // deletions as a side effect. Directories are swept recursively before their own age is
        // judged.
        FileUtils.listFilesInDirWithFilter(path, file -> {
            // if file is a directory, deleting expired files inside recursive
            if (file.isDirectory()) {
                removeOldFileForLog(file.getAbsolutePath(), timeUnit, day);
            }

            // if PathName contains log, keep files while the parent directory holds no more than day entries
            if (file.getAbsolutePath().contains("log")) {
                // Here day counts entries, not days. For example, with day = 10, a folder holding
                // 10 or fewer entries keeps them all, whatever their age.
                File logDir = file.getParentFile();
                if (null != logDir && logDir.isDirectory()) {
                    String[] list = logDir.list();
                    if (null != list && list.length <= day) {
                        return false;
                    }
                }
            }

            long time = -1;
            // Determine file expiry date by file name. If it can't parse then check modified time instead.
            final Matcher matcher = LOG_PATTERN.matcher(file.getName());
            try {
                if (matcher.find()) {
                    String group = matcher.group();
                    final Date date = MediaFileNameUtils.DATE_FORMAT().parse(group);
                    if (null != date) {
                        time = date.getTime();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (time == -1L) {
                time = file.lastModified();
            }
            // The age is measured from the parsed name time or from the modified time. For
            // example, with HOURS and 5, anything older than 18,000,000 ms is removed along with
            // its contents.
            if (System.currentTimeMillis() - time > timeUnit.toMillis(day)) {
                FileUtils.deleteAllInDir(file);
                FileUtils.delete(file);
                LoggerUtil.f(LOG_TAG, TAG, "removeOldFileForLog - PathName = " + file.getAbsolutePath());
            }
            // A directory that survived the age test but has been emptied by the recursive sweep
            // is removed as well.
            if (file.exists() && file.isDirectory()) {
                final String[] list = file.list();
                if (list == null || list.length == 0) {
                    FileUtils.delete(file);
                }
            }
            return false;
        });

    }

}
