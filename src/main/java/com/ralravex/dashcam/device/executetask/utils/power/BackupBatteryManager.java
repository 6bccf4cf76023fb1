/*
 * Tracks the backup battery's charging state and charge percentage on top of the shared
 * connection, voltage and low-power state. The charging flag and the BPL report count and time are
 * kept in DefMMKV, and the constructor restores them. A change in charging sends BTC or STC.
 * Low-power warnings send BPL at most four times, each more than ten seconds after the last. A
 * return to normal, or the start of charging, resets that count.
 */
package com.ralravex.dashcam.device.executetask.utils.power;

import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.executetask.trackair.CFG_RMD_EventMaskControl;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public class BackupBatteryManager extends BaseBatteryManager {

    public static final BackupBatteryManager INSTANCE = new BackupBatteryManager();

    /**
     * Returns the manager picked by the protocol config, which is not necessarily INSTANCE.
     */
    public static BackupBatteryManager getInstance() {
        return ProtocolControl.INSTANCE.CONFIG.getBackupBatteryManager();
    }

    /**
     * Both values are read in onPowerLowWarning: a gap of 10000 ms between BPL reports, which
     * still fits a short, and a cap of four reports.
     */
    private static final short REPORT_LOW_TIMES_INTERVAL = 10 * 1000;
    private static final byte REPORT_LOW_TIMES_BEFORE_POWER_OFF = 4;

    private static final String KEY_BACKUP_BATTERY_CONNECTION = "KEY_BACKUP_BATTERY_CONNECTION";
    private static final String KEY_BACKUP_BATTERY_POWER_LOW = "KEY_BACKUP_BATTERY_POWER_LOW";
    private static final String KEY_BACKUP_BATTERY_CHARGING = "KEY_BACKUP_BATTERY_CHARGING";
    private static final String KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME_MILLS = "KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME_MILLS";
    private static final String KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME = "KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME";

    private final String TAG = "BackupBatteryManager";
    /**
     * This runs after the base constructor has already read the connection and low-power flags
     * through getConnectionKey and getPowerLowKey.
     */
    private boolean mIsCharging = DefMMKV.instance().get(KEY_BACKUP_BATTERY_CHARGING, false);
    private byte mPowerPercent = 0;
    private byte mCurReportBPLTime;
    private long mPreReportBPLTimeInMills;

    BackupBatteryManager() {
        // elapsedRealtime counts from boot, so a time stored during an earlier boot can exceed the
        // current uptime. Such a value is reset to 0 so it does not hold off the ten second gap
        // check.
        mPreReportBPLTimeInMills = DefMMKV.instance().getLong(KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME_MILLS, 0);
        if (mPreReportBPLTimeInMills > SystemClock.elapsedRealtime()) {
            mPreReportBPLTimeInMills = 0;
        }
        // The count is stored with saveInt and narrowed back to a byte here. As written by this
        // class it only grows while below 4, so it never exceeds 4.
        mCurReportBPLTime = (byte) DefMMKV.instance().getInt(KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME, 0);
    }

    @Override
    protected void onAddListener(BatteryListener batteryListener) {

    }

    public byte getPercentage() {
        return mPowerPercent;
    }

    /**
     * The result depends only on the external supply: true when it is connected and not flagged
     * low, whatever this battery's own state.
     */
    public boolean isBatterySufficient() {
        //充电就充电吧
        return ExternalPowerManager.getInstance().isConnected()
                && !ExternalPowerManager.getInstance().isPowerLow();
    }

    public boolean isCharging() {
        return mIsCharging;
    }

    public boolean isWorking() {
        return isConnected();
    }

    public void onCharging(boolean chargingStatus) {
        LoggerUtil.i(getLogId(), TAG, "charging=" + chargingStatus);
        mIsCharging = chargingStatus;
        DefMMKV.instance().save(KEY_BACKUP_BATTERY_CHARGING, mIsCharging);
        // The last report time is not cleared here, so the ten second gap still applies to the
        // next BPL.
        if (chargingStatus) {
            //当设备BPL已经被上报，充电后，再次监测到下降的时候，是需要重新上报的
            mCurReportBPLTime = 0;
            DefMMKV.instance().remove(KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME);
        }
        // BTC is sent when charging starts and STC when it stops, on every call, even if the state
        // did not change.
        sendBTC_STC(chargingStatus);
    }

    private void sendBTC_STC(boolean connectOrDisconnect) {
        if (connectOrDisconnect) {
            CFG_RMD_EventMaskControl.sendBTC();
        } else {
            CFG_RMD_EventMaskControl.sendSTC();
        }
    }

    public void onPowerPercent(byte percent){
        LoggerUtil.i(getLogId(), TAG, "power percent=" + percent);
        this.mPowerPercent = percent;
    }

    /**
     * Package-private hook that runs only the base flag update. It lets a subclass skip this
     * class's throttling and listener calls.
     */
    void superOnPowerBackToNormal(){
        super.onPowerBackToNormal();
    }

    /** 备电恢复正常，不仅不上报BPN，还清空BPL上报的次数
     */
    @Override
    public void onPowerBackToNormal(){
        // The base call clears and persists the low flag. The report time is set to now rather
        // than 0, so a warning within ten seconds of recovery sends no BPL. Only the stored copies
        // are removed, so after a restart that time loads as 0.
        super.onPowerBackToNormal();
        mCurReportBPLTime = 0;
        mPreReportBPLTimeInMills = SystemClock.elapsedRealtime();
        DefMMKV.instance().remove(KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME_MILLS);
        DefMMKV.instance().remove(KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME);
        forEach(BatteryListener::onPowerNormal);
    }

    void superOnPowerLowWarning(){
        super.onPowerLowWarning();
    }

    /** 备电低电时，距上次上报超过10s才上报一次BPL，最多上报4次。
     */
    @Override
    public void onPowerLowWarning(){
        super.onPowerLowWarning();
        // While charging, the base call above has still set the low flag, but no BPL is sent and
        // listeners are not told.
        if(isCharging()){
            LoggerUtil.i("0603", TAG, "Backup battery is charging, not send BPL");
        } else {
            if (mCurReportBPLTime < REPORT_LOW_TIMES_BEFORE_POWER_OFF) {
                // Example: a BPL goes out at uptime 20 s. A warning at 25 s is skipped, and one at
                // 31 s sends the second BPL. After the fourth report, later warnings only log and
                // notify listeners.
                if (SystemClock.elapsedRealtime() - mPreReportBPLTimeInMills > REPORT_LOW_TIMES_INTERVAL) {
                    LoggerUtil.i(getLogId(), TAG, "send BPL");
                    CFG_RMD_EventMaskControl.sendBPL();
                    //上报次数+1，并记录上报时间
                    mCurReportBPLTime++;
                    mPreReportBPLTimeInMills = SystemClock.elapsedRealtime();
                    DefMMKV.instance().saveLong(KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME_MILLS, mPreReportBPLTimeInMills);
                    DefMMKV.instance().saveInt(KEY_BACKUP_BATTERY_REPORT_POWER_LOW_TIME, mCurReportBPLTime);
                }
            } else {
                LoggerUtil.i("0603", TAG, "BPL has been reported " + mCurReportBPLTime + " times.");
            }
            // Listeners hear every warning that arrives while not charging, whether or not BPL was
            // sent.
            forEach(BatteryListener::onPowerLow);
        }
    }

    @Override
    protected String getConnectionKey() {
        return KEY_BACKUP_BATTERY_CONNECTION;
    }

    @Override
    protected String getPowerLowKey() {
        return KEY_BACKUP_BATTERY_POWER_LOW;
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
