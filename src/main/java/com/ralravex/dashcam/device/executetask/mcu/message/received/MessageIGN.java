/*
 * Handles ignition state lines from the MCU. Each valid status, 0 to 3, is saved to
 * GlobalConfigShare. It is passed to VirtualIgnitionCheckTask when the VMS protocol config enables
 * virtual ignition checking, and it is passed to McuTaskControlManager before the OK reply. When
 * ignition-by-cigar is configured and IgnitionManager reports ignition off, a 5 second timer
 * checks again and shuts the device down if ignition is still off.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.received;

import androidx.annotation.IntDef;

import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAtMessage;
import com.ralravex.dashcam.device.executetask.trackair.task.VirtualIgnitionCheckTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.command.Command;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * <pre>
 * desc   : 点火状态
 * </pre>
 */
public class MessageIGN {

    @Command("IGN")
    public static class At extends BaseMcuAtMessage {

        /**
         * Hides the inherited logger: code in this class logs under this tag, while inherited
         * methods such as deal still use the base class's logger.
         */
        private Logger logger = LoggerFactory.getLogger("0909", "MessageIGN");

        @Override
        public void internalDeal() {

            // When reached through deal, checkParams has already limited params[0] to one digit
            // from 0 to 3, so this parse does not fail.
            int ignStatus = Integer.parseInt(params[0]);

            IProtocolConfig.VMS vms = ProtocolControl.get(IProtocolConfig.VMS.class);

            boolean virtualIgnEnable = vms.isIgnitionCheckByVirtual();
            GlobalConfigShare.saveIgnStatus(Utils.getApp(),ignStatus);

            boolean isIgnitionByCigar = vms.isIgnitionByCigar();
            logger.Log_f("ignStatus=" + params[0] + ",virtual=" + virtualIgnEnable);
            if (virtualIgnEnable) {
                VirtualIgnitionCheckTask.getInstance().notify(ignStatus);
            }

            McuTaskControlManager.getInstance().onIgnChanged(ignStatus);
            resultOk();

            // The 5 second wait and the second isIgnitionOn check mean that a brief drop in
            // ignition does not power the device off. The OK reply has already been sent before
            // the timer starts.
            if (!IgnitionManager.getInstance().isIgnitionOn()&&isIgnitionByCigar) {
                RxUtil.timer(5, TimeUnit.SECONDS, aLong -> {
                    if (!IgnitionManager.getInstance().isIgnitionOn()) {
                        logger.Log_f("isIgnitionByCigar=true,will power off");
                        RebootManager.shutdown();
                    }
                });
            }
        }

        @Override
        public boolean checkParams() {
            return params != null
                    && params.length >= 1
                    && Pattern.compile("^[0-3]$")
                    .matcher(Objects.requireNonNull(params[0])).matches();
        }
    }

    /**
     * <pre>
     * desc   : 0:ACC OFF (ignition off)
     *          1:ACC ON (ignition on)
     *          2:virtual ACC offline
     *          3:virtual ACC online
     * </pre>
     */
    @SuppressWarnings({"unused", "MismatchedQueryAndUpdateOfCollection"})
    @IntDef(
            {
                    IgnStatus.IGNITION_OFF,
                    IgnStatus.IGNITION_ON,
                    IgnStatus.VIRTUAL_IGNITION_OFF,
                    IgnStatus.VIRTUAL_IGNITION_ON,
            }
    )
    public @interface IgnStatus {
        /**
         * ACC OFF (ignition off)
         */
        int IGNITION_OFF = 0x0;
        /**
         * ACC ON (ignition on)
         */
        int IGNITION_ON = 0x01;

        int VIRTUAL_IGNITION_OFF = 0x02;

        int VIRTUAL_IGNITION_ON = 0x03;
    }

}
