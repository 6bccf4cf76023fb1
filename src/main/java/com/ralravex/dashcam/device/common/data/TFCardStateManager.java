/*
 * Tracks the removable storage card's state as one short value. Values 0–100 are the free-space
 * percentage and mean mounted, while the named codes 200–203 all exceed 100 and count as not
 * mounted. init() takes a first reading from a remote IPC query. After that, media broadcasts
 * handled on a dedicated handler thread update the state, and a periodic task retries mounting
 * while the card is missing or in error. Every change goes through the synchronized
 * setTFCardState, which compares the old and new mount status to decide which listener callback to
 * fire. Mounting also creates the app's folder tree and prunes empty system media folders on the
 * card.
 */
package com.ralravex.dashcam.device.common.data;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.IntDef;

import com.google.gson.reflect.TypeToken;
import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.HttpUtils;
import com.ralravex.dashcam.common.utils.IPCSocketUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.systemapi.Storage;
import com.ralravex.dashcam.deviceserver.model.ReturnData;
import com.ralravex.dashcam.mobile_protocol.SDCardState;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Eager singleton. Listener storage and forEach come from BaseStateManager, and onAddListener
 * replays the current mount status to each new listener.
 */
public class TFCardStateManager extends BaseStateManager<TFCardStateManager.OnTFCardStateListener>{
    private static final String TAG = "TFCardStateManager";
    private static final TFCardStateManager INSTANCE = new TFCardStateManager();

    /**
     * 最小容量（8G）
     */
    private static final long MIN_CAPACITY_SIZE = 8L * 1024L * 1024L * 1024L;

    /**
     * With SOURCE retention this is only a lint hint. setTFCardState also receives computed
     * percentages, so mTFCardState is not limited to these four constants.
     */
    @IntDef({TFCardState.NORMAL, TFCardState.NOT_EXIST, TFCardState.EXIST_BUT_ERROR, TFCardState.FORMATTING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TFCardState {
        /**
         * 正常（即大内存实际存在）
         */
        short NORMAL = 203;
        /**
         * 不存在大内存
         */
        short NOT_EXIST = 200;

        /**
         * 无法识别的错误状态
         */
        short EXIST_BUT_ERROR = 201;

        /**
         * 正在格式化大内存
         */
        short FORMATTING = 202;
    }

    /**
     * 异常日志保留数量
     */
    private static final int RESCUEPART_LOG_MAX = 20;
    /**
     * Subscription of the running mount-retry task, or null when none runs. It is assigned and
     * cleared only inside the synchronized startMountedTask and disposeMount.
     */
    private volatile Disposable mMountDispose;

    /**
     * Starts as NOT_EXIST, so isMounted is false until a first reading arrives. It is volatile so
     * getTFCardStateImmediate sees writes made under the setTFCardState lock from other threads.
     */
    private volatile short mTFCardState = TFCardState.NOT_EXIST;

    /**
     * 标志位，用于标识远程获取外置存储状态错误时，是否需要打印错误日志。
     * 目的是当发生获取外置存储发生异常后，抑制掉第一次获取外置存储导致的日志量
     */
    private volatile boolean mPrintErrorFromRemote = false;

    /**
     * Registered in init with mHandler, so every broadcast is handled on the TF Card thread. That
     * is the same thread that runs createDir's delayed cleanup.
     */
    private final BroadcastReceiver tfMountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The volume path comes from the intent's data URI; without it the event cannot be
            // matched to a card, so it is dropped.
            if (intent.getData() == null || intent.getData().getPath() == null) {
                return;
            }
            final String path = intent.getData().getPath();
            LoggerUtil.i("0607", TAG, "tf_receiver path:" + path + "\r\naction:" + intent.getAction());
            if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                LoggerUtil.i("0607", TAG, "tf_receiver MEDIA_EJECT");
                // The card is marked missing, and the retry task restarts so that a card left
                // unmounted can be mounted again by the periodic check.
                setTFCardState(TFCardState.NOT_EXIST);
                startMountedTask();
            } else if (Intent.ACTION_MEDIA_NOFS.equals(intent.getAction())) {
                LoggerUtil.i("0607", TAG, "tf_receiver MEDIA_NOFS");
                // A card without a usable file system is flagged as an error, but unlike the
                // unmountable case no retry task is started.
                setTFCardState(TFCardState.EXIST_BUT_ERROR);
            } else if (Intent.ACTION_MEDIA_UNMOUNTABLE.equals(intent.getAction())) {
                LoggerUtil.i("0607", TAG, "tf_receiver MEDIA_UNMOUNTABLE");
                setTFCardState(TFCardState.EXIST_BUT_ERROR);
                startMountedTask();
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                // Only a card entry that is mounted and whose path equals the broadcast path is
                // used; other volumes are skipped.
                final List<Storage.SDCardInfo> cardInfoList = Storage.getSDCardInfo();
                LoggerUtil.i("0607", TAG, "tf_receiver ACTION_MEDIA_MOUNTED " + cardInfoList);
                // 只处理第一个已挂载且路径匹配的卡
                for (final Storage.SDCardInfo cardInfo : cardInfoList) {
                    if (!Environment.MEDIA_MOUNTED.equals(cardInfo.getState())) {
                        continue;
                    }
                    if (!path.equals(cardInfo.getPath())) {
                        continue;
                    }
                    // The size comes from the removable card as a whole, not from the matched
                    // entry. The minimum is 8 × 1024³ = 8,589,934,592 bytes, so a 4 GiB card
                    // (4,294,967,296 bytes) becomes EXIST_BUT_ERROR, and its folders are not
                    // created.
                    final long totalSize = Storage.getRemovableSDTotalSize();
                    if (totalSize < MIN_CAPACITY_SIZE) {
                        LoggerUtil.e("0607", TAG, "tf_receiver ACTION_MEDIA_MOUNTED but totalSize = " + totalSize + " < MIN_CAPACITY_SIZE");
                        setTFCardState(TFCardState.EXIST_BUT_ERROR);
                        return;
                    }
                    // Folders are requested before the state turns into a percentage, so they are
                    // created before setTFCardState fires onMounted.
                    createDir(Utils.getApp());
                    setTFCardState(getPercent());
                    break;
                }
            }
        }
    };
    private final Handler mHandler;

    /**
     * Starts a max-priority HandlerThread that is never quit. mHandler serves both the broadcast
     * receiver and createDir's delayed cleanup.
     */
    private TFCardStateManager() {
        HandlerThread tf = new HandlerThread("TF Card");
        tf.setPriority(Thread.MAX_PRIORITY);
        tf.start();
        mHandler = new Handler(tf.getLooper());
    }

    public static TFCardStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the app folders and a fresh .nomedia file in the root path; by Android convention,
     * .nomedia keeps the media scanner from indexing that folder. Two seconds later, on the TF
     * Card thread, it removes empty standard media folders from the card and prunes rescueparty
     * logs.
     */
    @SuppressLint("CheckResult")
    public void createDir(final Context context) {
        FileUtils.createOrExistsDir(FileUtils.getBinPath(context));
        FileUtils.createOrExistsDir(FileUtils.getConfigPath(context));
        FileUtils.createOrExistsDir(FileUtils.getEventPath(context));
        FileUtils.createOrExistsDir(FileUtils.getTrackPath(context));
        FileUtils.createOrExistsDir(FileUtils.getLogPath(context));
        FileUtils.createOrExistsDir(FileUtils.getVideoPath(context));
        FileUtils.createOrExistsDir(FileUtils.getPicPath(context));
        FileUtils.createOrExistsDir(FileUtils.getInternalCrashPath());

        com.ralravex.dashcam.common.utils.FileUtils.createFileByDeleteOldFile(new File(FileUtils.getRootPath(context), ".nomedia"));

        mHandler.postDelayed(() -> {
            // 防止在延时期间拔卡
            final String path = Storage.getMountedRemovableSDPath();
            // An empty path means no card is mounted now, so nothing on the card is touched.
            if (TextUtils.isEmpty(path)) {
                return;
            }
            //系统媒体目录
            deleteUnusedDir(new File(path, Environment.DIRECTORY_ALARMS));
            // The audiobooks and screenshots directory constants exist only from API 29, so those
            // folders are cleaned only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deleteUnusedDir(new File(path, Environment.DIRECTORY_AUDIOBOOKS));
                deleteUnusedDir(new File(path, Environment.DIRECTORY_SCREENSHOTS));
            }
            deleteUnusedDir(new File(path, Environment.DIRECTORY_DOCUMENTS));
            deleteUnusedDir(new File(path, Environment.DIRECTORY_DCIM));
            deleteUnusedDir(new File(path, Environment.DIRECTORY_DOWNLOADS));
            deleteUnusedDir(new File(path, "LOST.DIR"));
            deleteUnusedDir(new File(path, Environment.DIRECTORY_MOVIES));
            deleteUnusedDir(new File(path, Environment.DIRECTORY_MUSIC));

            //通知栏中显示的铃声
            deleteUnusedDir(new File(path, Environment.DIRECTORY_NOTIFICATIONS));
            //系统图片目录
            deleteUnusedDir(new File(path, Environment.DIRECTORY_PICTURES));
            deleteUnusedDir(new File(path, Environment.DIRECTORY_PODCASTS));
            //铃声目录
            deleteUnusedDir(new File(path, Environment.DIRECTORY_RINGTONES));

            // checkRescuePartLog uses java.nio.file, which is available from API 26. The catch
            // keeps a failure there from throwing out of the handler task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    checkRescuePartLog();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    /**
     * 只保留最新的 RESCUEPART_LOG_MAX 个 rescueparty 日志，按创建时间删除较旧的
     */
    private synchronized void checkRescuePartLog() {
        final String rootPath = FileUtils.getRootPath(null);
        final File file = new File(rootPath + "rescueparty");
        // Nothing is done when the folder is missing, cannot be listed, or holds 20 or fewer
        // entries.
        if (!file.exists()) {
            return;
        }
        final File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        if (files.length <= RESCUEPART_LOG_MAX) {
            return;
        }
        // Sorts oldest first by creation time. A pair whose attributes cannot be read compares as
        // equal, so those files keep an unspecified position.
        Arrays.sort(files, (o1, o2) -> {
            try {
                final Path path1 = o1.toPath();
                final Path path2 = o2.toPath();
                final BasicFileAttributes attributes1 = Files.readAttributes(path1, BasicFileAttributes.class);
                final BasicFileAttributes attributes2 = Files.readAttributes(path2, BasicFileAttributes.class);
                return attributes1.creationTime().compareTo(attributes2.creationTime());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 0;
        });
        // With 25 files, 25 − 20 = 5, so files[0] to files[4], the five oldest, are deleted.
        final int needDeleteCount = files.length - RESCUEPART_LOG_MAX;
        for (int i = 0; i < needDeleteCount; i++) {
            files[i].delete();
        }
    }

    /**
     * Deletes the folder only when listFiles returns no entries or null; a folder with any content
     * is left as it is.
     */
    private void deleteUnusedDir(File file) {
        final File[] files = file.listFiles();
        final int len = files == null ? 0 : files.length;
        if (len == 0) {
            // A missing path also gives null from listFiles, so existence is checked before trying
            // to delete.
            if (!file.exists()) {
                return;
            }
            final boolean delete = file.delete();
            if (!delete) {
                LoggerUtil.i("0607", TAG, "delete dir=" + file.delete() + ",path=" + file.getAbsolutePath());
            } else {
                LoggerUtil.i("0607", TAG, "delete dir=" + delete + ", path=" + file.getAbsolutePath());
            }
        }
    }

    /**
     * Each new listener gets the current status at once instead of waiting for the next change:
     * onMounted when the state is a percentage, otherwise onUnmounted.
     */
    @Override
    protected void onAddListener(OnTFCardStateListener listener) {
        if (isMounted()) {
            listener.onMounted();
        } else {
            listener.onUnmounted();
        }
    }

    /**
     * On the IO thread, the first remote reading, the onInit callbacks and the first retry task
     * are started in that order. The receiver is registered right after scheduling them.
     */
    @SuppressLint("CheckResult")
    public void init() {
        RxUtil.runOnIo(rxSubscribe -> {
            initTFCardState();
            forEach(OnTFCardStateListener::onInit);
            startMountedTask();
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        // Media broadcasts carry file-scheme data URIs, and a filter without a data scheme does
        // not match intents that have data. Without this line none of the four actions would
        // arrive.
        intentFilter.addDataScheme("file");
        // The handler argument makes onReceive run on the TF Card thread instead of the main
        // thread.
        Utils.getApp().registerReceiver(tfMountReceiver, intentFilter, null, mHandler);
    }

    /**
     * Asks the remote side for the card state and maps the answer to a code or a percentage. On
     * failure, or on a non-success reply, it falls back to the local Storage state.
     */
    private void initTFCardState() {
        IPCSocketUtils.getSdCardState(new HttpUtils.StringCallback() {
            @Override
            public void onSuccess(String result) {
                LoggerUtil.i("0607", "TFCardState", "get TF card state=" + result);
                // 请尽量保证socks端稳定地返回对应的格式
                final ReturnData<SDCardState> data = GsonUtils.fromJson(result, new TypeToken<ReturnData<SDCardState>>() {}.getType());
                // A reply with its success flag false is sent to onFaileure, so the local fallback
                // covers it too.
                if (data.isSuccess()) {
                    final SDCardState sdCardState = data.getData();
                    // Formatting takes precedence over any reported state string.
                    if (sdCardState.isFormatting) {
                        setTFCardState(TFCardState.FORMATTING);
                    } else {
                        // A missing state string is treated as no card.
                        if (sdCardState.state == null) {
                            setTFCardState(TFCardState.NOT_EXIST);
                            return;
                        }
                        switch (sdCardState.state) {
                            case "ejecting":
                            case "shared":
                            case "unknown":
                            case "removed":
                            case "bad_removal":
                            case "mounted_ro":
                            // These transient, shared or read-only states all count as no usable
                            // card.
                            case "checking": {
                                setTFCardState(TFCardState.NOT_EXIST);
                                break;
                            }
                            case "unmounted":
                            case "nofs":
                            // The card is present but cannot be used.
                            case "unmountable": {
                                setTFCardState(TFCardState.EXIST_BUT_ERROR);
                                break;
                            }
                            case "mounted": {
                                // Unparseable sizes become -1. A used value of -1, or a total
                                // below 8 GiB (which includes -1), gives EXIST_BUT_ERROR.
                                final long used = NumberUtils.parseLong(sdCardState.usedSpace, 10, -1);
                                final long total = NumberUtils.parseLong(sdCardState.totalSpace, 10, -1);
                                LoggerUtil.i("0607", "TFCardState", "initTFCardState used = " + used + ", total = " + total);
                                if (used == -1 || total < MIN_CAPACITY_SIZE) {
                                    setTFCardState(TFCardState.EXIST_BUT_ERROR);
                                } else {
                                    // Free percentage truncated by the cast; for example, total 16
                                    // GiB and used 4 GiB give 12 / 16 × 100 = 75.
                                    setTFCardState((short) ((1.0 * (total - used)) / total * 100));
                                }
                                break;
                            }
                            // An unrecognised state string leaves the current state unchanged.
                            default:
                                break;
                        }
                    }

                } else {
                    onFaileure(-1, new RuntimeException("Get TF card state error." + Utils.getStackTrace()));
                }
            }

            @Override
            public void onFaileure(int code, Exception e) {
                // Mounted locally gives the locally computed free percentage; any other local
                // state gives NOT_EXIST.
                String state = Storage.getRemovableSDState();
                // The flag starts false and is set right after this check, so the first failure is
                // silent and every later one is logged.
                if (mPrintErrorFromRemote) {
                    LoggerUtil.e("0607", "TFCardState", "get TF card state failed, state=" + state +", code=" + code + ", exception=" + LoggerUtil.getStackTraceString(e));
                }
                mPrintErrorFromRemote = true;
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    setTFCardState(getPercent());
                } else {
                    setTFCardState(TFCardState.NOT_EXIST);
                }
            }
        }, true);
    }

    /**
     * Each tick runs every two seconds after a two-second delay. While the state is NOT_EXIST or
     * EXIST_BUT_ERROR and the system reports the card as unmounted or unmountable, the tick asks
     * Storage to mount it and stops on success. In other states the task ends through the two
     * counter checks.
     */
    private synchronized void startMountedTask() {
        // Disposing first keeps at most one task alive, because each call overwrites
        // mMountDispose.
        disposeMount();
        mMountDispose = RxUtil.interval(2, 2, TimeUnit.SECONDS)
                .subscribe(times -> {
                    // getTFCardState refreshes the state before it is tested, either through the
                    // remote query or through a new percentage.
                    short cardState = getTFCardState();
                    LoggerUtil.i("0607", TAG, "TF card state=" + cardState + ", times=" + times);
                    if (cardState == TFCardState.EXIST_BUT_ERROR || cardState == TFCardState.NOT_EXIST) {
                        final String state = Storage.getRemovableSDState();
                        if (Environment.MEDIA_UNMOUNTED.equals(state) || "unmountable".equals(state)) {
                            // A failed mount leaves the task running, so the next tick tries
                            // again.
                            boolean result = Storage.mountRemovableSD(Utils.getApp());
                            LoggerUtil.i("0607", TAG, "Mount result=" + result);
                            if (result) {
                                disposeMount();
                            }
                        }
                    } else if (times > 2) {
                        // 已挂载时，第3次之后退出
                        disposeMount();
                    }
                    // 最多执行8次后退出
                    if (times > 7) {
                        disposeMount();
                    }
                });
    }

    /**
     * A second call finds null and does nothing, so repeated stops are harmless.
     */
    private synchronized void disposeMount() {
        if (mMountDispose != null) {
            mMountDispose.dispose();
            mMountDispose = null;
            LoggerUtil.i("0607", TAG, "Cancel mount task.");
        }
    }

    /**
     * Fires at most one callback, chosen by the mount status before and after. Percentage to code
     * fires onUnmounted (45 → 200). Code to percentage fires onMounted (200 → 60). A code changing
     * to a different code fires onUnmountedStatusChanged (200 → 201). Percentage to percentage (45
     * → 50), or a repeated code, fires nothing.
     */
    private synchronized void setTFCardState(@TFCardState short state) {
        // This must be read before the assignment below, since isMounted reads mTFCardState.
        final boolean unmounted = !isMounted();
        short oldState = mTFCardState;
        mTFCardState = state;
        // 从挂载状态变为非挂载状态
        if (!unmounted && state > 100) {
            LoggerUtil.i("0607", TAG, "setTFCardState: unmounted");
            forEach(OnTFCardStateListener::onUnmounted);

        } else if (unmounted && state <= 100) { // 从非挂载状态变为挂载状态
            LoggerUtil.i("0607", TAG, "setTFCardState: mounted");
            forEach(OnTFCardStateListener::onMounted);

        } else if (unmounted && oldState > 100 && oldState != state) {
            // 非挂载状态内切换状态，如，从不存在大内存变为TF大内存错误
            LoggerUtil.i("0607", TAG, "setTFCardState: unmounted status changed" + ", last=" + oldState + ", curr=" + state);
            forEach(OnTFCardStateListener::onUnmountedStatusChanged);
        }
        LoggerUtil.i("0607", TAG, "setTFCardState finish");
    }

    /**
     * Returns the cached value without querying or recomputing anything, unlike getTFCardState.
     */
    @TFCardState
    public short getTFCardStateImmediate() {
        return mTFCardState;
    }

    /**
     * Refreshes before returning. When not mounted it starts the remote query, whose callback sets
     * the state; when mounted it recomputes the percentage. Either path can fire listener
     * callbacks through setTFCardState.
     */
    @SuppressLint("CheckResult")
    @TFCardState
    public short getTFCardState() {
        if (!isMounted()) {
            initTFCardState();
        } else {
            setTFCardState(getPercent());
        }
        return mTFCardState;
    }

    /**
     * 暴露的使用方法
     * @return state
     */
    public String getMountState() {
        // Returns the raw system state string, not the cached code.
        return Storage.getRemovableSDState();
    }

    /**
     * Whole free percentage, truncated by the cast; for example, 5 GiB free of 12 GiB is 41.67,
     * which becomes 41.
     */
    private short getPercent() {
        long freeSpace = Storage.getRemovableSDAvailableSize();
        long total = Storage.getRemovableSDTotalSize();
        return (short) ((freeSpace * 1.0 / total) * 100);
    }

    public boolean isMounted() {
        // 状态为剩余空间百分比（<=100）时视为挂载成功
        return mTFCardState <= 100;
    }

    /**
     * Only onUnmounted is abstract, so every implementer must handle losing the card. The
     * callbacks run on the thread that changed the state or added the listener.
     */
    public interface OnTFCardStateListener {
        default void onInit() {}

        default void onMounted() {}

        void onUnmounted();

        default void onUnmountedStatusChanged() {}
    }
}
