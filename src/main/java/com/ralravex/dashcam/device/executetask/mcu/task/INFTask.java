/*
 * Re-sends the device's IMEI, ICCID and CFG password to the MCU whenever the event bus delivers
 * one of four update events. AT_EPS and MessageODP.At events, and AT_CFG and MessageCFG.At events
 * at priority 80, all lead to execute(). execute() reads the three values on an IO worker and
 * hands them to triggerResp, which passes them to the INF message. No state is kept between
 * events, so every event causes one full resend.
 */
package com.ralravex.dashcam.device.executetask.mcu.task;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageODP;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CFG;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_EPS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reports IMEI, ICCID and password to the MCU again after a CFG or ODP update.
 */
public class INFTask extends BaseTask {
    private Logger logger = LoggerFactory.getLogger("09", INFTask.class.getSimpleName());

    @Override
    protected boolean isRegisterEventBus() {
        // Reports true only while this instance is not yet subscribed on the default bus, so
        // asking again after registration yields false.
        return !EventBus.getDefault().isRegistered(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_EPS event) {
        // The argument is ignored by onODPUpdateEvent, so null is enough to route this event into
        // the same execute() call.
        onODPUpdateEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onODPUpdateEvent(MessageODP.At at) {
        execute();
    }


    /**
     * Priority 80 lets this handler receive the event before lower-priority subscribers on the
     * same thread mode.
     */
    @Subscribe(priority = 80, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_CFG event) {
        onCFGUpdateEvent(null);
    }

    @Subscribe(priority = 80, threadMode = ThreadMode.BACKGROUND)
    public void onCFGUpdateEvent(MessageCFG.At at) {
        execute();
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    protected void triggerResp(Object... objs) {
        // The values arrive in the order execute() supplies them: IMEI, ICCID, password.
        McuMessageFactory.getINFMessage().send(objs);
    }

    @Override
    protected void execute() {
        // The values are read inside the IO callback, so each send uses what is current when it
        // runs, not when the event was posted.
        RxUtil.runOnIo(o -> triggerResp(DeviceInformation.getInstance(Utils.getApp()).getImei(),
                DeviceInformation.getInstance(Utils.getApp()).getIcCid(),
                ProtocolControl.get(IProtocolConfig.CFG.class).getPassword()));
    }

    @Override
    public void stop() {

    }
}
