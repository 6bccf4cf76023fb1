/*
 * Picks which RS232Listener drives the serial port at a fixed device path, then opens it with the
 * URT port settings. The single instance registers with EventBus on creation, and each MessageURT
 * or MessageCAN event reruns execute on a background thread. execute always closes the port first,
 * so a mode change or disabled feature leaves the port closed and the previous listener released.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCAN;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageURT;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.URTCameraCommunicator;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.URTCameraTask;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RS232Task extends BaseTask {

    public static final String TAG = "RS232Task";
    private static final String RS232_PATH = "/dev/ttyHSL1";

    public static final RS232Task INSTANCE = new RS232Task();

    private RS232Task() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    protected void execute() {
        IProtocolConfig.URT config = ProtocolControl.get(IProtocolConfig.URT.class);
        // Closing first also releases the current listener, so a listener's EventBus registrations
        // and CAN connection never outlive a mode switch.
        RS232ConnectionManager.INSTANCE.close();
        if ("1".equals(config.getWorkingMode())) {
            LoggerUtil.w("060F", TAG, "use for Transfer");
            RS232ConnectionManager.INSTANCE.setListener(new URTTransferDAT(RS232ConnectionManager.INSTANCE));
        } else if ("12".equals(config.getWorkingMode())) {
            IProtocolConfig.CAN canConfig = ProtocolControl.get(IProtocolConfig.CAN.class);
            // The CAN listener is used only when CAN is enabled and not set to use BLE; otherwise
            // the port stays closed after the close above.
            if (!canConfig.isEnable()) {
                return;
            }
            if (canConfig.isBleCommunicationType()) {
                return;
            }
            LoggerUtil.w("060F", TAG, "use for CANBUS");
            RS232ConnectionManager.INSTANCE.setListener(new CanBusSTD(RS232ConnectionManager.INSTANCE));
        } else if ("9".equals(config.getWorkingMode())) {
            LoggerUtil.w("060F", TAG, "use for Camera");
            URTCameraTask.getInstance();
            RS232ConnectionManager.INSTANCE.setListener(URTCameraCommunicator.getInstance());
        } else {
            // An unrecognised working mode leaves the port closed with no listener, which also
            // keeps open from throwing on a null listener.
            return;
        }

        // onOpened runs only after a successful open, on whichever listener the mode selected.
        if (RS232ConnectionManager.INSTANCE.open(RS232_PATH,
                config.getBaudRate(), config.getStopBits(), config.getDataBits(), config.getParityBits(), config.getFlowControl())) {
            RS232Listener listener = RS232ConnectionManager.INSTANCE.getListener();
            if (listener != null) {
                listener.onOpened();
            }
        }
    }

    /**
     * Both config events rerun the full selection, so changes to either the URT or the CAN
     * settings take effect.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageURT message) {
        execute();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageCAN message) {
        execute();
    }

    @Override
    public void stop() {

    }

    @Override
    protected void triggerResp(Object... params) {

    }
}
