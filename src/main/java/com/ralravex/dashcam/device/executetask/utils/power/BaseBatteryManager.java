/*
 * Holds the state shared by power sources: the last voltage in millivolts plus a connected flag
 * and a power-low flag. Both flags are persisted in DefMMKV under keys that each subclass
 * supplies, and are restored at construction. The low and normal handlers here only update and
 * persist the flag, so listener calls are left to subclasses. onConnect notifies listeners itself
 * when asked.
 */
package com.ralravex.dashcam.device.executetask.utils.power;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.executetask.utils.base.IBaseManagerLog;

import java.util.List;

/**
 * @Description battery manager base
 */
public abstract class BaseBatteryManager extends BaseStateManager<BaseBatteryManager.BatteryListener> implements IBaseManagerLog {

    private int mVoltage;
    private boolean mIsConnected;
    protected boolean mIsPowerLow;

    protected BaseBatteryManager() {
        mVoltage = 0;
        // This constructor calls the abstract key getters before any subclass fields are set.
        // Overrides must therefore return values that need no instance state, such as the string
        // constants used by the subclasses.
        mIsConnected = DefMMKV.instance().get(getConnectionKey(), false);
        mIsPowerLow = DefMMKV.instance().get(getPowerLowKey(), false);
    }

    protected abstract String getPowerLowKey();

    protected abstract String getConnectionKey();

    public interface BatteryListener{
        default void onConnected(){}
        default void onDisconnected(){}
        default void onPowerLow(){}
        default void onPowerNormal(){}
    }

    public int getVoltageInMV() {
        return mVoltage;
    }

    /**
     * 获取电池电压，单位V，如果小数点后第二位是0，舍去
     */
    public String getVoltageInV(){
        // If doubleToStr_2 yields "12.30", the result is "12.3". Only one character is dropped, so
        // "12.00" becomes "12.0".
        String value = NumberUtils.doubleToStr_2(getVoltageInMV()*1.0/1000);
        int position = value.length() - 1;
        if(value.charAt(position) == '0'){
            value = value.substring(0, position);
        }
        return value;
    }

    public void addVoltageForHex(List<Object> list){
        // The millivolt value is narrowed to a short, so readings above 32767 wrap. getHigh and
        // then getLow of it are appended, in that order.
        short voltage = (short) getVoltageInMV();
        list.add(NumberUtils.getHigh(voltage));
        list.add(NumberUtils.getLow(voltage));
    }

    /** 是否接入电池
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    public void onConnect(boolean connectOrDisconnect, boolean isTriggerEvent) {
        LoggerUtil.i(getLogId(), getTag(), "Is the battery connected=" + connectOrDisconnect + ", is trigger event=" + isTriggerEvent);
        mIsConnected = connectOrDisconnect;
        // The state is stored on every call, but listeners are told only when isTriggerEvent is
        // true, so state can change without firing events.
        DefMMKV.instance().save(getConnectionKey(), this.mIsConnected);
        if(isTriggerEvent){
            if (connectOrDisconnect) {
                forEach(BatteryListener::onConnected);
            } else {
                forEach(BatteryListener::onDisconnected);
            }
        }
    }

    public void onPowerLowWarning(){
        LoggerUtil.i(getLogId(), getTag(), "power low, last status=" + mIsPowerLow);
        mIsPowerLow = true;
        DefMMKV.instance().save(getPowerLowKey(), mIsPowerLow);
    }

    public void onPowerBackToNormal(){
        LoggerUtil.i(getLogId(), getTag(), "power normal, last status=" + mIsPowerLow);
        mIsPowerLow = false;
        DefMMKV.instance().save(getPowerLowKey(), mIsPowerLow);
    }

    /** 是否处于低电压状态
     */
    public boolean isPowerLow(){
        return mIsPowerLow;
    }

    /**
     * This only stores the reading; ExternalPowerManager adds its cigar check on top.
     */
    public void onVoltage(int voltageInMV){
        this.mVoltage = voltageInMV;
    }

    @Override
    public String getLogId(){
        return "0603";
    }
}
