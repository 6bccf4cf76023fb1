/*
 * Tracks whether recording was triggered by an event and reports a recording status code built
 * from the front and back camera flags. A CameraMediaEvent that needs video sets the flag for any
 * event type except NONE, VDO_MERGE and SOD_MERGE. It then starts a timer for the configured event
 * recording time, and the timer clears the flag unless a newer event has arrived by then.
 * getRecorderType and the two by-events queries combine that flag with the shared recording flags
 * in TaskContants. The singleton registers itself with EventBus when it is created.
 */
package com.ralravex.dashcam.device.executetask.mcu.task;

import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 事件录像状态管理: 发生于前后两路
 */
public final class EventRecordCaptureTask {

    private Logger logger = LoggerFactory.getLogger("03", "EventRecordCaptureTask");
    private Disposable recordTimer;
    private volatile boolean isEventRecording = false;// 是否事件录像
    /**
     * Bumped on every handled event; each timer captures its own value, so a timer from an older
     * event does nothing when it fires.
     */
    private int recordGeneration = 0;

    private EventRecordCaptureTask() {
        EventBus.getDefault().register(this);
    }

    /**
     * Event state takes precedence. During an event with only the front camera recording the
     * result is 4. With no event and both cameras recording it is 3. During an event with neither
     * camera recording it is 0.
     */
    public int getRecorderType() {
        if (this.isEventRecording) {
            if (TaskContants.sIsBackRecording || TaskContants.sIsFrontRecording) {
                return RECStatus.EVENT_RECORDER;
            }
            return RECStatus.NOT_RECORD;
        }
        if (TaskContants.sIsBackRecording && TaskContants.sIsFrontRecording)
            return RECStatus.BACK_FRONT_RECORDER;
        if (TaskContants.sIsFrontRecording) {
            return RECStatus.FRONT_RECORDER;
        }
        if (TaskContants.sIsBackRecording) {
            return RECStatus.BACK_RECORDER;
        }
        return RECStatus.NOT_RECORD;
    }

    public boolean isFrontCameraRecordingByEvents() {
        if (this.isEventRecording) {
            return TaskContants.sIsFrontRecording;
        }
        return false;
    }

    public boolean isBackCameraRecordingByEvents() {
        if (this.isEventRecording) {
            return TaskContants.sIsBackRecording;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onEventHandler(CameraMediaEvent cameraMediaEvent) {
        // Events that don't need video leave the flag and timer untouched.
        if (!cameraMediaEvent.isNeedTakeVideo()) return;
        logger.Log_f("onEventHandler ---> cameraMediaEvent " + cameraMediaEvent + ", isEventRecording = " + isEventRecording);
        // The earlier timer is cancelled even when this event turns out not to count, which ends
        // the current event state at once.
        this.dispose();
        // Bumped before the type check, so a timer callback that has already started is also
        // ignored.
        final int generation = ++this.recordGeneration;
        // 事件类型 0、240、241 不计为事件录像
        if (cameraMediaEvent != null &&
                cameraMediaEvent.mEventType != CameraMediaEvent.EventType.NONE &&
                cameraMediaEvent.mEventType != CameraMediaEvent.EventType.VDO_MERGE &&
                cameraMediaEvent.mEventType != CameraMediaEvent.EventType.SOD_MERGE) {
            this.isEventRecording = true;
            // The second element of the configured pair is used as the duration in seconds.
            int time = ProtocolControl.get(IProtocolConfig.REC.class).getEventRecordingTime(cameraMediaEvent.mEventType).second;
            logger.Log_f("Event record " + time + "s and reset the status!!!");
            this.recordTimer = RxUtil.timer((long) time, TimeUnit.SECONDS).subscribe((aLong) -> {
                // Locks the same monitor as the handler, so the generation check and the clear
                // can't interleave with a new event.
                synchronized (this) {
                    if (generation != this.recordGeneration) return;
                    logger.Log_f("The event record completely, reset the status!!!");
                    this.isEventRecording = false;
                }
            });
        } else {
            this.isEventRecording = false;
        }
    }

    private void dispose() {
        if (this.recordTimer != null && !this.recordTimer.isDisposed()) {
            this.recordTimer.dispose();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RECStatus {
        int NOT_RECORD = 0;   //  00：表示没有录像
        int FRONT_RECORDER = 1;   //  01b：表示前方相机正在录像
        int BACK_RECORDER = 2;   //  10b：表示后方相机正在录像
        int BACK_FRONT_RECORDER = 3;   //  11b：表示两路相机都在录像
        int EVENT_RECORDER = 4;   //  100b：事件触发录像
        /**
         * 8 is not returned by getRecorderType.
         */
        int CAMERA_ERROR = 8;// 模块异常
    }

    /**
     * The holder class creates the instance on first use; creating it registers the instance with
     * EventBus.
     */
    public static EventRecordCaptureTask getInstance() {
        return SingleInstanceHolder.instance;
    }

    private static class SingleInstanceHolder {
        private static final EventRecordCaptureTask instance = new EventRecordCaptureTask();
    }
}
