/*
 * Serves device configuration from MessageCFG.At through IProtocolConfig.CFG. The values are the
 * device name, LED and password strings, power-saving and GNSS-lost bytes, OSI and GSM report
 * settings, and a set of per-report response flags. Each method is a one-line pass-through, so the
 * class adds no state, defaults or validation and returns whatever MessageCFG.At holds at the
 * moment of the call. Flag names such as PSG, RTL or IGN_IGF match the MessageCFG.At method names
 * one to one.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirCFG implements IProtocolConfig.CFG {
    @Override
    public String getDeviceName() {
        return MessageCFG.At.getDeviceName();
    }

    @Override
    public String getLEDOn() {
        return MessageCFG.At.getLEDOn();
    }

    @Override
    public String getPassword() {
        return MessageCFG.At.getPassword();
    }

    @Override
    public boolean isReportRespPSG() {
        return MessageCFG.At.isReportRespPSG();
    }

    @Override
    public boolean isReportRespRTL() {
        return MessageCFG.At.isReportRespRTL();
    }

    @Override
    public boolean isReportRespIGL() {
        return MessageCFG.At.isReportRespIGL();
    }

    @Override
    public boolean isReportRespIGN_IGF() {
        return MessageCFG.At.isReportRespIGN_IGF();
    }

    @Override
    public boolean isReportRespPFA() {
        return MessageCFG.At.isReportRespPFA();
    }

    /**
     * The raw mode byte comes from MessageCFG.At, and no range is enforced here.
     */
    @Override
    public byte getPowerSavingMode(){
        return MessageCFG.At.getPowerSavingMode();
    }

    @Override
    public boolean isReportRespBTN() {
        return MessageCFG.At.isReportRespBTN();
    }

    /**
     * The interval is returned whatever isOSIReportEnable says; nothing in this class ties the two
     * values together.
     */
    @Override
    public int getOSIReportInterval(){
        return MessageCFG.At.getOSIReportInterval();
    }

    @Override
    public boolean isOSIReportEnable(){
        return MessageCFG.At.isOSIReportEnable();
    }

    @Override
    public boolean isReportSendTime(){
        return MessageCFG.At.isReportSendTime();
    }

    @Override
    public byte getGNSSLostTime(){
        return MessageCFG.At.getGNSSLostTime();
    }

    @Override
    public boolean isReportRespSTT() {
        return MessageCFG.At.isReportRespSTT();
    }

    @Override
    public boolean isReportRespWFS() {
        return MessageCFG.At.isReportRespWFS();
    }

    /**
     * Returns the GSM report setting as an int, while the isGSMReportResp methods below each
     * expose a single flag from the same MessageCFG.At source.
     */
    @Override
    public int getGSMReport() {
        return MessageCFG.At.getGSMReport();
    }

    @Override
    public boolean isGSMReportRespSOS() {
        return MessageCFG.At.isGSMReportRespSOS();
    }

    @Override
    public boolean isGSMReportRespRTL() {
        return MessageCFG.At.isGSMReportRespRTL();
    }

    @Override
    public boolean isGSMReportRespLBC() {
        return MessageCFG.At.isGSMReportRespLBC();
    }

    @Override
    public boolean isGSMReportRespFRI() {
        return MessageCFG.At.isGSMReportRespFRI();
    }

    /**
     * The mileage, speed, azimuth and altitude flags below are each read independently from
     * MessageCFG.At.
     */
    @Override
    public boolean isReportMileage() {
        return MessageCFG.At.isReportMileage();
    }

    @Override
    public boolean isReportSpeed() {
        return MessageCFG.At.isReportSpeed();
    }

    @Override
    public boolean isReportAzimuth() {
        return MessageCFG.At.isReportAzimuth();
    }

    @Override
    public boolean isReportAltitude() {
        return MessageCFG.At.isReportAltitude();
    }
}
