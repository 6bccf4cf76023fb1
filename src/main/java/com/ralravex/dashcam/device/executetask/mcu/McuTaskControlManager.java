/*
 * Tracks the ignition and power reports that come from the MCU and passes them on to the ignition,
 * backup battery and external power managers. One shared instance keeps the last ignition status
 * and power readings. onIgnChanged and onPwrChanged drop repeated reports and update that state.
 * Once both kinds of report have arrived, checkInit runs a single startup pass that decides
 * whether ignition and power events may be sent. After that pass, each later change goes straight
 * to IgnitionManager or handlePowerStatus. init must run first, so that the serial port service is
 * bound and RDYTask is run.
 */
package com.ralravex.dashcam.device.executetask.mcu;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.dispatch.CrashReceiver;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.utils.MTLogUtil;
import com.ralravex.dashcam.device.executetask.managetool.ManageToolMessageDispatcher;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessageIGN.IgnStatus;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessagePWR.ChargeStatus;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessagePWR.PowerStatus;
import com.ralravex.dashcam.device.executetask.mcu.slp.SleepManager;
import com.ralravex.dashcam.device.executetask.mcu.task.RDYTask;
import com.ralravex.dashcam.device.executetask.trackair.task.CachePSGHandleTask;
import com.ralravex.dashcam.device.executetask.trackair.task.TimedTaskManager;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.FFCManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PDSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;

import java.util.concurrent.TimeUnit;

public class McuTaskControlManager {

    private static final String KEY_POWER_STATUS_FROM_MCU = "KEY_POWER_STATUS_FROM_MCU";
    private static final String TAG = "McuTask";
    private static final McuTaskControlManager instance = new McuTaskControlManager();
    /**
     * The first ignition report sets mIsIGNInit and the first power report sets mIsPWRInit;
     * checkInit sets mIsInit once, when both are true, and nothing here clears it again.
     */
    private volatile boolean mIsInit, mIsIGNInit, mIsPWRInit;
    /**
     * -1000 means no ignition report has been stored yet; reRunRDY puts it back so the next report
     * is not dropped as a repeat.
     */
    private volatile int mIgnStatus = -1000;
    /**
     * These cached readings start at sentinel values; onPwrChanged also resets the voltages and
     * the percent to them whenever the power status text changes.
     */
    private int mChargeStatus = -1000;
    private String mPowerStatus = "";
    private int mExternalPowerVoltage = -1000;
    private int mBatteryVoltage = -1000;
    private byte mBatteryPercent = -100;
    private final BackupBatteryManager mBackupBattery = BackupBatteryManager.getInstance();
    private final ExternalPowerManager mExternalPower = ExternalPowerManager.getInstance();
    /**
     * Set during the startup pass and read through the getters: whether the power status differs
     * from the persisted one, and whether ignition differs from IgnitionManager's state.
     */
    private volatile boolean mIsPowerChangedWhenInit = false;
    private volatile boolean mIsIgnitionChangedWhenInit = false;
    /**
     * Decides whether the startup ignitionOn/ignitionOff call is told to send its event;
     * onIgnChanged does not use it after init.
     */
    private volatile boolean isTriggerIgnEvent = false;
    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    private volatile int mOutLevel = 0;

    private McuTaskControlManager() {
    }


    /**
     * The callback given to the bind sets up logging, FFC, timed tasks and screen on/off handling,
     * and runs RDYTask last, after those are ready.
     */
    public void init() {
        CommunicationManager communicationManager = CommunicationManager.getInstance(Utils.getApp());
        communicationManager.bindSerialPortMessageService(new ManageToolMessageDispatcher(communicationManager), () -> {
            MTLogUtil.init();
            FFCManager.getInstance().init();
            TimedTaskManager.getInstance().init(false);
            ScreenOnOffManager.getInstance().init();
            RDYTask.getInstance().runTask();
        });
    }

    public boolean isCrash() {
        return CrashReceiver.isCrash();
    }

    /**
     * Any later status other than -1000 then counts as new, so onIgnChanged reapplies the ignition
     * state after RDYTask runs again.
     */
    public void reRunRDY() {
        mIgnStatus = -1000;
        RDYTask.getInstance().reRunTask();
    }

    public String getPowerStatus() {
        return mPowerStatus;
    }

    public int getOutLevel() {
        return mOutLevel;
    }

    public void setOutLevel(int outlevel) {
        this.mOutLevel = outlevel;
    }

    public void onIgnChanged(int status) {
        if (status == mIgnStatus) {
            return;
        }

        // Read before anything is updated, so sendPowerOnOrOff is true only when on/off really
        // flips; a switch from IGNITION_ON to VIRTUAL_IGNITION_ON is a new status, but it sends no
        // power on/off.
        boolean lastIgnition = IgnitionManager.getInstance().isIgnitionOn();
        boolean isIgnition = status == IgnStatus.IGNITION_ON || status == IgnStatus.VIRTUAL_IGNITION_ON;
        LoggerUtil.i("0909", TAG, "Last ign=" + lastIgnition + ", curr ign=" + isIgnition);
        if (isIgnition) {
            // Scheduled on every ignition-on report, real or virtual, with a 5 second delay.
            RxUtil.timer(5, TimeUnit.SECONDS, second -> CachePSGHandleTask.getInstance().notifyKeepPSGEvent(false));
        }


        // Stored even before init, so that checkInit works from the latest ignition status.
        mIsIGNInit = true;
        mIgnStatus = status;
        if (mIsInit) {
            boolean sendPowerOnOrOff = isIgnition != lastIgnition;
            boolean isVirtualIgnStatus = (mIgnStatus == IgnStatus.VIRTUAL_IGNITION_ON) || (mIgnStatus == IgnStatus.VIRTUAL_IGNITION_OFF);
            if (isIgnition) {
                IgnitionManager.getInstance().ignitionOn(sendPowerOnOrOff, isVirtualIgnStatus);
            } else {
                IgnitionManager.getInstance().ignitionOff(sendPowerOnOrOff, isVirtualIgnStatus);
            }
        } else {
            // Before init the report is not applied; checkInit applies it once a power report has
            // also arrived.
            checkInit();
        }

    }

    /**
     * Synchronized so that the compare, notify and store steps on the cached readings are not
     * interleaved between callers.
     */
    public synchronized void onPwrChanged(int charge, String powerStatus, int powerVoltage, int batteryVoltage, byte batteryPercent) {
        // A new status text forces the voltage and percent comparisons below to differ. For
        // example, if the status changes but the external voltage stays at 12000, the cache is now
        // -1000, so onVoltage(12000) is still sent.
        if (!mPowerStatus.equals(powerStatus)) {
            mBatteryPercent = -100;
            mBatteryVoltage = -1000;
            mExternalPowerVoltage = -1000;
        }
        // A report identical to the cache is ignored, with no log and no forwarding.
        if (charge == mChargeStatus &&
                mPowerStatus.equals(powerStatus) &&
                powerVoltage == mExternalPowerVoltage &&
                mBatteryVoltage == batteryVoltage &&
                mBatteryPercent == batteryPercent) {
            return;
        }

        if (mExternalPowerVoltage != powerVoltage) {
            mExternalPower.onVoltage(powerVoltage);
        }

        if (mBatteryVoltage != batteryVoltage) {
            mBackupBattery.onVoltage(batteryVoltage);
        }

        if (mBatteryPercent != batteryPercent) {
            mBackupBattery.onPowerPercent(batteryPercent);
        }

        // Charging is forwarded only when the backup battery's own state disagrees, so repeated
        // charging reports do not call onCharging again.
        if (mChargeStatus != charge) {
            boolean isCharging = ChargeStatus.CHARGING == charge;
            boolean currCharging = mBackupBattery.isCharging();
            if (isCharging) {
                if (!currCharging) {
                    mBackupBattery.onCharging(true);
                }
            } else {
                if (currCharging) {
                    mBackupBattery.onCharging(false);
                }
            }
        }

        LoggerUtil.i("0908", TAG, "charge=" + charge + ", status=" + powerStatus + ", power=" + powerVoltage + ", battery=" + batteryVoltage + ", percent=" + batteryPercent);

        // Computed before mPowerStatus is overwritten; afterwards the comparison would always be
        // false.
        boolean isPowerStatusChanged = !mPowerStatus.equals(powerStatus);
        mIsPWRInit = true;
        mChargeStatus = charge;
        mPowerStatus = powerStatus;
        mExternalPowerVoltage = powerVoltage;
        mBatteryVoltage = batteryVoltage;
        mBatteryPercent = batteryPercent;

        if (mIsInit) {
            handlePowerStatus(false, isPowerStatusChanged);
        } else {
            checkInit();
        }
    }

    /**
     * Returns at once unless the status changed. The startup pass passes true for both flags, so
     * the status is always evaluated there.
     */
    private void handlePowerStatus(boolean isInit, boolean isPowerStatusChanged) {
        if (!isPowerStatusChanged) {
            return;
        }

        if (isInit) {
            // The last status seen is persisted; during startup it is compared with the current
            // one, and any difference is saved and remembered in mIsPowerChangedWhenInit.
            String lastPowerStatus = DefMMKV.instance().get(KEY_POWER_STATUS_FROM_MCU);
            if (!mPowerStatus.equals(lastPowerStatus)) {
                LoggerUtil.f("0908", TAG, "Power status changed, current=" + mPowerStatus + ", last=" + lastPowerStatus);
                mIsPowerChangedWhenInit = true;

                DefMMKV.instance().save(KEY_POWER_STATUS_FROM_MCU, mPowerStatus);
            } else {
                mIsPowerChangedWhenInit = false;
            }
        }

        // isPermit can only be true on the startup pass, when the last state was boot and PDS
        // allows main power status messages; on later changes it is always false.
        boolean isPermit = isInit && SaveStateManager.getInstance().isLastStateBoot() && PDSManager.isSendMainPowerStatus();
        if (isInit && !isPermit) {
            LoggerUtil.f("0105", TAG, "PDS not allow send MPN or MPF");
        }

        boolean lastBatteryConnected = this.mBackupBattery.isConnected();
        boolean lastBatteryPowerLow = this.mBackupBattery.isPowerLow();
        boolean lastPowerConnected = this.mExternalPower.isConnected();
        LoggerUtil.i(
                "0908",
                TAG,
                "lastBatteryConnected=" + lastBatteryConnected +
                        ", lastBatteryPowerLow=" + lastBatteryPowerLow +
                        ", lastPowerConnected=" + lastPowerConnected +
                        ", lastPowerLow=" + this.mExternalPower.isPowerLow()
        );

        // In every onConnect call below, the second argument is true when the connection state
        // flips. Otherwise it falls back to isPermit, so unchanged connections report only at
        // startup, and only if permitted. Status values not matched by any branch cause no call.
        if (PowerStatus.UNKNOWN.equals(this.mPowerStatus)) {
            //battery
            if (lastBatteryConnected) {
                this.mBackupBattery.onConnect(false, true);
            } else {
                this.mBackupBattery.onConnect(false, isPermit);
            }
            //power
            if (lastPowerConnected) {
                this.mExternalPower.onConnect(false, true);
            } else {
                this.mExternalPower.onConnect(false, isPermit);
            }
        } else if (PowerStatus.EXTERNAL_POWER_CONNECTED.equals(this.mPowerStatus) || PowerStatus.EXTERNAL_POWER_LOW_WARN.equals(this.mPowerStatus) || PowerStatus.EXTERNAL_POWER_SHUTDOWN_WARN.equals(this.mPowerStatus)) {
            //battery
            if (lastBatteryConnected) {
                this.mBackupBattery.onConnect(false, true);
            } else {
                this.mBackupBattery.onConnect(false, isPermit);
            }

            //battery normal
            this.mBackupBattery.onPowerBackToNormal();

            //external power
            if (!lastPowerConnected) {
                this.mExternalPower.onConnect(true, true);
            } else {
                this.mExternalPower.onConnect(true, isPermit);
            }

            if (PowerStatus.EXTERNAL_POWER_LOW_WARN.equals(this.mPowerStatus) || PowerStatus.EXTERNAL_POWER_SHUTDOWN_WARN.equals(this.mPowerStatus)) {
                this.mExternalPower.onPowerLowWarning();
            } else {
                this.mExternalPower.onPowerBackToNormal();
            }
        } else if (PowerStatus.BACKUP_POWER_SHUTDOWN_WARN.equals(this.mPowerStatus)) {
            LoggerUtil.i("0908", TAG, "The battery is low and needs to be shut down!!!");
            // Backup power shutdown warning: a key event code is set for the reboot manager, then
            // the device is shut down.
            RebootManager.setKeyEventCodeForPfa(1);
            RebootManager.shutdown();
        } else if (PowerStatus.BACKUP_POWER_CONNECTED.equals(this.mPowerStatus) || PowerStatus.BACKUP_POWER_LOW_WARN.equals(this.mPowerStatus)) {
            if (lastPowerConnected) {
                this.mExternalPower.onConnect(false, true);
            } else {
                this.mExternalPower.onConnect(false, isPermit);
            }

            this.mExternalPower.onPowerBackToNormal();

            if (!lastBatteryConnected) {
                this.mBackupBattery.onConnect(true, true);
            } else {
                this.mBackupBattery.onConnect(true, isPermit);
            }

            if (PowerStatus.BACKUP_POWER_LOW_WARN.equals(this.mPowerStatus)) {
                this.mBackupBattery.onPowerLowWarning();
            } else {
                this.mBackupBattery.onPowerBackToNormal();
            }
        }
    }

    /**
     * Synchronized because both report paths call it; the mIsInit check makes the pass run only
     * once.
     */
    private synchronized void checkInit() {
        if (!mIsInit && (mIsIGNInit && mIsPWRInit)) {
            mIsInit = true;
            boolean isIGN = mIgnStatus == IgnStatus.IGNITION_ON || mIgnStatus == IgnStatus.VIRTUAL_IGNITION_ON;
            boolean lastIgn = IgnitionManager.getInstance().isIgnitionOn();
            // If ignition differs from IgnitionManager's state, the event is always sent. If it is
            // unchanged, the event is sent only when the last state was boot and PDS allows
            // ignition messages.
            if (isIGN != lastIgn) {
                isTriggerIgnEvent = true;
                mIsIgnitionChangedWhenInit = true;
                LoggerUtil.i("09", TAG, "Ignition changed.");
            } else {
                mIsIgnitionChangedWhenInit = false;
                if (SaveStateManager.getInstance().isLastStateBoot()) {
                    boolean isSend = PDSManager.isSendIgnition();
                    if (!isSend) {
                        LoggerUtil.f("0105", TAG, "PDS not allow send " + (lastIgn ? "IGN" : "IGF") + ", is send ignition=" + isSend);
                        isTriggerIgnEvent = false;
                    } else {
                        isTriggerIgnEvent = true;
                    }
                } else {
                    isTriggerIgnEvent = false;
                }
            }

            // The ignition state and event are applied through RxUtil.runOnIo, and SleepManager is
            // set up after them. handlePowerStatus below runs on the calling thread and does not
            // wait for this work.
            RxUtil.runOnIo(o -> {
                IgnitionManager.getInstance().initIgnitionStatus(isIGN);
                boolean isVirtualIgnStatus = (mIgnStatus == IgnStatus.VIRTUAL_IGNITION_ON) || (mIgnStatus == IgnStatus.VIRTUAL_IGNITION_OFF);

                if (isIGN) {
                    IgnitionManager.getInstance().ignitionOn(isTriggerIgnEvent, isVirtualIgnStatus);
                } else {
                    IgnitionManager.getInstance().ignitionOff(isTriggerIgnEvent, isVirtualIgnStatus);
                }

                SleepManager.getInstance().init();
            });

            // Forces the power status to be evaluated once with startup rules, even if the status
            // text did not change.
            handlePowerStatus(true, true);
            LoggerUtil.i("09", TAG, "The device state has been init.");
        }
    }

    public boolean isPowerChangedWhenInit() {
        return mIsPowerChangedWhenInit;
    }

    public boolean isIgnitionChangedWhenInit() {
        return mIsIgnitionChangedWhenInit;
    }

    public boolean isTriggerIgnEvent() {
        return isTriggerIgnEvent;
    }

    public static McuTaskControlManager getInstance() {
        return instance;
    }
}
