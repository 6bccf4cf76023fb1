/*
 * Handles control 11 of command 9016, the back-camera video check. It fails fast without a
 * detected back camera and needs a mounted TF card. It then subscribes to the default EventBus,
 * posts an FCTCameraEvent, and replies dqa_cammera11_ok from the background-thread subscriber when
 * a camera result arrives.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.common.data.TFCardStateManager;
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
 *      desc   : 后置摄像头检测 录视频
 * </pre>
 */
@Handler(control = "11", value = "9016")
public class BackCameraVideoHandler extends DQAHandler {
    @Override
    public boolean deal() {
        if (!TaskContants.sIsBackDetect) { // 未检测到后摄，直接返回error
            sendError();
            return false;
        }

        // Without a mounted TF card it replies "no tf card" and still returns true, and it posts
        // no event or subscription, so no later ok reply follows.
        if (TFCardStateManager.getInstance().isMounted()) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // Compared with the back-camera photo request, only the last argument differs: 10 here
            // instead of 0.
            EventBus.getDefault().post(new FCTCameraEvent(FCTCameraEvent.Event.VDO, 1, 10));
        } else {
            send("no tf card");
        }

        return true;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFCTCameraResultEvent(FCTCameraResultEvent event) {
        logger.Log_e("BackCameraVideoHandler  --- onFCTCameraResultEvent: " + event.toString());
        // It unsubscribes before replying, so a later result event does not produce a second reply
        // for the same request.
        EventBus.getDefault().unregister(this);
        send("dqa_cammera11_ok", true);
    }
}
