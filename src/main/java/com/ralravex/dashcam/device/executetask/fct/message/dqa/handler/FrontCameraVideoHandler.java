/*
 * Handles control 10 of command 9016, the front-camera video check. It requires a mounted TF card,
 * then subscribes to the default EventBus and posts an FCTCameraEvent. The background-thread
 * subscriber replies dqa_cammera10_ok when a camera result arrives and unsubscribes.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.executetask.event.FCTCameraEvent;
import com.ralravex.dashcam.device.executetask.event.FCTCameraResultEvent;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <pre>
 *      desc   : 前置摄像头检测 录视频
 * </pre>
 */
@Handler(control = "10", value = "9016")
public class FrontCameraVideoHandler extends DQAHandler {
    @Override
    public boolean deal() {
        // Without a mounted card it replies "no tf card" and returns true, with no subscription,
        // so no ok reply can follow.
        if (TFCardStateManager.getInstance().isMounted()) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // The last argument is 10 here, where the photo check passes 0.
            EventBus.getDefault().post(new FCTCameraEvent(FCTCameraEvent.Event.VDO, 0, 10));
        } else {
            send("no tf card");
        }

        return true;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFCTCameraResultEvent(FCTCameraResultEvent event) {
        logger.Log_e("FrontCameraPhotoHandler  --- onFCTCameraResultEvent: " + event.toString());
        EventBus.getDefault().unregister(this);
        send("dqa_cammera10_ok", true);
    }
}
