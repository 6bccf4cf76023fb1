/*
 * Handles control 2 of command 9016, the back-camera photo check. deal() replies with an error at
 * once when TaskContants.sIsBackDetect is false. Otherwise it subscribes this handler to the
 * default EventBus and posts an FCTCameraEvent. The success reply is sent later from
 * onFCTCameraResultEvent on a background thread, which also unsubscribes.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.event.FCTCameraEvent;
import com.ralravex.dashcam.device.executetask.event.FCTCameraResultEvent;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <pre>
 *      desc   : 后置摄像头检测
 * </pre>
 */
@Handler(control = "2", value = "9016")
public class BackCameraPhotoHandler extends DQAHandler {
    @Override
    public boolean deal() {
        if (!TaskContants.sIsBackDetect) { // 未检测到后摄，直接返回error
            sendError();
            return false;
        }

        // The isRegistered guard lets a repeated command reuse the existing subscription, because
        // EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        EventBus.getDefault().post(new FCTCameraEvent(FCTCameraEvent.Event.VDO, 1, 0));

        return true;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFCTCameraResultEvent(FCTCameraResultEvent event) {
        logger.Log_e("FrontCameraPhotoHandler  --- onFCTCameraResultEvent: " + event.toString());
        // Unregistering on the first result consumes one result per request. The event's contents
        // are not inspected, so any FCTCameraResultEvent on the bus produces the ok reply.
        EventBus.getDefault().unregister(this);
        send("dqa_cammera2_ok", true);
    }
}
