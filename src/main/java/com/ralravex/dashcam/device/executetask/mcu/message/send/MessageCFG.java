/*
 * Builds the CFG configuration line that goes to the main board. Each send reads the LED,
 * auxiliary-power and battery-charge strings from CFGUpdateTask, the ODP voltages and debounce
 * times from ProtocolControl, and a local log switch, then logs all nine values and hands them to
 * the base send in one call. The log switch lives in this Ack instance. setMcuLog changes it and
 * resends at once, and the static setMcuLogOpen reaches the instance held by McuMessageFactory, so
 * callers need no reference of their own.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.common.utils.LoggerControl;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.mcu.task.CFGUpdateTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import java.util.Locale;

public class MessageCFG {

    @Command("CFG")
    public static class Ack extends BaseMcuAckMessage {
        private static final String TAG = "MessageCFG.Ack";

        /**
         * 主板日志调试开关
         */
        //todo:作为配置进行持久化保存
        private boolean isMcuLogOpen = LoggerControl.getInstance().isIsMCULog();

        @Override
        public boolean send() {

            String ledSwitch = CFGUpdateTask.getInstance().isLedOn();
            String auxiliaryPowerSave = CFGUpdateTask.getInstance().batterSupplyMode();
            String autoChargeBattery = CFGUpdateTask.getInstance().batteryCharge();
            // When ODP is disabled, the threshold and its timeout go out as 0. The protect
            // threshold and protect timeout below are sent whether or not ODP is enabled.
            int odpThreshold = ProtocolControl.get(IProtocolConfig.ODP.class).isEnable() ?
                    ProtocolControl.get(IProtocolConfig.ODP.class).getThresholdVoltage() : 0;
            long odpTimeout = ProtocolControl.get(IProtocolConfig.ODP.class).isEnable() ?
                    ProtocolControl.get(IProtocolConfig.ODP.class).getDebounceTimeMillis() : 0;
            // Encodes the boolean as byte 1 (OPEN) or 0 (CLOSE) for the outgoing line.
            byte mcuLogSwitch = isMcuLogOpen ? McuLogSwitch.OPEN : McuLogSwitch.CLOSE;
            int odpProtect = ProtocolControl.get(IProtocolConfig.ODP.class).getProtectThresholdVoltage();
            long odpProtectTimeout = ProtocolControl.get(IProtocolConfig.ODP.class).getProtectDebounceTimeMillis();
            // A fixed 10000 on every send, not read from any configuration.
            int wifiWakeupInterval = 10000;
            LoggerUtil.f("09", TAG, String.format(Locale.getDefault(), "%s: %s,%s,%s,%d,%d,%d,%d,%d,%d",cmd,ledSwitch,auxiliaryPowerSave,autoChargeBattery,odpThreshold,odpTimeout,mcuLogSwitch,odpProtect,odpProtectTimeout,wifiWakeupInterval)
            );
            // The nine values are passed in the same order as the log line above, so a field added
            // to one should be added at the same position in the other.
            send(ledSwitch,auxiliaryPowerSave,autoChargeBattery,odpThreshold,odpTimeout,mcuLogSwitch,odpProtect,odpProtectTimeout,wifiWakeupInterval);
            // Reports true without looking at the outcome of the base send.
            return true;
        }


        public boolean isMcuLogOpen() {
            return isMcuLogOpen;
        }

        /**
         * 设置MCU是否打开YLog日志
         * @param isMcuLog 状态
         */
        public void setMcuLog(boolean isMcuLog) {
            //保存设置：todo
            this.isMcuLogOpen = isMcuLog;

            //更新主板设置
            send();
        }

        /**
         * Casts whatever getCFGMessage returns to Ack, so this works only while the factory hands
         * back this Ack type.
         */
        public static void setMcuLogOpen(boolean mcuLogOpen) {
            ((Ack) McuMessageFactory.getCFGMessage()).setMcuLog(mcuLogOpen);

        }

        /**
         * Byte encoding used for mcuLogSwitch on the outgoing line.
         */
        private @interface McuLogSwitch {
            byte CLOSE = 0;
            byte OPEN = 1;
        }
    }

}
