/*
 * Handles each CameraMediaEvent on its own EventBus async thread and sends it to the picture,
 * video, PSG-cache, preview and MCU-output tasks. It skips everything during an update and records
 * the time of type-3 events. It also powers the interior camera on and blocks while the camera
 * starts when ignition is off, or just turned on, or for type 1. It then drops repeats of the last
 * accepted event type that come within 1000 time units, apart from types 240 and 241. The rest
 * goes to type-specific routing.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.task.CachePSGHandleTask;
import com.ralravex.dashcam.device.executetask.trackair.task.WaitOtherCompleteTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_OUT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.OutputManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.preview.rtmp.RtmpConnectManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *  数据事件，主要负责将数据分发到具体去执行动作任务
 */
public class HandleMediaEventTask {
    private static final String TAG = "HandleMediaEventTask";
    /**
     * Created lazily under the class lock. The constructor registers with EventBus, so events are
     * received only after the first getInstance call.
     */
    private static HandleMediaEventTask sInstance;
    /**
     * The last accepted event, used to filter duplicates. It is read and written only inside
     * synchronized(this) because async delivery can run handlers at the same time.
     */
    private CameraMediaEvent mLastCameraMediaEvent = null;

    private HandleMediaEventTask() {
        EventBus.getDefault().register(this);
    }
    public static synchronized HandleMediaEventTask getInstance() {
        if (sInstance == null) {
            sInstance = new HandleMediaEventTask();
        }
        return sInstance;
    }

    /**
     * ASYNC delivery gives each event its own thread, so the sleeps below block only this event.
     * Several events can be at different steps at once.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventHandler(CameraMediaEvent cameraMediaEvent) {
        LoggerUtil.i("03", TAG, "---onEventHandler---receive CameraMediaEvent = " + cameraMediaEvent);
        if (UpdateManager.isUpdating()) {
            LoggerUtil.i("03", TAG, "It is updating, will skip this media event !!");
            return;
        }
        // Supplies the timestamp that InteriorCameraDetectManager compares with a 4000 ms window
        // before it power-cycles the PR2000 after a confirmed loss.
        if (cameraMediaEvent.mEventType == 3) {
            InteriorCameraDetectManager.getInstance().setLastPowerDisconnectedTime(SystemClock.elapsedRealtime());
        }

        // 如果在熄火的情况，需要把车内摄像头IOC 打开
        if (!IgnitionManager.getInstance().isIgnitionOn()
                && (cameraMediaEvent.isNeedTakePic() || cameraMediaEvent.isNeedTakeVideo())
                && ProtocolControl.get(IProtocolConfig.REC.class).getInteriorCameraOn() == 1) {
            // 打开 IOC 开关
            InteriorCameraDetectManager.getInstance().powerOnCameraAndDetect();
            Log.d(TAG, "---onEventHandler---powerOnCameraAndDetect, wait 1500ms");
            // When ignition is off, this thread first goes through blockSleep with 15000 ms and
            // then waits another 1500 ms before continuing.
            WaitOtherCompleteTask.getInstance().blockSleep(TAG, 15000L);
            // 等待摄像头初始化
            try{ Thread.sleep(1500);}catch (InterruptedException e){}
        }

        if (cameraMediaEvent.mEventType == 15) {
            CachePSGHandleTask.getInstance().cachePSGEvent(cameraMediaEvent);
        }

        // 事件类型为1或刚点火时，打开车内摄像头并等待
        if (( cameraMediaEvent.mEventType == 1) ||
                (IgnitionManager.getInstance().isIgnitionOn()
                        && IgnitionManager.getInstance().getDurationOfIgnitionOn() < 1))
        {
            if ((cameraMediaEvent.isNeedTakePic() || cameraMediaEvent.isNeedTakeVideo()) &&
                    ProtocolControl.get(IProtocolConfig.REC.class).getInteriorCameraOn() == 1) {
                // 打开 IOC 开关
                InteriorCameraDetectManager.getInstance().powerOnCameraAndDetect();
                try{ Thread.sleep(2500);}catch (InterruptedException e){}
            }
        }

        if (cameraMediaEvent != null) {
            synchronized (this) {
            // 重复事件判断，240和241类型的事件除外
            if ((cameraMediaEvent.mEventType != 240) &&
                    (cameraMediaEvent.mEventType != 241)
                    && (mLastCameraMediaEvent != null)
                    && (mLastCameraMediaEvent.mEventType == cameraMediaEvent.mEventType
                    && Math.abs(cameraMediaEvent.mEventTime - mLastCameraMediaEvent.mEventTime) < 1000)) {
                LoggerUtil.i("03", TAG, "---onEventHandler---receive duplication CameraMediaEvent will skip!! lastEventTime =  "
                        + mLastCameraMediaEvent.mEventTime);
                return;
            } // 间隔时间过短，谨防重复生产事件
            mLastCameraMediaEvent = cameraMediaEvent;
            }

            // Type 0 only ever queues a picture. It never records video and never reaches the OPB
            // output.
            if (cameraMediaEvent.mEventType == 0) {
                if (cameraMediaEvent.isNeedTakePic()) {
                    TakePictureTask.getInstance(Utils.getApp()).addPictureEventInExecutor(cameraMediaEvent);
                }
                return;
            } else if (cameraMediaEvent.mEventType == 10) {
                // SOS模式为1、3、10时停止所有预览
                byte sosMode = ProtocolControl.get(IProtocolConfig.SOS.class).getSOSMode();
                if (sosMode == 1 || sosMode == 3
                        || sosMode == 10) {
                    RtmpConnectManager.getInstance().stopAllPreview();
                }
            }

            // 240和241以外的事件执行拍照录像任务
            if ((cameraMediaEvent.mEventType != 240)&&
                    (cameraMediaEvent.mEventType != 241)){
                Context context = Utils.getApp();
                // Pictures and videos are queued only in record mode 1 or when the event carries
                // NV12 picture data. The OPB output below is checked either way.
                if (ProtocolControl.get(IProtocolConfig.REC.class).getRecordMode() == 1
                        || cameraMediaEvent.mPicNv12Data != null) {
                    if (cameraMediaEvent.isNeedTakePic()) {
                        TakePictureTask.getInstance(context).addPictureEventInExecutor(cameraMediaEvent);
                    }
                    if (cameraMediaEvent.isNeedTakeVideo()) {
                        GenEventVideoTask.getInstance(context).addVideoEvent(cameraMediaEvent);
                    }
                }
                cameraMediaEvent.isNeedTtsAlert();
                if (cameraMediaEvent.isNeedOPB()) {
                    // On non-TrackAirPro devices the MCU message goes out with alert type -1 and
                    // an empty data string.
                    int alertType = -1;
                    String data = "";
                    if (ProtocolControl.INSTANCE.isTrackAirPro()) {
                        alertType = AT_OUT.getTriggerSourceByEventType(cameraMediaEvent.mEventType);
                        if (cameraMediaEvent.mTagObject != null) {
                            data = cameraMediaEvent.mTagObject.toString();
                        }
                    }
                    OutputManager.getInstance().sendOutMessageToMcu(false, alertType, data);
                }
            }else{
                // Types 240 and 241 always go to the video task, with no record-mode or
                // isNeedTakeVideo check.
                Context context = Utils.getApp();
                GenEventVideoTask.getInstance(context).addVideoEvent(cameraMediaEvent);
            }
        }
    }
}
