/*
 * Answers the CFG protocol config queries, mostly with fixed values. All the isReport… and
 * isGSMReportResp… flags return true except isReportRespBTN, which follows AT_KEYFOB. Device name
 * and password come from AT_CFG, and the GNSS lost time comes from record config 1C. OSI reporting
 * is disabled with a zero interval, and GSM reporting is 0.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CFG;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_KEYFOB;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_1C;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProCFG implements IProtocolConfig.CFG {
    @Override
    public boolean isReportSendTime() {
        return true;
    }

    @Override
    public boolean isReportAltitude() {
        return true;
    }

    @Override
    public boolean isReportSpeed() {
        return true;
    }

    @Override
    public boolean isReportAzimuth() {
        return true;
    }

    @Override
    public boolean isReportMileage() {
        return true;
    }

    /**
     * The LED setting is returned as the string "1", built from the int 1.
     */
    @Override
    public String getLEDOn() {
        return String.valueOf(1);
    }

    @Override
    public int getOSIReportInterval() {
        return 0;
    }

    @Override
    public boolean isOSIReportEnable() {
        return false;
    }

    @Override
    public String getDeviceName() {
        return AT_CFG.getDeviceNameStr();
    }

    @Override
    public int getGSMReport() {
        return 0;
    }

    @Override
    public boolean isGSMReportRespRTL() {
        return true;
    }

    @Override
    public boolean isGSMReportRespLBC() {
        return true;
    }

    @Override
    public boolean isGSMReportRespSOS() {
        return true;
    }

    @Override
    public boolean isGSMReportRespFRI() {
        return true;
    }

    @Override
    public boolean isReportRespRTL() {
        return true;
    }

    @Override
    public boolean isReportRespIGN_IGF() {
        return true;
    }

    @Override
    public boolean isReportRespIGL() {
        return true;
    }

    @Override
    public boolean isReportRespWFS() {
        return true;
    }

    @Override
    public boolean isReportRespSTT() {
        return true;
    }

    @Override
    public boolean isReportRespPFA() {
        return true;
    }

    @Override
    public boolean isReportRespPSG() {
        return true;
    }

    /**
     * Button event responses are reported only when AT_KEYFOB.isDetectBtn returns true.
     */
    @Override
    public boolean isReportRespBTN() {
        return AT_KEYFOB.isDetectBtn();
    }

    @Override
    public String getPassword() {
        return AT_CFG.getPassword();
    }

    /**
     * Power saving mode is fixed at 2 and is not read from any stored setting.
     */
    @Override
    public byte getPowerSavingMode() {
        return 2;
    }

    /**
     * When the 1C mode string is "0", the GNSS lost time is 0 whatever value is stored. Otherwise
     * the stored string is parsed to a byte by NumberUtils, so a stored "30" yields 30.
     */
    @Override
    public byte getGNSSLostTime() {
        if("0".equals(RecordCfg_1C.getModeStr())){
            return 0;
        }
        return NumberUtils.parseByte(RecordCfg_1C.getGNSSLostTimeStr());
    }
}
