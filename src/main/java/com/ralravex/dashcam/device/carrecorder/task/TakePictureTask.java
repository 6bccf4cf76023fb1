/*
 * Captures event-triggered photos from the front and interior cameras and then post-processes each
 * saved file. Capture requests from addPictureEventInExecutor run on a single take-picture thread,
 * which builds a date- and hour-based directory and file name, asks the camera operator to shoot,
 * and records each expected path in mLeakPictureMap. When addPictureFile later receives that path,
 * the entry is cleared and the file is queued on a single compress thread. That thread writes a
 * final copy without the "_link" marker, deletes the raw file, saves GNSS data, queues uploads and
 * notifies listeners and the callback. A delayed checkLeakPicture loop watches the map and calls
 * RebootManager.rebootForCameraRecover once too many polls pass with pictures still outstanding.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.TimeUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.ICameraOperator;
import com.ralravex.dashcam.device.carrecorder.camera.ICameraTakeCallback;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.carrecorder.utils.video.DefaultVideoFileHandle;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.SyncMessageAnnotation;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackair.task.CachePSGHandleTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSHistoryDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The BaseTask hooks execute, triggerResp and refreshParameter have empty bodies here, so all work
 * starts from addPictureEventInExecutor and addPictureFile.
 */
public class TakePictureTask extends BaseTask {

    private static final String TAG = "TakePictureTask";
    private static final int RETURN_CODE_SUCCESS = 1;
    private static TakePictureTask sInstance;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    /**
     * Not final because stop shuts this executor down and addPictureFile replaces it with a new
     * one when it finds it shut down.
     */
    private ExecutorService mSingleCompressThreadExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService mSingleTakePicThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Pending-picture table: the key is "<currentTimeMillis>-<path>" and the value is the path
     * itself. Lookups therefore go by value: containsValue avoids requesting the same path twice,
     * and addPictureFile scans for the value it receives.
     */
    private ConcurrentHashMap<String, String> mLeakPictureMap = new ConcurrentHashMap<>();
    private volatile boolean mIsCheckingLeakPic = false;
    private static final short MAX_CHECK_LEAK_COUNT = 10;
    /**
     * Counts 3-second polls in checkLeakPicture while entries remain. It returns to 0 only when
     * addPictureFile matches a pending path, and a value above MAX_CHECK_LEAK_COUNT (so 11 polls,
     * about 33 s) triggers the reboot request.
     */
    private volatile short mCheckLeakCount = 0;
    private final Context mContext;
    private ICameraTakeCallback mCameraTakeCallback;
    private ICameraOperator mCameraOperator;
    private List<PictureNextProcessListener> mPictureListener = new ArrayList<>();
    /**
     * Written on the compress thread just before compressPicture runs, so both onPictureResult
     * calls report the camera id passed with that same picture.
     */
    private int mLastCameraId;

    public void setCameraTakeCallback(ICameraTakeCallback callback) {
        mCameraTakeCallback = callback;
    }

    /**
     * Called on the compress thread with the final path, after the processed copy is written, the
     * raw file deleted and the upload queued.
     */
    interface PictureNextProcessListener {
        void notifyPictureGenerate(String picPath);
    }

    private TakePictureTask(Context context) {
        mContext = context;
    }

    /**
     * Lazy singleton; only the context from the first call is stored, and contexts passed to later
     * calls are ignored.
     */
    public static synchronized TakePictureTask getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TakePictureTask(context);
        }
        return sInstance;
    }

    @Override
    public void stop() {
        // Only the compress executor is shut down; the take-picture executor keeps running.
        // shutdown still lets already queued compress jobs finish.
        if (mSingleCompressThreadExecutor != null && !mSingleCompressThreadExecutor.isShutdown()) {
            mSingleCompressThreadExecutor.shutdown();
        }
    }

    /**
     * Synchronized so the map scan and the executor replacement are not interleaved when results
     * arrive from more than one thread.
     */
    public synchronized void addPictureFile(int cameraId, String picPath) {
        // This fixed path is deleted if it exists and is never compressed. Its pending entry, if
        // any, is not cleared here.
        if ("/storage/emulated/0/ralravex/pic/invalid_picture.jpg".equals(picPath)) {
            if (FileUtils.isFileExists(picPath)) {
                LoggerUtil.f("0302", TAG, " this is a INVALID_PICTURE_FILE_PATH, will remove (" + FileUtils.delete(picPath) + ")");
            }
            return;
        }
        // Handed to the compress thread with this picture, so each queued picture reports its own
        // camera id.
        final int lastCameraId = cameraId;
        String oldKey = null;

        // The map is keyed by timestamp, so the path has to be found with a linear scan over the
        // values. Only the first matching entry is removed, and any match restarts the leak
        // counter.
        for (String k : mLeakPictureMap.keySet()) {
            if (picPath.equals(mLeakPictureMap.get(k))) {
                oldKey = k;
                break;
            }
        }
        if (oldKey != null) {
            mLeakPictureMap.remove(oldKey);
            mCheckLeakCount = 0;
        }
        // Recreates the executor after stop so that later pictures are still processed.
        if (mSingleCompressThreadExecutor == null || mSingleCompressThreadExecutor.isShutdown()) {
            mSingleCompressThreadExecutor = Executors.newSingleThreadExecutor();
        }
        mSingleCompressThreadExecutor.execute(() -> {
            mLastCameraId = lastCameraId;
            compressPicture(picPath);
        });
    }

    public void addPictureEventInExecutor(final CameraMediaEvent event) {
        // Captures are dropped while the TF card is unmounted, except when FctUtil.isFctMode() is
        // true.
        if (!FctUtil.isFctMode() && !TFCardStateManager.getInstance().isMounted()) {
            LoggerUtil.w("0302", TAG, "addPictureEventInExecutor, TF card is not mounted, return");
            return;
        }
        mSingleTakePicThreadExecutor.execute(() -> {
            addPictureEvent(event);
            try {
                // Holds the single take-picture thread for 1 s after each event, so queued
                // captures start at least a second apart.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void execute() {

    }

    @Override
    protected void triggerResp(Object... objects) {

    }

    /**
     * Runs on the take-picture thread. The event type selects which cameras shoot. The front and
     * back requests for non-zero types are registered in mLeakPictureMap before the shot, so the
     * entry already exists when a result for that path arrives.
     */
    private void addPictureEvent(final CameraMediaEvent event) {
        final Date date = new Date(event.mEventTime);
        final String datePath = TimeUtils.date2String(date, "yyyyMMdd");
        final String hourPath = TimeUtils.date2String(date, "HH");
        // The directory is "<pic dir>yyyyMMdd/HH", using the event time rather than the current
        // time.
        final String saveFilePath = FileUtils.getPicPath(Utils.getApp().getApplicationContext()) + datePath + File.separator + hourPath;
        FileUtils.createOrExistsDir(saveFilePath);

        // Take a picture to save the file
        if (mCameraOperator == null) {
            mCameraOperator = RalraVexCameraOperator.getInstance(mContext);
        }

        // Two-digit uppercase hex event id: type 15 becomes "F" and is padded to "0F"; type 242
        // becomes "F2"; types above 255 keep three or more digits.
        String eventId = Integer.toHexString(event.mEventType).toUpperCase();
        if (eventId.length() == 1) {
            eventId = "0" + eventId;
        }

        String prefix = TimeUtils.date2String(date, "yyyyMMdd_HHmmss_");
        // "_1" marks the front camera and "_2" the interior camera. "_link" marks the raw file,
        // which compressPicture later renames by dropping that marker.
        String name = prefix + eventId + "_1_link.jpg";
        String frontPath = saveFilePath + File.separator + name;
        // Type 0 uses the PRS settings: camera source 1 is front only, 2 is interior only and 3 is
        // both. It registers nothing in mLeakPictureMap and returns early.
        if (event.mEventType == 0) {
            IProtocolConfig.PRS prs = ProtocolControl.get(IProtocolConfig.PRS.class);
            byte cameraSource = prs.getCameraSource();
            if (cameraSource == 1 || cameraSource == 3) {
                int[] pictureResolution = prs.getPictureResolutionByCamera(true);
                mCameraOperator.takePicture("0", frontPath,
                        prs.getScaleByCamera(true), pictureResolution[0], pictureResolution[1], event.mPicNv12Data);
            }
            if (RalraVexCameraOperator.isBackDetect() && (cameraSource == 2 || cameraSource == 3)) {
                String suffixName = prefix + eventId + "_2_link.jpg";
                String backPath = saveFilePath + File.separator + suffixName;
                int[] pictureResolution = prs.getPictureResolutionByCamera(false);
                // Opens the interior camera first when it is not already recording, since the shot
                // is taken from camera "1".
                if (!mCameraOperator.isBackRecording()) {
                    mCameraOperator.openCamera("1", false);
                }
                mCameraOperator.takePicture("1", backPath,
                        prs.getScaleByCamera(false), pictureResolution[0], pictureResolution[1], event.mPicNv12Data);
            }
            return;
        }
        int cameraID = -1;
        // For type 242 the tag object selects the camera: 0 is front only, 1 is interior only and
        // 2 is both. An unparsed tag keeps -1 and matches neither branch.
        if (event.mEventType == 242) {
            cameraID = NumberUtils.parseInt(event.mTagObject.toString());
        }
        if ((event.mEventType != 242)
                || (event.mEventType == 242
                && (cameraID == 0 || cameraID == 2))) {
            if (!mLeakPictureMap.containsValue(frontPath)) {
                mLeakPictureMap.put(System.currentTimeMillis() + "-" + frontPath, frontPath);
                int[] pictureResolution;
                IProtocolConfig.PPC ppc = ProtocolControl.get(IProtocolConfig.PPC.class);
                // With PPC mode enabled the operator gets explicit scale and resolution; otherwise
                // the operator's default capture is used.
                if (ppc.isModeEnable()) {
                    pictureResolution = ppc.getPictureResolutionByCamera(true);
                    mCameraOperator.takePicture("0",
                            frontPath, ppc.getScaleByCamera(true), pictureResolution[0], pictureResolution[1],
                            event.mPicNv12Data);
                } else {
                    mCameraOperator.takePicture("0", frontPath, event.mPicNv12Data);
                }
                // Type 15 paths are cached for CachePSGHandleTask, with true meaning the front
                // camera.
                if (event.mEventType == 15) {
                    CachePSGHandleTask.getInstance().cachePSGPicturePath(frontPath, true);
                }
            }
        }

        int isOnInteriorEnable = ProtocolControl.get(IProtocolConfig.REC.class).getInteriorCameraOn();
        // When the interior camera is enabled and the event is type 15 or ignition is off, this
        // polls up to 5 times at 500 ms intervals (2.5 s at most) for the interior camera to be
        // detected.
        if (isOnInteriorEnable == 1
                && (event.mEventType == 15 || !IgnitionManager.getInstance().isIgnitionOn())) {
            int count = 0;
            int retryCount = 5;
            while (!RalraVexCameraOperator.isBackDetect() && count < retryCount) {
                count++;
                try {
                    Log.d(TAG, "dev Test log " + TAG + " back picture --retryCount = " + count);
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // For types other than 242 the interior shot needs the REC interior flag and a detected
        // camera; for type 242 it needs a detected camera and camera id 1 or 2.
        if ((event.mEventType != 242
                && (isOnInteriorEnable == 1 && RalraVexCameraOperator.isBackDetect()))
                || (event.mEventType == 242
                && RalraVexCameraOperator.isBackDetect()
                && (cameraID == 1 || cameraID == 2))) {
            String suffixName = prefix + eventId + "_2_link.jpg";
            String backPath = saveFilePath + File.separator + suffixName;
            int[] pictureResolution;
            if (!mLeakPictureMap.containsValue(backPath)) {
                mLeakPictureMap.put(System.currentTimeMillis() + "-" + backPath, backPath);
                IProtocolConfig.PPC ppc = ProtocolControl.get(IProtocolConfig.PPC.class);
                if (!mCameraOperator.isBackRecording()) {
                    mCameraOperator.openCamera("1", false);
                }
                if (ppc.isModeEnable()) {
                    pictureResolution = ppc.getPictureResolutionByCamera(false);
                    mCameraOperator.takePicture("1", backPath,
                            ppc.getScaleByCamera(false), pictureResolution[0], pictureResolution[1],
                            event.mPicNv12Data);
                } else {
                    mCameraOperator.takePicture("1", backPath, event.mPicNv12Data);
                }
                if (event.mEventType == 15) {
                    CachePSGHandleTask.getInstance().cachePSGPicturePath(backPath, false);
                }
            }
        }

        // The flag is set when a check is scheduled, so events within the 5 s delay do not
        // schedule another one.
        if (!mIsCheckingLeakPic) {
            mIsCheckingLeakPic = true;
            // The check starts 5 s after scheduling; checkLeakPicture clears the flag when the map
            // empties.
            RxUtil.timer(5L, TimeUnit.SECONDS).subscribeOn(Schedulers.trampoline()).subscribe(aLong -> checkLeakPicture());
        }
    }

    /**
     * Runs on the compress thread. Inputs are raw "_link" files; the output is the same path
     * without that marker. The event type and camera source are read back from the output name.
     */
    private void compressPicture(String picPath) {
        try {
            String newPath = replaceLast(picPath);
            // An existing output means this picture was already processed: the callback is still
            // told, and the raw file is removed without a second upload.
            if (FileUtils.isFileExists(newPath)) {
                LoggerUtil.f("0302", TAG, "---compressPicture--- output path is exists !! " + newPath);
                if (mCameraTakeCallback != null) {
                    mCameraTakeCallback.onPictureResult(mLastCameraId, newPath);
                }
                FileUtils.delete(picPath);
                return;
            } else {
                LoggerUtil.f("0302", TAG, "---compressPicture---start picture compress!!" + picPath);
            }
            int eventType = MediaFileNameUtils.getEventType(newPath);
            // Type 15 pictures are discarded, raw file included, when CachePSGHandleTask does not
            // keep them.
            if (eventType == 15 && !CachePSGHandleTask.getInstance().isKeepPSG()) {
                LoggerUtil.f("0302", TAG, "---compressPicture--- isKeepPSG = false, no need take psg picture. picPath = "
                        + picPath + ", result = " + FileUtils.delete(picPath));
                return;
            }
            if (eventType == 0) {
                IProtocolConfig.PRS prs = ProtocolControl.get(IProtocolConfig.PRS.class);
                // The name's camera source is 1-based: 1 maps to 0 (front) and 2 maps to 1
                // (interior).
                int cameraSource = MediaFileNameUtils.getCameraSource(newPath) - 1;
                boolean isFront = cameraSource == 0;
                byte quality = isFront ?
                        prs.getFrontCameraCompressionQuality() :
                        prs.getInteriorCameraCompressionQuality();
                byte pictureResolution = isFront ? prs.getFrontCameraPictureResolution() :
                        prs.getInteriorCameraPictureResolution();
                DefaultVideoFileHandle.getInstance()
                        .savePicFile(new File(picPath), newPath, cameraSource, pictureResolution, quality, true);
            } else if (eventType == 242) {
                // Type 242 pictures are copied unchanged, with no recompression.
                FileUtils.copy(picPath, newPath);
            } else {
                IProtocolConfig.PPC ppc = ProtocolControl.get(IProtocolConfig.PPC.class);
                //other Event compress pic
                if (ppc.isModeEnable()) {
                    int cameraSource = MediaFileNameUtils.getCameraSource(newPath) - 1;
                    boolean isFront = cameraSource == 0;
                    byte quality = isFront ?
                            ppc.getFrontCameraCompressionQuality() :
                            ppc.getInteriorCameraCompressionQuality();
                    byte pictureResolution = isFront ? ppc.getFrontCameraPictureResolution() :
                            ppc.getInteriorCameraPictureResolution();
                    DefaultVideoFileHandle.getInstance()
                            .savePicFile(new File(picPath), newPath, cameraSource, pictureResolution, quality, true);
                } else {
                    FileUtils.copy(picPath, newPath);
                }
            }
            LoggerUtil.f("0302", TAG, "compress picture completed successfully." + newPath);
            // The raw file is deleted only after the output exists. GNSS info and the upload both
            // key on the final name.
            FileUtils.delete(picPath);
            GNSSHistoryDataManager.INSTANCE.saveGnssInfoByFileName(newPath);
            uploadPicture(newPath);
            for (PictureNextProcessListener listener : mPictureListener) {
                listener.notifyPictureGenerate(newPath);
            }

            if (mCameraTakeCallback != null) {
                mCameraTakeCallback.onPictureResult(mLastCameraId, newPath);
            }

            // Starts a normal-picture space check with the new file's size only when no deletion
            // pass is already flagged as running.
            if (!RemoveFileProTask.DELETING_NORMAL_PICTURE) {
                RxUtil.runOnIo((observable) -> RemoveFileProTask.
                        whetherToDeleteNormalPictureSpace(FileUtils.getLength(newPath)));
            }
        } catch (Throwable e) {
            LoggerUtil.e("0302", TAG, "compress picture Error!! " + LoggerUtil.getStackTraceString(e));
        }
    }

    /**
     * Types 15 and 242 are never uploaded here; other types are uploaded only when
     * CameraMediaEvent.isNeedUploadPicByEventType allows it. The row is inserted as LOCAL before
     * runTask, so the upload task can find it.
     */
    private void uploadPicture(String pictureFilePath) {
        int eventType = MediaFileNameUtils.getEventType(pictureFilePath);
        if (eventType != 15 && eventType != 242 &&
                CameraMediaEvent.isNeedUploadPicByEventType(eventType)) {
            UploadBean uploadBean = new UploadBean();
            uploadBean.setUploadState(SyncMessageAnnotation.LOCAL);
            uploadBean.setActionTime(System.currentTimeMillis());
            uploadBean.setFilePath(pictureFilePath);
            uploadBean.setTaskID(uploadBean.getUploadTaskIdByEventType(eventType));
            uploadBean.setRemotePath(MediaFileNameUtils.getRemotePicPath(pictureFilePath));
            DatabaseUtil.UPLOAD_DAO.insertUpload(uploadBean);
            UploadFileTask.getInstance(mContext).runTask();
        }
    }

    // Removes the last "_link" occurrence from the path
    private String replaceLast(String picPath) {
        // (?s) lets "." match newlines, and the negative lookahead requires that no later "_link"
        // follows, so replaceFirst hits the last one: "a_link/b_1_link.jpg" becomes
        // "a_link/b_1.jpg".
        return picPath.replaceFirst("(?s)_link(?!.*?_link)", "");
    }

    @Override
    protected void refreshParameter() {
    }

    /**
     * Returns the 0-based camera index from a picture name. A 4-part name such as "D_T_0F_1.jpg"
     * takes "1" from the last part and returns 0; a 5-part name ending "_1_link.jpg" takes part 3.
     * Empty names and other part counts return 1 without the decrement.
     */
    private int getCameraId(String pictureName) {
        int cameraId = 1;
        if (!TextUtils.isEmpty(pictureName)) {
            String[] sourceStrs = pictureName.split("_");
            if (sourceStrs != null && sourceStrs.length == 4) {
                String[] ids = sourceStrs[sourceStrs.length - 1].split("\\.");
                if (ids == null || ids.length <= 0) {
                    return 1;
                }
                cameraId = NumberUtils.parseInt(ids[0]);
            } else if (sourceStrs != null && sourceStrs.length == 5) {
                cameraId = NumberUtils.parseInt(sourceStrs[3]);
            } else {
                return 1;
            }
            cameraId--;
        }
        return cameraId;

    }

    /**
     * Polls every 3 s on the timer's thread while pictures remain pending. Once the counter passes
     * the limit, it requests a camera-recovery reboot unless RebootManager.sIsRebootingForCamera
     * is already set, and it keeps looping until the map empties.
     */
    private void checkLeakPicture() {
        mIsCheckingLeakPic = true;
        while (mLeakPictureMap != null && mLeakPictureMap.size() > 0) {
            Log.d(TAG, "mLeakPictureMap.size = " + mLeakPictureMap.size());
            mCheckLeakCount++;
            if (mCheckLeakCount > MAX_CHECK_LEAK_COUNT && !RebootManager.sIsRebootingForCamera) {
                LoggerUtil.f("0302", TAG, "---checkLeakPicture--- CheckLeakCount > MAX_CHECK_LEAK_COUNT ! Will reboot! mCheckLeakCount = " + mCheckLeakCount);
                RebootManager.rebootForCameraRecover(true);
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mIsCheckingLeakPic = false;
    }

    /**
     * Duplicates are ignored, so each listener is notified at most once per picture.
     */
    public void addPictureListener(PictureNextProcessListener listener) {
        if (!mPictureListener.contains(listener)) {
            mPictureListener.add(listener);
        }
    }

    public void removePictureListener(PictureNextProcessListener listener) {
        if (mPictureListener.contains(listener)) {
            mPictureListener.remove(listener);
        }
    }

}
