/*
 * Checks CAN alarm rules, one rule per configured group, against the latest CANData00 values. The
 * singleton is registered on EventBus; each MessageCLT event reruns it. refreshParameter rebuilds
 * the rule list from enabled groups 0 to 19, and execute tests each rule's three mask stages in
 * order. A rule whose stages all pass fires once, either at once or after a debounce timer,
 * through triggerResp. triggerResp sends a CLT response and may drive an output through
 * OutputManager. When a stage fails, the rule's timer is cancelled and its alarm flag is cleared,
 * so it can fire again later.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData00;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.DoubleLongUnitEntity;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCLT;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventCLT;
import com.ralravex.dashcam.device.executetask.utils.trackair.OutputManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public class CANAlarmTask extends BaseTask {
    /**
     * Creating this eager singleton runs the BaseTask constructor, which registers it on EventBus
     * because isRegisterEventBus returns true.
     */
    public static final CANAlarmTask INSTANCE = new CANAlarmTask();

    /**
     * A copy-on-write list lets execute iterate over a snapshot while refreshParameter clears and
     * refills it.
     */
    private final CopyOnWriteArrayList<AlarmParams> alarmParamsList = new CopyOnWriteArrayList<>();
    private static final String TAG = "CANAlarmTask";

    private CANAlarmTask() {
    }

    @Override
    protected void refreshParameter() {
        // Existing rules are released first so their pending debounce timers cannot still fire for
        // settings that have been replaced.
        for (AlarmParams alarmParams : alarmParamsList) {
            alarmParams.release();
        }
        alarmParamsList.clear();
        // Group IDs are the decimal strings "0" through "19".
        for (byte i = 0; i <= 19; i++) {
            String groupID = String.valueOf(i);
            if (MessageCLT.isEnable(groupID)) {
                long alarmMask1 = MessageCLT.getAlarmMask1(groupID);
                long alarmMask2 = MessageCLT.getAlarmMask2(groupID);
                long alarmMask3 = MessageCLT.getAlarmMask3(groupID);
                // A group whose masks are all zero is skipped, because checkAlarm passes a zero
                // mask and such a rule would fire every time.
                if (alarmMask1 != 0 || alarmMask2 != 0 || alarmMask3 != 0) {
                    AlarmParams params = new AlarmParams(groupID,
                            alarmMask1,
                            alarmMask2,
                            alarmMask3,
                            MessageCLT.getHighRPMThreshold(groupID),
                            MessageCLT.getLowRPMThreshold(groupID),
                            MessageCLT.getVehicleSpeedHighThreshold(groupID),
                            MessageCLT.getVehicleSpeedLowThreshold(groupID),
                            MessageCLT.getDebounceTime(groupID));
                    alarmParamsList.add(params);
                }
            }
        }
        LoggerUtil.w("0612", TAG, "alarm task list=" + alarmParamsList);
    }

    @Override
    protected void triggerResp(Object... o) {
        RespEventCLT respCLT = TrackAirMessageFactory.getResp("CLT");
        // Without an argument, the response keeps whatever groupID the factory gave it.
        if (o.length > 0) {
            respCLT.groupID = (String) o[0];
        }
        LoggerUtil.w("0612", TAG, "trigger CLT by group ID=" + respCLT.groupID);
        respCLT.send();

        String outputID = MessageCLT.getOutputIDStr(respCLT.groupID);
        int outputStatus = MessageCLT.getOutputStatus(respCLT.groupID);
        int duration = MessageCLT.getDuration(respCLT.groupID);
        int pulsesNumber = MessageCLT.getToggleTimes(respCLT.groupID);
        // Output settings are read for the same group; an output ID of "0" means no output is
        // driven.
        if (!"0".equals(outputID)) {
            OutputManager.getInstance().sendOutMessageToMcu(outputID, outputStatus, duration, pulsesNumber);
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public void stop() {

    }

    @Subscribe
    public void onEvent(MessageCLT e) {
        // A configuration message rebuilds the rules and evaluates them again at once.
        runTask();
    }

    @Override
    public void execute() {
        if (alarmParamsList.isEmpty()) {
            return;
        }

        CANData00 data = CANData00.getInstance();
        DoubleLongUnitEntity detailedInformationIndicators = data.getDetailedInformationIndicators();
        DoubleLongUnitEntity doors = data.getDoors();
        DoubleLongUnitEntity lights = data.getLights();
        DoubleLongUnitEntity engineSpeed = data.getEngineSpeed();
        DoubleLongUnitEntity vehicleSpeed = data.getVehicleSpeed();

        for (AlarmParams alarmParams : alarmParamsList) {
            // A missing CAN value counts as 0, so any stage whose mask needs a set bit fails.
            boolean trigger = alarmParams.checkAlarm1((detailedInformationIndicators != null) ? detailedInformationIndicators.getLongValue() : 0);
            if (trigger) {
                trigger = alarmParams.checkAlarm2((doors != null) ? doors.getLongValue() : 0, (lights != null) ? lights.getLongValue() : 0);
                if (trigger) {
                    trigger = alarmParams.checkAlarm3((engineSpeed != null) ? engineSpeed.getLongValue() : 0, (vehicleSpeed != null) ? vehicleSpeed.getLongValue() : 0);
                    if (trigger) {
                        // A rule that has already fired is not fired again while its conditions
                        // keep holding; tryTriggerAlarm also ignores calls while a timer is
                        // pending.
                        if (!alarmParams.alarm) {
                            alarmParams.tryTriggerAlarm();
                        }
                        continue;
                    }
                }
            }
            // Reached whenever any stage fails; this cancels a pending debounce and clears the
            // alarm flag.
            alarmParams.stop();
        }
    }

    private class AlarmParams {
        /**
         * Each valid mask limits which mask bits are tested. The max-bit counts are inclusive loop
         * bounds: bits 0 to 28, 0 to 21 and 0 to 7.
         */
        private static final int VALID_ALARM_MASK1 = 0b00011111_11111111_11111111_11111111;
        private static final int VALID_ALARM_MASK2 = 0b00111111_00000000_00111111;
        private static final int VALID_ALARM_MASK3 = 0b11111111;
        private static final int ALARM1_MAX_BITS = 28;
        private static final int ALARM2_MAX_BITS = 21;
        private static final int ALARM3_MAX_BITS = 7;

        private final String groupID;

        /**
         * CAN Alarm Mask 1
         */
        private final long alarmMask1;

        /**
         * CAN Alarm Mask 2
         */
        private final long alarmMask2;

        /**
         * CAN Alarm Mask 3
         */
        private final long alarmMask3;

        /**
         * Engine RPM High Threshold, unit: RPM
         */
        private final int highRPM;

        /**
         * Engine RPM Low Threshold, unit: RPM
         */
        private final int lowRPM;

        /**
         * Vehicle Speed High Threshold, unit: km/h
         */
        private final int highVehicleSpeed;

        /**
         * Vehicle Speed Low Threshold, unit: km/h
         */
        private final int lowVehicleSpeed;

        /**
         * Debounce Time
         */
        private final int debounceTime;

        private Disposable disposable;
        /**
         * Set once the rule has fired and cleared by stop; execute reads it to fire only once per
         * continuous alarm condition.
         */
        public boolean alarm;

        public AlarmParams(String groupID, long alarmMask1, long alarmMask2, long alarmMask3, int highRPM, int lowRPM, int highVehicleSpeed, int lowVehicleSpeed, int debounceTime) {
            this.groupID = groupID;
            this.alarmMask1 = alarmMask1;
            this.alarmMask2 = alarmMask2;
            this.alarmMask3 = alarmMask3;
            this.highRPM = highRPM;
            this.lowRPM = lowRPM;
            this.highVehicleSpeed = highVehicleSpeed;
            this.lowVehicleSpeed = lowVehicleSpeed;
            this.debounceTime = debounceTime;
        }

        public void stop() {
            if (disposable != null) {
                LoggerUtil.d("0612", TAG, "cancel timer by group ID=" + groupID);
                disposable.dispose();
                disposable = null;
            }
            alarm = false;
        }

        public void release() {
            stop();
        }

        public void tryTriggerAlarm() {
            if (disposable == null) {
                // A debounce of 0 or less fires immediately. Otherwise a timer of debounceTime
                // seconds fires unless a failing check calls stop first. For example, with a
                // debounce of 5 the conditions must not fail any execute run during those 5 s.
                if (debounceTime <= 0) {
                    alarm = true;
                    triggerResp(groupID);
                } else {
                    LoggerUtil.d("0612", TAG, "create timer by group ID=" + groupID);
                    disposable = RxUtil.timer(debounceTime, TimeUnit.SECONDS, e -> {
                        alarm = true;
                        triggerResp(groupID);
                    });
                }
            }
        }

        /**
         * A zero mask passes. Otherwise the check fails at the first bit that is set in both the
         * mask and the valid mask but clear in the value. Example: mask 0b101 with value 0b100
         * fails on bit 0.
         */
        private static boolean checkAlarm(long mask, long validBit, long value, int maxBitsToCheck) {
            if (mask == 0) {
                return true;
            }
            for (int bitToSetOrReset = 0; maxBitsToCheck >= bitToSetOrReset; bitToSetOrReset++) {
                if (ByteUtils.isBitEnable(mask, bitToSetOrReset) && ByteUtils.isBitEnable(validBit, bitToSetOrReset) && !ByteUtils.isBitEnable(value, bitToSetOrReset)) {
                    return false;
                }
            }
            return true;
        }

        public boolean checkAlarm1(long detailedInformationIndicators) {
            return checkAlarm(alarmMask1, VALID_ALARM_MASK1, detailedInformationIndicators, ALARM1_MAX_BITS);
        }

        public boolean checkAlarm2(long doors, long lights) {
            // Keeps the low 16 bits of lights in bits 0 to 15 and the low 16 bits of doors in bits
            // 16 to 31. Example: doors 0x3 and lights 0x5 give 0x30005. The valid mask tests bits
            // 0 to 5 for lights and bits 16 to 21 for doors.
            long value = lights << 48;
            value = value >>> 48;
            value |= doors << 48 >>> 48 << 16;
            return checkAlarm(alarmMask2, VALID_ALARM_MASK2, value, ALARM2_MAX_BITS);
        }

        public boolean checkAlarm3(long engineSpeed, long vehicleSpeed) {
            int value = 0;
            // Each comparison sets exactly one bit of a pair, so a mask can require either side.
            // Bits 3/2 mean RPM at or above / below the high threshold, and bits 1/0 the same for
            // the low threshold. Bits 7/6 and 5/4 do this for speed. Example: RPM 3000 with high
            // 2500 and low 800 sets 0x08|0x02.
            value |= (engineSpeed >= highRPM) ? 0x08 : 0x04;
            value |= (engineSpeed >= lowRPM) ? 0x02 : 0x01;
            value |= (vehicleSpeed >= highVehicleSpeed) ? 0x80 : 0x40;
            value |= (vehicleSpeed >= lowVehicleSpeed) ? 0x20 : 0x10;
            return checkAlarm(alarmMask3, VALID_ALARM_MASK3, value, ALARM3_MAX_BITS);
        }

        @Override
        public String toString() {
            return "AlarmParams{" +
                    "groupID='" + groupID + '\'' +
                    ", alarmMask1=" + NumberUtils.toHexString(alarmMask1, 8) +
                    ", alarmMask2=" + NumberUtils.toHexString(alarmMask2, 8) +
                    ", alarmMask3=" + NumberUtils.toHexString(alarmMask3, 8) +
                    ", highRPM=" + highRPM +
                    ", lowRPM=" + lowRPM +
                    ", highVehicleSpeed=" + highVehicleSpeed +
                    "km/h, lowVehicleSpeed=" + lowVehicleSpeed +
                    "km/h, debounceTime=" + debounceTime +
                    '}';
        }
    }
}
