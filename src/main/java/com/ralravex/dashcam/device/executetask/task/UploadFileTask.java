/*
 * Uploads queued media and log files from the local upload table through the transfer supplied by
 * TransferManager, one file at a time on a single background worker. Runs are started by
 * connectivity broadcasts, a five-minute interval while ignition is on, screen-on with ignition
 * off, FTP/AWS/FSO events and roaming status changes; runTask is ignored while IS_RUNNING is set.
 * stop() advances mRunGeneration and shuts the executor down, and a worker whose captured
 * generation no longer matches skips or leaves its loop. Transfer callbacks go to
 * mTransferBaseUploadStatusListener, which persists the record state before fanning out to
 * registered listeners, one of which reports results over FSO.
 */
package com.ralravex.dashcam.device.executetask.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.SyncMessageAnnotation;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFSO;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRMD;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackair.task.WaitOtherCompleteTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_AWSS3;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_FTP;
import com.ralravex.dashcam.device.executetask.transfer.ITransfer;
import com.ralravex.dashcam.device.executetask.transfer.TransferManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.FakeRoamingStatusManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadFileTask extends BaseTask {

    /**
     * Limit for mCurrentRetryCounts, a count of failure callbacks shared by all files in a run
     * rather than kept per file.
     */
    private static final int FAIL_RETRY_COUNTS = 10;

    /**
     * 最长禁止待机事件  (30分钟)
     */
    private static final long MAX_BLOCK_TIME_OUT = 30 * 60 * 1000;

    /**
     * A single thread keeps executeUpload from running twice on one executor; stop() shuts it down
     * and execute() replaces a shut-down executor with a fresh one.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    private static UploadFileTask sInstance;

    private final Context mContext;

    /**
     * Replaced at the start of each executeUpload; stop() and abortUpload close its connection
     * from other threads while the worker may be mid-upload.
     */
    private ITransfer mTransfer;

    /**
     * Reset to zero by stop() and when executeUpload finds it above FAIL_RETRY_COUNTS.
     */
    private int mCurrentRetryCounts = 0;

    private static final String TAG = "UploadFileTask";

    public interface UploadStatusListener {

        default void onUploadPrepare(UploadBean data) {
        }

        void onUploadStart(UploadBean data);

        void onUploadFinish(UploadBean data);

        default void onUploadAborted(UploadBean data) {
        }

        void onUploadFails(UploadBean data, boolean isFinalFails);

    }

    /**
     * Static flag set in execute() before the worker is queued and cleared by stop() or by a
     * worker whose generation still matches; runTask and reRunTask do nothing while it is true.
     */
    private static boolean IS_RUNNING;

    /**
     * Token from blockSleep, held while a worker uploads and handed back to notBlockSleep when it
     * finishes.
     */
    private String mUploadLockUUID = null;

    /**
     * Interval subscription created on ignition on and disposed on ignition off; the null check
     * keeps a second ignition-on from stacking another interval.
     */
    private Disposable mRetryUploadDisposable = null;

    /**
     * Advanced by stop(); a worker whose run generation no longer matches leaves its loop.
     */
    private volatile int mRunGeneration = 0;

    /**
     * Generation of the worker currently inside executeUpload.
     */
    private volatile int mWorkerGeneration = 0;

    /**
     * On each connectivity broadcast, runTask is called only when the active network is available
     * and connected.
     */
    private BroadcastReceiver mNetWorkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    if (info.isConnected()) {
                        runTask();
                    }
                }
            }
        }
    };

    /**
     * Fan-out targets for upload events; the constructor adds mNormalUploadStatusListener, and
     * duplicates are not filtered.
     */
    public List<UploadStatusListener> mUploadStatusListenerList = new ArrayList<>();

    /**
     * Set on the transfer before each upload; it writes the state change to the upload table
     * first, then notifies every registered listener.
     */
    private UploadStatusListener mTransferBaseUploadStatusListener = new UploadStatusListener() {

        @Override
        public void onUploadStart(UploadBean data) {
            if (data != null) {
                LoggerUtil.f("0305", TAG, " started file name = " + data.getFilePath() + ", Transfer = " + mTransfer);
                // UPLOAD marks the record as in progress; getUploadBeans loads UPLOAD records
                // before LOCAL ones, so an interrupted file is tried again first.
                data.setUploadState(SyncMessageAnnotation.UPLOAD);
                DatabaseUtil.UPLOAD_DAO.updateUpload(data);
                if (mUploadStatusListenerList != null && mUploadStatusListenerList.size() > 0) {
                    for (UploadStatusListener listener : mUploadStatusListenerList) {
                        listener.onUploadStart(data);
                    }
                }
            }
        }

        @Override
        public void onUploadFinish(UploadBean data) {
            if (data != null) {
                LoggerUtil.f("0305", TAG, " completed file name = " + data.getFilePath());
                // Uploaded log archives are removed from disk, and the record is deleted from the
                // table instead of being kept as COMPLETED.
                if (data.getFilePath().endsWith(".log.zip")) {
                    FileUtils.delete(data.getFilePath());
                }
                data.setUploadState(SyncMessageAnnotation.COMPLETED);
                DatabaseUtil.UPLOAD_DAO.deleteUpload(data);
                if (mUploadStatusListenerList != null && mUploadStatusListenerList.size() > 0) {
                    for (UploadStatusListener listener : mUploadStatusListenerList) {
                        listener.onUploadFinish(data);
                    }
                }

                if (data.getFilePath().endsWith(".log.zip")) {
                    FileUtils.delete(data.getFilePath());
                }
            }
        }

        @Override
        public void onUploadAborted(UploadBean data) {
            if (data != null) {
                LoggerUtil.f("0305", TAG, " aborted file name = " + data.getFilePath());
                // Back to LOCAL so the record is queued again on a later run.
                data.setUploadState(SyncMessageAnnotation.LOCAL);
                DatabaseUtil.UPLOAD_DAO.updateUpload(data);
                if (mUploadStatusListenerList != null && mUploadStatusListenerList.size() > 0) {
                    for (UploadStatusListener listener : mUploadStatusListenerList) {
                        listener.onUploadAborted(data);
                    }
                }
            }
        }

        @Override
        public void onUploadFails(UploadBean data, boolean isFinalFails) {
            if (data != null) {
                // Final failures only notify listeners; the record itself is not touched here.
                if (isFinalFails) {
                    //上传失败不会重试
                    for (UploadStatusListener listener : mUploadStatusListenerList) {
                        listener.onUploadFails(data, true);
                    }
                } else {
                    LoggerUtil.f("0305", TAG, " failed file name = " + data.getFilePath() + ", mCurrentRetryCounts = " + mCurrentRetryCounts);
                    // Below the limit only the in-memory state changes. Example: after 10 earlier
                    // failures the count is 10, so this call raises retry from 0 to 1, saves it
                    // and notifies listeners; the count becomes 11, and executeUpload then sees 11
                    // > 10 and ends the run.
                    data.setUploadState(SyncMessageAnnotation.LOCAL);
                    if (mCurrentRetryCounts >= FAIL_RETRY_COUNTS) {
                        if (data.getRetry() < 1) {
                            data.setRetry(data.getRetry() + 1);
                            DatabaseUtil.UPLOAD_DAO.updateUpload(data);
                            for (UploadStatusListener listener : mUploadStatusListenerList) {
                                listener.onUploadFails(data, false);
                            }
                        }
                    }
                }
            }
            // Runs on every call, including final failures and a null record.
            mCurrentRetryCounts++;
        }

    };

    /**
     * Maps outcomes to FSO report states: "1" finished, "2" final failure, "3" non-final failure;
     * start is ignored.
     */
    private UploadStatusListener mNormalUploadStatusListener = new UploadStatusListener() {

        @Override
        public void onUploadStart(UploadBean data) {

        }

        @Override
        public void onUploadFinish(UploadBean data) {
            sendUploadResp("1", data);
        }

        @Override
        public void onUploadFails(UploadBean data, boolean isFinalFails) {
            sendUploadResp(isFinalFails ? "2" : "3", data);
        }

    };

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    /**
     * Synchronized lazy creation; the context from the first call is the one kept and used for the
     * receiver and services.
     */
    public static synchronized UploadFileTask getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UploadFileTask(context);
        }
        return sInstance;
    }

    private UploadFileTask(Context context) {
        super();
        mContext = context;

        IntentFilter filter = new IntentFilter();
        // 添加网络变化CONNECTIVITY_CHANGE
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(mNetWorkStateReceiver, filter);

        addUploadStatusListener(mNormalUploadStatusListener);

        // An RTO reset wipes every queued upload record.
        MessageRTO.At.addResetListener((cause) -> DatabaseUtil.UPLOAD_DAO.deleteAll());

        // Each of the four roaming callbacks restarts the worker, so the queue is rebuilt and
        // filtered again.
        FakeRoamingStatusManager.StatusNotify.INSTANCE.addListener(new FakeRoamingStatusManager.RoamingListener() {
            @Override
            public void onKnownRoaming() {
                reStartForRMD();
            }

            @Override
            public void onUnknownRoaming() {
                reStartForRMD();
            }

            @Override
            public void onBlockingReport() {
                reStartForRMD();
            }

            @Override
            public void onHome() {
                reStartForRMD();
            }
        });

        SaveStateManager.getInstance().addListener(saveTime -> stop(), 300, false);
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOn() {
                // Every five minutes runTask is called, which does nothing while a run is active.
                if (mRetryUploadDisposable == null) {
                    mRetryUploadDisposable = RxUtil.interval(5, TimeUnit.MINUTES)
                            .subscribe(aLong -> runTask());
                }
            }

            @Override
            public void onIgnitionOff() {
                if (mRetryUploadDisposable != null && !mRetryUploadDisposable.isDisposed()) {
                    mRetryUploadDisposable.dispose();
                    mRetryUploadDisposable = null;
                }
            }
        });

        ScreenOnOffManager.getInstance().addListener(new ScreenOnOffManager.ScreenListener() {
            @Override
            public void onScreenOn() {
                // With ignition off no interval is running, so screen-on starts a single run
                // instead.
                if (!IgnitionManager.getInstance().isIgnitionOn()) {
                    runTask();
                }
            }

            @Override
            public void onScreenOff() {

            }
        });
    }

    /**
     * stop() then runTask() after a 2 s pause that blocks the calling thread; an interrupt only
     * cuts the pause short.
     */
    private void reStartForRMD() {
        stop();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        runTask();

    }

    @Override
    protected void refreshParameter() {
    }

    /**
     * FTP and AWS settings events restart the worker, so the next run fetches a new transfer from
     * TransferManager.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventFTP(AT_FTP event) {
        onEventHandler(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventAWS(AT_AWSS3 event) {
        onEventHandler(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(MessageFSO.At at) {
        // stop() clears IS_RUNNING, so runTask passes its guard even while the old worker is still
        // finishing.
        stop();
        runTask();
    }

    @Override
    protected void execute() {
        // With FSO disabled, any active run is stopped and nothing is queued.
        if (!ProtocolControl.get(IProtocolConfig.FSO.class).isEnable()) {
            if (IS_RUNNING) {
                stop();
            }
            return;
        }
        if (IS_RUNNING) {//上传只运行一个
            return;
        }
        IS_RUNNING = true;

        // Captured at queue time; a stop() before the worker starts makes it return without
        // uploading.
        final int generation = mRunGeneration;
        // When stop() shut the old executor down, the new worker passes it to awaitTermination
        // before doing any work, so an old executeUpload that is still finishing is waited for
        // before the new one starts.
        final ExecutorService previousExecutor = mSingleThreadExecutor.isShutdown() ? mSingleThreadExecutor : null;
        if (mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        mSingleThreadExecutor.execute(() -> {
            if (previousExecutor != null) {
                awaitTermination(previousExecutor);
            }
            if (generation != mRunGeneration) {
                return;
            }
            // Published so executeUpload's loop can compare it against mRunGeneration after each
            // file.
            mWorkerGeneration = generation;
            // Sleep is blocked for at most MAX_BLOCK_TIME_OUT (30 minutes) while uploading.
            if (mUploadLockUUID == null) {
                LoggerUtil.d("0305", TAG, "Upload File - true blockSleep");
                mUploadLockUUID = WaitOtherCompleteTask.getInstance().blockSleep(TAG, MAX_BLOCK_TIME_OUT);
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
            executeUpload();
            // Only a worker that was not superseded clears the flag; otherwise a newer execute()
            // may already have set it and must keep it set.
            if (generation == mRunGeneration) {
                IS_RUNNING = false;
            }

            // The sleep block is released whether or not the run was stopped.
            if (mUploadLockUUID != null) {
                LoggerUtil.d("0305", TAG, "Upload File - false notBlockSleep");
                WaitOtherCompleteTask.getInstance().notBlockSleep(mUploadLockUUID);
                mUploadLockUUID = null;
            }
        });
    }

    @Override
    public void stop() {
        // Bumping the generation makes the running loop exit at its next check; shutdown rejects
        // new work but lets the current task finish, and the connection is closed from the
        // caller's thread.
        mRunGeneration++;
        IS_RUNNING = false;
        mCurrentRetryCounts = 0;
        if (mSingleThreadExecutor != null && !mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor.shutdown();
        }

        if (mTransfer != null) {
            mTransfer.closeConnect();
        }
    }

    /**
     * Expects exactly state, file path and file name; any other argument count sends nothing.
     */
    @Override
    protected void triggerResp(Object... args) {
        //"state","filePath","filename"
        if (args != null && args.length == 3) {
            ProtocolControl.INSTANCE.REPORT.sendFSO(args[0].toString(), args[1].toString(), args[2].toString());
        }
    }

    @Override
    public void reRunTask() {
        if (!IS_RUNNING) {
            super.reRunTask();
        }
    }

    @Override
    public void runTask() {
        if (!IS_RUNNING) {
            super.runTask();
        }
    }

    /**
     * Works on the head of a list reloaded from the table after every handled item, so the table's
     * state drives progress and ordering.
     */
    private void executeUpload() {
        CopyOnWriteArrayList<UploadBean> uploadBeans = getUploadBeans();
        // The previous transfer's connection is closed before a new transfer is fetched.
        if (mTransfer != null) {
            mTransfer.closeConnect();
        }
        mTransfer = TransferManager.getTransfer();
        while (uploadBeans != null && uploadBeans.size() > 0 && mTransfer != null && mWorkerGeneration == mRunGeneration) {
            UploadBean uploadBean = uploadBeans.get(0);
            for (UploadStatusListener listener : mUploadStatusListenerList) {
                listener.onUploadPrepare(uploadBean);
            }
            // Missing file: the record is deleted and listeners get a final failure (FSO state
            // "2"), then the next record is loaded.
            if (!FileUtils.isFileExists(uploadBean.getFilePath())) {
                LoggerUtil.f("0305", TAG, "---executeUpload--- ERROR: upload file not exists ! path = " + uploadBean.getFilePath());
                DatabaseUtil.UPLOAD_DAO.deleteUpload(uploadBean);
                for (UploadStatusListener listener : mUploadStatusListenerList) {
                    listener.onUploadFails(uploadBean, true);
                }

                uploadBeans = getUploadBeans();
                continue;
            }
            // The shared failure count passed the limit: the count is reset and the run ends,
            // leaving the remaining records for a later run.
            if (mCurrentRetryCounts > FAIL_RETRY_COUNTS) {
                mCurrentRetryCounts = 0;
                LoggerUtil.f("0305", TAG, "---executeUpload--- ERROR:  mCurrentRetryCounts > FAIL_RETRY_COUNTS !" + uploadBean.getFilePath());
                break;
            }

            // Non-retryable transfer (for example bad credentials): every loaded record still at
            // retry 0 is raised to 1, saved and reported as a non-final failure, then the run
            // ends.
            if (mTransfer.isNoNeedRetry()) {
                //no need retry, need to change the retry count of the data to prevent infinite looping
                LoggerUtil.f("0305", TAG, "---executeUpload--- ERROR: May be username or password error! Or Access Key, Secret Key, Bucket Name Error! " + uploadBean.getFilePath());
                for (UploadBean uploadBean1 : uploadBeans) {
                    if (uploadBean1 != null && uploadBean1.getRetry() < 1) {
                        uploadBean1.setRetry(uploadBean1.getRetry() + 1);
                        DatabaseUtil.UPLOAD_DAO.updateUpload(uploadBean1);
                        for (UploadStatusListener listener : mUploadStatusListenerList) {
                            listener.onUploadFails(uploadBean1, false);
                        }
                    }
                }
                break;
            }

            // A record without a remote path is dropped with no listener notification.
            if (TextUtils.isEmpty(uploadBean.getRemotePath())) {
                LoggerUtil.f("0305", TAG, "---executeUpload--- ERROR: remotePath is empty ! remotePath = " + uploadBean.getRemotePath());
                DatabaseUtil.UPLOAD_DAO.deleteUpload(uploadBean);
                uploadBeans = getUploadBeans();
                continue;
            }
            // Transfer not ready: the run ends without touching this record; the worker still
            // clears IS_RUNNING and releases the sleep block.
            if (!mTransfer.checkCondition()) {
                return;
            }
            mTransfer.setUploadStatusListener(mTransferBaseUploadStatusListener);
            try {
                // The remote path is rewritten just before each attempt, and the rewritten value
                // is what the transfer and later saves see.
                uploadBean.setRemotePath(MediaFileNameUtils.refreshRemotePath(uploadBean.getRemotePath()));

                mTransfer.uploadFile(uploadBean);
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                mTransferBaseUploadStatusListener.onUploadFails(uploadBean, false);
            } finally {
                // After each attempt, a record whose file still exists is saved as LOCAL and one
                // whose file is gone is deleted; the connection is closed after every file.
                try {
                    if (FileUtils.isFileExists(uploadBean.getFilePath())) {
                        if (uploadBean != null) {
                            uploadBean.setUploadState(SyncMessageAnnotation.LOCAL);
                        }
                        DatabaseUtil.UPLOAD_DAO.updateUpload(uploadBean);
                    } else {
                        DatabaseUtil.UPLOAD_DAO.deleteUpload(uploadBean);
                    }
                    if (mTransfer != null) {
                        mTransfer.closeConnect();
                    }
                } catch (Exception e) {
                    LoggerUtil.f("0305", TAG, "--UploadTask - finally - Exception ! " + e);
                }
            }
            uploadBeans = getUploadBeans();
        }
    }

    /**
     * Deletes queued LOCAL records with the given task ID, and for task 99 also deletes the local
     * file; if asked, it also aborts a matching in-flight upload and closes its connection.
     */
    public void abortUpload(int taskId, boolean needCloseConnection) {
        List<UploadBean> uploadBeans = DatabaseUtil.UPLOAD_DAO.loadUpload(SyncMessageAnnotation.LOCAL);
        if (uploadBeans != null) {
            for (UploadBean uploadBean : uploadBeans) {
                if (uploadBean.getTaskID() == taskId) {
                    DatabaseUtil.UPLOAD_DAO.deleteUpload(uploadBean);
                    if (uploadBean.getTaskID() == 99) {
                        FileUtils.delete(uploadBean.getFilePath());
                    }
                }
            }
        }
        if (needCloseConnection && mTransfer != null) {
            UploadBean uploadBean = mTransfer.getCurrentUploadBean();
            if (uploadBean != null && uploadBean.getTaskID() == taskId) {
                mTransfer.abortUpload(uploadBean);
                mTransfer.closeConnect();
                DatabaseUtil.UPLOAD_DAO.deleteUpload(uploadBean);
                if (uploadBean.getTaskID() == 99) {
                    FileUtils.delete(uploadBean.getFilePath());
                }
            }
        }
    }

    /**
     * In-progress UPLOAD records come first; if none survive the filter, LOCAL records are loaded
     * instead. Returns null when nothing is left to load.
     */
    private CopyOnWriteArrayList<UploadBean> getUploadBeans() {
        List<UploadBean> uploadBeans = filterUploadListByRMD(DatabaseUtil.UPLOAD_DAO.loadOneUpload(SyncMessageAnnotation.UPLOAD));
        if (uploadBeans == null || uploadBeans.size() < 1) {
            //no need to judge whether empty or not
            uploadBeans = DatabaseUtil.UPLOAD_DAO.loadOneUpload(SyncMessageAnnotation.LOCAL);
            if (uploadBeans != null && (uploadBeans = filterUploadListByRMD(uploadBeans)) != null) {
                return new CopyOnWriteArrayList<>(uploadBeans);
            }
            return null;
        }
        return new CopyOnWriteArrayList<>(uploadBeans);
    }

    /**
     * With RMD mode 0 the list passes through untouched. Otherwise records whose file is missing
     * are deleted from the table, and the rest are kept only if the event type parsed from the
     * file name passes isNeedUploadByRMD; skipped records stay in the table. Returns null only for
     * null input.
     */
    private List<UploadBean> filterUploadListByRMD(List<UploadBean> uploadBeans) {
        //MessageRMD.At.getMode() ==  0, RMD not on
        if (MessageRMD.At.getMode() == 0) {
            return uploadBeans;
        }

        List<UploadBean> list = null;
        if (uploadBeans != null) {
            list = new ArrayList<>();
            UploadBean item;
            for (int i = 0; i < uploadBeans.size(); i++) {
                item = uploadBeans.get(i);
                if (item != null) {
                    if (!FileUtils.isFileExists(item.getFilePath())) {
                        LoggerUtil.f("0305", TAG, "---filterUploadListByRMD--- ERROR: upload file not exists ! path = " + item.getFilePath());
                        DatabaseUtil.UPLOAD_DAO.deleteUpload(item);
                        continue;
                    }

                    int event = MediaFileNameUtils.getEventType(item.getFilePath());
                    boolean isNeedUpload = CameraMediaEvent.isNeedUploadByRMD(event, !item.isVideo());
                    if (item.getFilePath().endsWith(".zip")) {
                        // zip archives are always uploaded
                        isNeedUpload = true;
                    }
                    Log.d(TAG, "filterUploadListByRMD bean = " + item.getFilePath() + ", isNeedUpload = " + isNeedUpload);
                    if (isNeedUpload) {
                        Log.d(TAG, "filterUploadListByRMD add in list , bean = " + item.getFilePath());
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Null is ignored; the same listener added twice is notified twice.
     */
    public void addUploadStatusListener(UploadStatusListener listener) {
        if (listener != null) {
            mUploadStatusListenerList.add(listener);
        }
    }

    /**
     * Reports only when FSO file reporting is on and only for task IDs 0, 1, 2 and 99. If no name
     * is parsed, the text after the last separator is used: "/sdcard/a/b.mp4" gives "b.mp4", while
     * "/b.mp4" has its separator at index 0 and is sent whole.
     */
    private void sendUploadResp(String state, UploadBean data) {
        if (!ProtocolControl.get(IProtocolConfig.FSO.class).isFileReport()) {
            return;
        }
        if (data.getTaskID() == 2 ||
                data.getTaskID() == 1
                || data.getTaskID() == 0 || data.getTaskID() == 99) {
            String filePath = data.getFilePath();
            String filename = MediaFileNameUtils.getFileNameByPath(filePath);
            if (TextUtils.isEmpty(filename) && filePath != null) {
                int index = filePath.lastIndexOf(File.separator);
                if (index > 0) {
                    filename = filePath.substring(index + 1);
                } else {
                    filename = filePath;
                }
            }
            triggerResp(state, filePath, filename);
        }
    }
}
