/*
 * Supplies low-voltage and protect-voltage settings from AT_EPS, with debounce times converted to
 * milliseconds. Whether power is currently low is read from the status that McuTaskControlManager
 * reports.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_EPS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProODP implements IProtocolConfig.ODP {
    /**
     * @return 若低壓門檻大於0，回傳true。
     */
    @Override
    public boolean isEnable() {
        return AT_EPS.getLowVoltageThreshold() > 0;
    }

    @Override
    public int getThresholdVoltage() {
        return AT_EPS.getLowVoltageThreshold();
    }

    /**
     * Multiplying by 1000L converts seconds to milliseconds in long arithmetic, so 5 becomes 5000
     * and large values cannot overflow int. The protect debounce below uses the same conversion.
     */
    @Override
    public long getDebounceTimeMillis() {
        return AT_EPS.getLowVoltageDebounceTime() * 1000L;
    }

    /**
     * Only the MCU status string "6" counts as low power; any other value, including null, does
     * not.
     */
    @Override
    public boolean isPowerLow() {
        return "6".equals(McuTaskControlManager.getInstance().getPowerStatus());
    }

    @Override
    public int getProtectThresholdVoltage() {
        return AT_EPS.getProtectVoltageThreshold();
    }

    @Override
    public long getProtectDebounceTimeMillis() {
        return AT_EPS.getProtectVoltageDebounceTime() * 1000L;
    }

}
