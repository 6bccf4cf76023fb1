/*
 * Builds the CRA crash-detection config from the string settings in AT_CRASH, parsing them with
 * NumberUtils. The sensor time windows before and after a crash are converted into sample counts
 * using SensorConstant.SENSOR_REFRESH_RATE_HZ. GNSS capture around a crash uses AT_CRASH's
 * precomputed sample counts. Accelerometer-mode reporting is off and the sampling start is fixed
 * at 0.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CRASH;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProCRA implements IProtocolConfig.CRA {
    @Override
    public byte getMode() {
        return NumberUtils.parseByte(AT_CRASH.getModeStr());
    }

    @Override
    public short getCrashThreshold() {
        return NumberUtils.parseShort(AT_CRASH.getCrashThresholdStr());
    }

    /**
     * High shock counts as enabled only when its mode string parses to exactly 1.
     */
    @Override
    public boolean isHighShockEnable() {
        return 1 == NumberUtils.parseByte(AT_CRASH.getHighShockModeStr());
    }

    @Override
    public short getHighShockSensitivity() {
        return NumberUtils.parseShort(AT_CRASH.getHighShockThresholdStr());
    }

    /**
     * The stored value is multiplied by 0.5 and by the refresh rate, then truncated to a short.
     * For example, a stored "4" with a 100 Hz rate gives 4 × 0.5 × 100 = 200 samples.
     * getSamplesAfterCrash uses the same formula.
     */
    @Override
    public short getSamplesBeforeCrash() {
        return (short)(NumberUtils.parseShort(AT_CRASH.getSensorTimeBeforeCrashStr()) * 0.5f * SensorConstant.SENSOR_REFRESH_RATE_HZ);
    }

    @Override
    public short getSamplesAfterCrash() {
        return (short)(NumberUtils.parseShort(AT_CRASH.getSensorTimeAfterCrashStr()) * 0.5f * SensorConstant.SENSOR_REFRESH_RATE_HZ);
    }

    /**
     * Gyro data is reported only for record-sensor mode "2"; any other value leaves it off.
     */
    @Override
    public boolean isReportGyroData() {
        return "2".equals(AT_CRASH.getRecordSensorDataStr());
    }

    @Override
    public boolean isAddGNSSData() {
        return !"0".equals(AT_CRASH.getRecordGNSSDataStr());
    }

    /**
     * Takes the larger of AT_CRASH's two before-crash GNSS sample counts and casts it to a byte.
     * After the crash, only the 1Hz count is used.
     */
    @Override
    public byte getGNSSTimeBeforeCrash() {
        return (byte)Math.max(AT_CRASH.getGNSS02HzSamplesBeforeCrash(), AT_CRASH.getGNSS1HzSamplesBeforeCrash());
    }

    @Override
    public byte getGNSSTimeAfterCrash() {
        return AT_CRASH.getGNSS1HzSamplesAfterCrash();
    }

    @Override
    public boolean isReportAccMode() {
        return false;
    }

    @Override
    public byte getSamplingStart() {
        return 0;
    }
}
