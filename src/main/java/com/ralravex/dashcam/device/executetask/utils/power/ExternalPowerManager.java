/*
 * Manages the external supply as a single, lazily created instance. Connection events with
 * isTriggerEvent add MPN or MPF reports. Low and normal transitions go to the protocol REPORT
 * handler and to listeners. In cigar ignition mode each voltage reading is checked: a reading
 * below 8000 mV schedules MPF and a shutdown ten seconds later. A reading of 8000 mV or more
 * before then cancels it.
 */
package com.ralravex.dashcam.device.executetask.utils.power;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.CFG_RMD_EventMaskControl;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * @Description externalPower manager
 */
public final class ExternalPowerManager extends BaseBatteryManager {

    private static class SingleHolder {
        private static final ExternalPowerManager INSTANCE = new ExternalPowerManager();
    }

    public static ExternalPowerManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    private static final String KEY_EXTERNAL_POWER_POWER_LOW = "KEY_EXTERNAL_POWER_POWER_LOW";
    private static final String KEY_EXTERNAL_POWER_CONNECTION = "KEY_EXTERNAL_POWER_CONNECTION";
    private static final String TAG = "ExternalPowerManager";

    /**
     * Holds the pending cigar power-off timer. While it is non-null, no second timer is scheduled.
     */
    Disposable scheduleCigarPowerOffDisposable = null;
    private static final int CIGAR_POWER_OFF_VOLTAGE = 8000;

    private ExternalPowerManager() {
    }

    @Override
    protected void onAddListener(BatteryListener batteryListener) {

    }

    @Override
    protected String getPowerLowKey() {
        return KEY_EXTERNAL_POWER_POWER_LOW;
    }

    @Override
    protected String getConnectionKey() {
        return KEY_EXTERNAL_POWER_CONNECTION;
    }

    @Override
    public void onConnect(boolean connectOrDisconnect, boolean isTriggerEvent) {
        super.onConnect(connectOrDisconnect, isTriggerEvent);
        if (isTriggerEvent) {
            if (connectOrDisconnect) {
                LoggerUtil.i(getLogId(), getTag(), "send MPN");
                CFG_RMD_EventMaskControl.sendMPN();
            } else {
                LoggerUtil.i(getLogId(), getTag(), "send MPF");
                // The MPF report and the media event share one timestamp, so both carry the same
                // time.
                long timeStamp = System.currentTimeMillis();
                CFG_RMD_EventMaskControl.sendMPF(timeStamp);
                CameraMediaEvent.post(3, timeStamp);
            }
        }
    }

    @Override
    public void onVoltage(int mVoltage) {
        super.onVoltage(mVoltage);
        checkCigarIsPowerLow(mVoltage);
    }

    @Override
    public void onPowerLowWarning() {
        // The flag is read before the base call sets it, so REPORT hears only the change from
        // normal to low. Listeners are told on every warning.
        boolean lastStatus = mIsPowerLow;
        super.onPowerLowWarning();
        if (!lastStatus) {
            ProtocolControl.INSTANCE.REPORT.onExternalPowerLow();
        }
        forEach(BatteryListener::onPowerLow);
    }

    @Override
    public void onPowerBackToNormal() {
        // This is checked before the base call clears the flag: normal is reported only after a
        // low state and only while connected.
        if (mIsPowerLow && isConnected()) {
            ProtocolControl.INSTANCE.REPORT.onExternalPowerNormal();
        }
        super.onPowerBackToNormal();
        forEach(BatteryListener::onPowerNormal);
    }

    private void checkCigarIsPowerLow(int mVoltage) {
        if (ProtocolControl.get(IProtocolConfig.VMS.class).isIgnitionByCigar()) {
            // Readings of zero or below neither schedule nor cancel. Example: 7500 schedules the
            // timer, 7600 three seconds later leaves it alone, and 8100 at six seconds cancels it.
            // Without the 8100 reading, the timer fires ten seconds after the 7500 reading.
            if (mVoltage < CIGAR_POWER_OFF_VOLTAGE && mVoltage > 0) {
                if (scheduleCigarPowerOffDisposable == null) {
                    // The log line shows the voltage from the reading that scheduled the timer,
                    // not from later readings.
                    scheduleCigarPowerOffDisposable = RxUtil.timer(10, TimeUnit.SECONDS, aLong -> {
                        LoggerUtil.f(getLogId(), getTag(), "Cigar Mode, but external power vol = " + mVoltage + " < " + CIGAR_POWER_OFF_VOLTAGE + "mV, will power off !");
                        CFG_RMD_EventMaskControl.sendMPF(System.currentTimeMillis());
                        //2秒后关机
                        try {
                            // The two second pause falls between MPF and shutdown. An interruption
                            // is only printed, and shutdown still follows.
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        RebootManager.shutdown();
                    });
                }
            } else if (mVoltage >= CIGAR_POWER_OFF_VOLTAGE) {
                if (scheduleCigarPowerOffDisposable != null) {
                    LoggerUtil.f(getLogId(), getTag(), "Cigar Mode, external power vol = " + mVoltage + " > " + CIGAR_POWER_OFF_VOLTAGE + "mV, will cancel power off !");
                    scheduleCigarPowerOffDisposable.dispose();
                    scheduleCigarPowerOffDisposable = null;
                }
            }
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
