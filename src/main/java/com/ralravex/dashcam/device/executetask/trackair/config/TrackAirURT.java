/*
 * Reports the serial port settings held by MessageURT. Data bits, stop bits and parity bits are
 * stored as strings and converted through NumberUtils.parseInt on every call. The baud rate is
 * already an int, and the working mode is returned as its raw string.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageURT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirURT implements IProtocolConfig.URT {
    @Override
    public String getWorkingMode() {
        return MessageURT.getWorkingModeStr();
    }

    @Override
    public int getDataBits() {
        return NumberUtils.parseInt(MessageURT.getDataBitsStr());
    }

    @Override
    public int getStopBits() {
        return NumberUtils.parseInt(MessageURT.getStopBitsStr());
    }

    @Override
    public int getParityBits() {
        return NumberUtils.parseInt(MessageURT.getParityBitsStr());
    }

    @Override
    public int getBaudRate() {
        return MessageURT.getBaudRate();
    }
}
