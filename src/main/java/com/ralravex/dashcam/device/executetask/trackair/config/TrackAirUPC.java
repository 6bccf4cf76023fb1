/*
 * Supplies the UPC message object and the parser for TrackAir configuration files.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.qms.QmsMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.IMessageUPC;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.update.Configurations;
import com.ralravex.dashcam.device.executetask.utils.update.TrackAirConfigParse;

public class TrackAirUPC implements IProtocolConfig.UPC {
    @Override
    public IMessageUPC getInstance(boolean isQmsUPCRun) {
        if (isQmsUPCRun) {
            return (IMessageUPC) QmsMessageFactory.get("AT+GT", "UPC");
        } else {
            return (IMessageUPC) TrackAirMessageFactory.get("AT+GT", "UPC");
        }
    }

    @Override
    public Configurations parseFile(String configFilePath) {
        return new TrackAirConfigParse(configFilePath);
    }
}
