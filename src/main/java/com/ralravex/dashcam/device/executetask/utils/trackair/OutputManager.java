/*
 * Keeps one shared instance that listens on the default EventBus and turns output settings into
 * messages for the MCU. Both subscribers run on a background thread and end in
 * sendOutMessageToMcu. The flag-based method sends seven string fields, read from the OUT config
 * when the flag is true and from the OPB config when it is false. The OPB path may first send an
 * OPB report and then stores the trigger source and parameter before reading the fields. The
 * overload with an id sends numeric values directly, without reading any config.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOUT;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_OUT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OutputManager {

    private static final String TAG = "OutputManager";

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this class, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingleHolder {
        private static final OutputManager INSTANCE = new OutputManager();
    }

    private OutputManager() {
        // Subscribing in the constructor means no events reach this object until getInstance has
        // been called at least once.
        EventBus.getDefault().register(this);
    }

    public static OutputManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(MessageOUT.At event) {
        // Always takes the OUT branch, where the -1 trigger source and empty parameter are not
        // used.
        sendOutMessageToMcu(true, -1, "");
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onProEventHandler(AT_OUT event) {
        Log.d(TAG, "--onProEventHandler--" + event.isParamChanged());
        // Only acts when the second parameter parses to 90; for example params {"a","90"} passes,
        // and {"a","5"} is ignored.
        if(event.params != null && Integer.parseInt(event.params[1]) == 90){
            // The constant goes first so a null output ID string counts as "not 0" instead of
            // throwing.
            if (!"0".equals(AT_OUT.getOutputIDStr(90))) {
                sendOutMessageToMcu(true, 90, "");
            }
        }
    }

    public void sendOutMessageToMcu(boolean isOUT, int triggerSource, String parameter) {
        LoggerUtil.d("010E", TAG, "sendOutMessageToMcu isOUT = " + isOUT);
        if (isOUT) {
            McuMessageFactory.getOUTMessage().send(
                    ProtocolControl.get(IProtocolConfig.OUT.class).getOutputStatusStr(),
                    ProtocolControl.get(IProtocolConfig.OUT.class).getDurationStr(),
                    ProtocolControl.get(IProtocolConfig.OUT.class).getToggleTimesStr(),
                    ProtocolControl.get(IProtocolConfig.OUT.class).getLongOperationStr(),
                    ProtocolControl.get(IProtocolConfig.OUT.class).getOutputEnableDefinitionStr(),
                    ProtocolControl.get(IProtocolConfig.OUT.class).getOutputReleaseDefinitionStr(),
                    ProtocolControl.get(IProtocolConfig.OUT.class).getWaveformStr());
        } else {
            // The OPB report is sent before the new trigger source and parameter are stored at the
            // next step.
            if (ProtocolControl.get(IProtocolConfig.OPB.class).isOPBReport()) {
                ProtocolControl.INSTANCE.REPORT.sendOPB();
            }
            // Must run before the getters below so the OPB fields reflect this trigger.
            ProtocolControl.get(IProtocolConfig.OPB.class).setTriggerSourceParameter(triggerSource, parameter);

            McuMessageFactory.getOUTMessage().send(
                    ProtocolControl.get(IProtocolConfig.OPB.class).getOutputStatusStr(),
                    ProtocolControl.get(IProtocolConfig.OPB.class).getDurationStr(),
                    ProtocolControl.get(IProtocolConfig.OPB.class).getToggleTimesStr(),
                    ProtocolControl.get(IProtocolConfig.OPB.class).getLongOperationStr(),
                    ProtocolControl.get(IProtocolConfig.OPB.class).getOutputEnableDefinitionStr(),
                    ProtocolControl.get(IProtocolConfig.OPB.class).getOutputReleaseDefinitionStr(),
                    ProtocolControl.get(IProtocolConfig.OPB.class).getWaveformStr());
        }
    }

    /**
     * The id is only written to the log and is not part of the message sent.
     */
    public void sendOutMessageToMcu(String id, int outputStatus, int duration, int toggleTimes) {
        LoggerUtil.d("010E", TAG, "sendOutMessageToMcu, id="+ id +
                ", outputStatus="+ outputStatus +
                ", duration="+ duration +
                ", toggleTimes=" + toggleTimes);
        // The fourth field is always sent as "0".
        McuMessageFactory.getOUTMessage().send(
                outputStatus, duration, toggleTimes, "0"
        );
    }

}
