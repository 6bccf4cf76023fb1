/*
 * Drives still-picture capture from the serial camera and delivers the result. Captures start from
 * the key-down callback, from a MessageTAP event, or directly through requestTakePicture;
 * triggerCMSPicture repeats them on an Rx timer, using the count and interval from MessageCMS.
 * Each capture sends an H command. notifyImageSize then sizes a buffer, and
 * notifyReceivedImageData walks the image packages one by one, requesting the next with an E
 * command until the last arrives. The finished image is either Base64-reported as PHL/PHD or
 * written to a dated file and queued for upload, after which an MCU output message is sent if one
 * is configured. mIsTakingPicture, with a ten-second timeout, keeps captures from overlapping.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232.camera;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.FileIOUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.TimeUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.SyncMessageAnnotation;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCMS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTAP;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send.MessageD;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send.MessageE;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send.MessageH;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send.MessageI;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send.MessageQ;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.OutputManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class URTCameraTask {
    private static final String TAG = "RS232URTCameraTask";
    /**
     * Appended after the camera id, so file names end in "_<cameraId>_9.jpg".
     */
    private static final String RS232_CAMERA_JPG_POSTFIX = "_9.jpg";

    private static URTCameraTask sInstance = null;
    private Disposable mURTCameraCMSTakePictureDisposable;
    private byte mCameraId = 0;
    private int mPhotoCompressionRatio = 150;
    /**
     * These initial values are replaced by initParams in the constructor; 50 for the resolution
     * equals 0x32, the same byte getPhotoResolutionByOptionStr falls back to.
     */
    private byte mPhotoResolution = 50;
    /**
     * Busy flag for one capture: set by requestTakePicture and cleared only when the last package
     * is saved, so a lost reply leaves it set until the ten-second timeout measured from
     * mLastTakePictureElapsedTime.
     */
    private boolean mIsTakingPicture = false;
    /**
     * Monotonic time of the last capture start, used only for the timeout and for cost logs;
     * mLastTakePictureTimeStamp is wall-clock time, used for file names and report timestamps.
     */
    private long mLastTakePictureElapsedTime;
    private long mLastTakePictureTimeStamp;
    /**
     * Reassembly state written by notifyImageSize: a buffer of mImageTotalSize bytes, the next
     * write offset, the package count and the 1-based package number currently expected.
     */
    private byte[] mImageContent;
    private int mImageTotalSize;
    private int mCurrentImageContentIndex;
    private int mPackageTotalCount;
    private int mCurrentPackageNumber;


    private URTCameraTask() {
        // Registration comes first so the background onEvent handlers receive CMS and TAP messages
        // from construction on; initParams then loads the id, ratio and resolution from the stored
        // CMS config.
        EventBus.getDefault().register(this);
        initParams();


        KeyListenerManager.addListener(new KeyListenerManager.KeyEventListener() {
            @Override
            public void onSOS() {

            }

            @Override
            public void onWFS(boolean isChanged, boolean fromInit, boolean withTTS) {

            }

            @Override
            public void onUploadVideo(Intent intent) {

            }

            @Override
            public void onRebootAll() {

            }

            @Override
            public void onDown(Intent intent) {
                // A key-down only captures when the URT working mode is "9" and a digital input is
                // configured. It uses the stored camera id and resolution, not values from the
                // intent.
                if (isURTCameraEnable()) {
                    if (isDigitalInputEnable()) {
                        triggerCMSPicture(mCameraId, mPhotoResolution);
                    }
                }
            }
        });
    }

    public static synchronized URTCameraTask getInstance() {
        if (sInstance == null) {
            sInstance = new URTCameraTask();
        }
        return sInstance;
    }


    public void initParams() {
        IProtocolConfig.CMS cms = ProtocolControl.get(IProtocolConfig.CMS.class);
        // Byte.parseByte throws NumberFormatException if the configured id is not a decimal number
        // in -128..127, which would abort construction.
        mCameraId = Byte.parseByte(cms.getCameraID());
        mPhotoCompressionRatio = cms.getPhotoCompressionRatio();
        mPhotoResolution = getPhotoResolutionByOptionStr(cms.getPhotoResolutionStr());
    }

    public boolean isURTCameraEnable() {
        IProtocolConfig.URT urtCM = ProtocolControl.get(IProtocolConfig.URT.class);
        return "9".equals(urtCM.getWorkingMode());
    }

    public boolean isDigitalInputEnable() {
        IProtocolConfig.CMS cmsCM = ProtocolControl.get(IProtocolConfig.CMS.class);
        return !"0".equals(cmsCM.getDigitalInputID());
    }

    /**
     * Runs on an EventBus background thread and is synchronized with the TAP handler, so the two
     * never interleave. Values are read from the MessageCMS static getters, not from msg.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onEvent(MessageCMS msg) {
        LoggerUtil.d("", TAG, "onReceived MessageCMS getCameraIdStr = " + MessageCMS.getCameraIdStr() + ", getPhotoResolutionStr = " + MessageCMS.getPhotoResolutionStr());

        // 1 set Camera ID
        byte cameraId = Byte.parseByte(MessageCMS.getCameraIdStr());
        if (mCameraId != cameraId) {
            LoggerUtil.d("", TAG, "onReceived MessageCMS mCameraId != cameraId <" + mCameraId + ", " + cameraId + ">");
            mCameraId = cameraId;
        }
        // 2 set PhotoCompressionRatio
        int photoCompressionRatio = NumberUtils.parseInt(MessageCMS.getPhotoCompressionRatioStr());
        // The compression-ratio command is sent only when the value changes. The 500 ms sleep
        // holds this object's lock, so a TAP event arriving meanwhile waits until the sleep ends.
        if (mPhotoCompressionRatio != photoCompressionRatio) {
            LoggerUtil.d("", TAG, "onReceived MessageCMS mPhotoCompressionRatio != photoCompressionRatio <" + mPhotoCompressionRatio + ", " + photoCompressionRatio + ">");
            mPhotoCompressionRatio = photoCompressionRatio;
            requestChangeCompressionRatio(photoCompressionRatio);
            // 500ms
            threadSleep(500);
        }

        // No camera command is sent for resolution; it is simply overwritten and used by the next
        // key-triggered capture.
        mPhotoResolution = getPhotoResolutionByOptionStr(MessageCMS.getPhotoResolutionStr());
    }

    /**
     * TAP captures use the camera id and resolution carried by MessageTAP, but the shot count and
     * interval still come from MessageCMS inside triggerCMSPicture. The stored mCameraId is left
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onEvent(MessageTAP msg) {
        boolean isEnable = isURTCameraEnable();
        LoggerUtil.d("", TAG, "onReceived MessageTAP getCameraIdStr = " + MessageTAP.getCameraIdStr()
                + ", getPhotoResolutionStr = " + MessageTAP.getPhotoResolutionStr() + "" + isEnable);
        if (isEnable) {
            byte cameraId = Byte.parseByte(MessageTAP.getCameraIdStr());
            triggerCMSPicture(cameraId, getPhotoResolutionByOptionStr(MessageTAP.getPhotoResolutionStr()));
        }
    }

    public void release() {
        // After release, the next getInstance() constructs a new task that registers with EventBus
        // again and rereads the config.
        LoggerUtil.w("", TAG, "release");
        EventBus.getDefault().unregister(this);
        mImageContent = null;
        sInstance = null;
    }

    /**
     * 选项转换为分辨率
     */
    public static byte getPhotoResolutionByOptionStr(String optionStr) {
        byte resolution = (byte) 0x32;
        switch (optionStr) {
            case "1":
                resolution = (byte) 0x31;
                break;
            case "3":
                resolution = (byte) 0x33;
                break;
            default:
                break;
        }
        return resolution;
    }

    private void savePicture(byte[] picContent, boolean isBase64Data) {
        long firsttime = System.currentTimeMillis();
        Log.d(TAG, "start save Picture isBase64 = " + isBase64Data);
        // The flag comes from isBackEndServerType(). In that case the image is never written to
        // disk; it is only Base64-encoded without line breaks and sent as PHL followed by PHD,
        // with the same camera id and capture time.
        if (isBase64Data) {
            Log.d(TAG, "savePicture, send PHL, PHD");
            String base64 = Base64.encodeToString(picContent, Base64.NO_WRAP);
            ProtocolControl.INSTANCE.REPORT.sendPHL(String.valueOf(mCameraId), DateTimeUtil.getYyyyMMddHHmmss(mLastTakePictureTimeStamp));
            ProtocolControl.INSTANCE.REPORT.sendPHD(String.valueOf(mCameraId), DateTimeUtil.getYyyyMMddHHmmss(mLastTakePictureTimeStamp), base64);
        } else {
            String name = genURTCameraPictureName();
            File file = new File(name);
            if (file.exists()) { //如果文件已经存在，则删除原文件
                file.delete();
            }
            FileIOUtils.writeFileFromBytesByChannel(file, picContent, true);

            // The absolute path is passed on because uploadPicture derives the event type and
            // remote path from it.
            uploadPicture(file.getAbsolutePath());
            Log.d(TAG, "savePicture, save file and upload " + file.getAbsolutePath());
        }

        // set OutMCU
        IProtocolConfig.CMS cmsCM = ProtocolControl.get(IProtocolConfig.CMS.class);
        // Both delivery paths end here. An output ID of "0" means none is configured; otherwise
        // the configured status, duration and toggle count go to the MCU.
        if (!"0".equals(cmsCM.getOutputID())) {
            OutputManager.getInstance().sendOutMessageToMcu(cmsCM.getOutputID(),
                    cmsCM.getOutputStatus(),
                    cmsCM.getOutputDuration(),
                    cmsCM.getOutputToggleTimes());
        }

        Log.d(TAG, "end save Picture cost = " + (System.currentTimeMillis() - firsttime));
    }

    private void uploadPicture(String filePath) {
        // The event type is parsed back out of the generated path, and pictures whose type needs
        // no upload are kept on disk only. Otherwise a LOCAL upload row is stored first, and the
        // upload task is then started to process it.
        int eventType = MediaFileNameUtils.getEventType(filePath);
        if (CameraMediaEvent.isNeedUploadPicByEventType(eventType)) {
            UploadBean bean = new UploadBean();
            bean.setUploadState(SyncMessageAnnotation.LOCAL);
            bean.setActionTime(System.currentTimeMillis());
            bean.setFilePath(filePath);
            int id = bean.getUploadTaskIdByEventType(eventType);
            bean.setTaskID(id);
            bean.setRemotePath(MediaFileNameUtils.getRemotePicPath(filePath));
            DatabaseUtil.UPLOAD_DAO.insertUpload(bean);
            UploadFileTask.getInstance(Utils.getApp()).runTask();
        }
    }

    private String genURTCameraPictureName() {
        IProtocolConfig.CMS cmsCM = ProtocolControl.get(IProtocolConfig.CMS.class);
        // Uses the camera id from the CMS config, not mCameraId, so a TAP capture with another id
        // still names the file after the configured one. Path layout: <picture
        // dir><yyyyMMdd>/<HH>/<capture time>_<id>_9.jpg, with the day/hour directory created if
        // missing.
        String name = "" + cmsCM.getCameraID();
        Date date = new Date(mLastTakePictureTimeStamp);
        String day = TimeUtils.date2String(date, "yyyyMMdd");
        String hour = TimeUtils.date2String(date, "HH");
        String picturePath = FileUtils.getPicPath(Utils.getApp().getApplicationContext()) + day + File.separator + hour;
        FileUtils.createOrExistsDir(picturePath);
        return picturePath + File.separator + DateTimeUtil.getYyyyMMdd_HHmmss(mLastTakePictureTimeStamp) + "_" + name + RS232_CAMERA_JPG_POSTFIX;

    }


    private void threadSleep(long time) {
        // An interrupt ends the sleep early and is swallowed, leaving the thread's interrupt
        // status cleared.
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
    }

    private void triggerCMSPicture(byte cameraId, byte resolution) {
        // Only one capture series runs at a time: a new trigger cancels the remaining ticks of the
        // previous one.
        if (mURTCameraCMSTakePictureDisposable != null && !mURTCameraCMSTakePictureDisposable.isDisposed()) {
            mURTCameraCMSTakePictureDisposable.dispose();
        }
        // intervalRange emits count ticks on RxJava's computation scheduler, the first immediately
        // and the rest every interval seconds. For example, number "3" and interval "5" give
        // captures at 0, 5 and 10 s.
        mURTCameraCMSTakePictureDisposable = Observable.intervalRange(0,
                        NumberUtils.parseInt(MessageCMS.getNumberStr()),
                        0,
                        NumberUtils.parseInt(MessageCMS.getIntervalStr()),
                        TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    // 上一条消息还没完成
                    int loopStopCount = 10;
                    while (mIsTakingPicture && loopStopCount > 0) {
                        loopStopCount--;
                        threadSleep(500);
                    }
                    if (mIsTakingPicture && (SystemClock.elapsedRealtime() - mLastTakePictureElapsedTime <= 1000 * 10)) {
                        LoggerUtil.e("", TAG, "triggerCMSPicture take picture interval Error ( isTakingPicture)  " + aLong);
                    } else {
                        requestTakePicture(cameraId, resolution);
                    }
                });
    }


    public void requestTakePicture(byte cameraId, byte resolution) {
        // A capture older than 10 s is treated as stuck and overridden. For example, one busy
        // since 12 s ago lets the new request proceed, while one busy since 4 s ago makes this
        // call return without sending.
        if (mIsTakingPicture) {
            // 最多等10s
            if (SystemClock.elapsedRealtime() - mLastTakePictureElapsedTime <= 1000 * 10) {
                LoggerUtil.e("", TAG, "requestTakePicture, but it is taking picture now !!");
                return;
            } else {
                LoggerUtil.w("", TAG, "requestTakePicture, but last take picture time out, will execute new operation.");
            }
        }
        // State is set before sending, so concurrent triggers see the capture as running; both
        // clocks are taken together.
        mIsTakingPicture = true;
        mLastTakePictureElapsedTime = SystemClock.elapsedRealtime();
        mLastTakePictureTimeStamp = System.currentTimeMillis();
        LoggerUtil.d("", TAG, "requestTakePicture resolution = " + resolution + ", camera Id = " + cameraId
                + ", start time = " + DateTimeUtil.getYyyyMMdd_HHmmss());
        // The cast holds because the factory creates a MessageH for type 0x48.
        MessageH messageH = (MessageH) ZMCAMMessageFactory.getMessageToSend((byte) 0x48, cameraId);
        messageH.setImageResolution(resolution);

        messageH.send();
    }

    public void requestImagePackage(int packageNumber) {
        Log.d(TAG, "requestImagePackage packageNumber = " + packageNumber);
        // Package requests address mCameraId, not the id a TAP capture was started with.
        MessageE messageE = (MessageE) ZMCAMMessageFactory.getMessageToSend((byte) 0x45, mCameraId);
        messageE.setPackageNumber(packageNumber);

        messageE.send();
    }

    public void requestChangeDeviceId(byte newId) {
        Log.d(TAG, "requestChangeDeviceId newId = " + newId);
        MessageD messageD = (MessageD) ZMCAMMessageFactory.getMessageToSend((byte) 0x44, mCameraId);
        messageD.setId(newId);

        messageD.send();
    }

    public void requestChangeBaudRate(byte baudRate) {
        Log.d(TAG, "requestChangeBaudRate baudRate = " + baudRate);
        MessageI messageI = (MessageI) ZMCAMMessageFactory.getMessageToSend((byte) 0x49, mCameraId);
        messageI.setBaudRate(baudRate);

        messageI.send();
    }

    public void requestChangeCompressionRatio(int compressionRatio) {
        Log.d(TAG, "requestChangeCompressionRatio compressionRatio = " + compressionRatio);
        // Addressed with the current mCameraId; called from the CMS handler only when the ratio
        // changes.
        MessageQ messageQ = (MessageQ) ZMCAMMessageFactory.getMessageToSend((byte) 0x51, mCameraId);
        messageQ.setCompressionRatio(compressionRatio);
        messageQ.send();
    }

    // 接收到的消息
    public void notifyChangedId(byte newId) {
        Log.d(TAG, "notifyChangedId - newId = " + newId);
        // Later commands, including package requests of a running capture, use the new id.
        mCameraId = newId;
    }

    public void notifyChangedBaudRateSuccess() {
        Log.d(TAG, "notifyChangedBaudRateSuccess");
    }

    public void notifyChangedCompressionRatioSuccess() {
        Log.d(TAG, "notifyChangedCompressionRatioSuccess");
    }

    public void notifyAckUnknown() {
        LoggerUtil.e("", TAG, "return unknown Ack...");
    }

    public void notifyReceivedImageData(byte[] imageContent, int packageNumber) {
        Log.d(TAG, "notifyReceivedImageData packageNumber = " + packageNumber
                + ", totalPackageCount = " + mPackageTotalCount
                + ", imageContent.length = " + (imageContent.length)
                + ", mCurrentImageContentIndex = " + (mCurrentImageContentIndex)
                + ", mImageContent.length = " + (mImageContent.length)
        );
        // A package is accepted only if it is the one expected, lies within the announced count
        // and fits the remaining buffer. Otherwise it is dropped without a re-request, and the
        // capture stays busy until the ten-second timeout.
        if (mCurrentPackageNumber != packageNumber) {
            Log.e(TAG, "notifyReceivedImageData mCurrentPackageNumber != packageNumber");
            return;
        }

        if (packageNumber > mPackageTotalCount) {
            Log.e(TAG, "notifyReceivedImageData packageNumber > mPackageTotalCount, ERROR");
            return;
        }

        if ((mCurrentImageContentIndex + imageContent.length) > mImageTotalSize) {
            Log.e(TAG, "notifyReceivedImageData > mImageTotalSize, ERROR");
            return;
        }
        // Example: 2500 bytes in 3 packages of 1000, 1000 and 500. The offsets go
        // 0→1000→2000→2500, packages 2 and 3 are requested after 1 and 2 arrive, and after package
        // 3 the picture is saved.
        System.arraycopy(imageContent, 0, mImageContent, mCurrentImageContentIndex, imageContent.length);
        mCurrentImageContentIndex += imageContent.length;
        // completed
        if (mCurrentPackageNumber < mPackageTotalCount) {
            mCurrentPackageNumber++;
            requestImagePackage(mCurrentPackageNumber);
        } else if (mCurrentPackageNumber == mPackageTotalCount) {
            IProtocolConfig.CMS cmsCM = ProtocolControl.get(IProtocolConfig.CMS.class);
            // The busy flag is cleared only after savePicture returns, so its file writing and
            // reporting count as part of the capture.
            savePicture(mImageContent, cmsCM.isBackEndServerType());
            mIsTakingPicture = false;
            Log.d(TAG, "notifyReceivedImageData completed, end time = " + DateTimeUtil.getYyyyMMdd_HHmmss() + ", cost time = " + (SystemClock.elapsedRealtime() - mLastTakePictureElapsedTime));
        }
    }

    public void notifyImageSize(int imageTotalSize, int packageTotalCount) {
        Log.d(TAG, "notifyImageSize imageTotalSize = " + imageTotalSize + ", packageTotalCount = " + packageTotalCount);
        // Negative sizes are rejected before any state changes, keeping the previous buffer.
        // Package numbering restarts at 1 and the first package is requested at once; with a count
        // of 0, nothing is requested and no picture is saved.
        if (imageTotalSize < 0) {
            Log.e(TAG, "notifyImageSize imageTotalSize < 0, ERROR");
            return;
        }
        mImageTotalSize = imageTotalSize;
        mImageContent = new byte[imageTotalSize];
        mPackageTotalCount = packageTotalCount;
        mCurrentPackageNumber = 1;
        mCurrentImageContentIndex = 0;
        if (packageTotalCount > 0) {
            requestImagePackage(1);
        }
    }
}
