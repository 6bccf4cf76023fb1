/*
 * Builds the "+RESP:QLPWD" reply by supplying BaseRespMessage with three parameter groups: the
 * encrypted password, a start group of platform version and IMEI, and an end group holding a hex
 * count number. The isQms flag is fixed at construction and picks the source for both the password
 * and the version: QMS sources when true, the protocol configuration otherwise.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.BaseRespMessage;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.CountNumberManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;
import com.ralravex.qlpwd.QLPWD;

public class RespQLPWD extends BaseRespMessage{
    /**
     * 是否是QMS接口
     */
    private final boolean isQms;

    public RespQLPWD(boolean isQms) {
        this.prefix = "+RESP:";
        this.cmd = "QLPWD";
        this.isQms = isQms;
    }

    @Override
    public String[] encodeParams() {
        String pwd;
        if(isQms){
            pwd = QmsDMS.At.getPassword();
        }else{
            pwd = ProtocolControl.get(IProtocolConfig.CFG.class).getPassword();
        }
        // Only the output of QLPWD.encryptPwd goes into the message; the plain password never
        // becomes a parameter.
        return new String[]{QLPWD.encryptPwd(pwd)};
    }

    @Override
    public String[] getFixedStartParams() {
        String platformVersion;
        if(isQms){
            // Device type and protocol version are joined directly, with no separator between
            // them.
            platformVersion = VersionInfoManager.DeviceType.getQmsDeviceType() + VersionInfoManager.Protocol.getQmsProtocolVer();
        }else{
            platformVersion = ProtocolControl.INSTANCE.CONFIG.protocolVersion();
        }
        return new String[]{platformVersion, DeviceInformation.getInstance(Utils.getApp()).getImei()};
    }

    @Override
    public String[] getFixedEndParams() {
        // A fresh count is fetched every time the end group is built, and it is also kept in the
        // inherited countNumber field. It is then formatted by NumberUtils.toHexString with the
        // width argument 4.
        countNumber = CountNumberManager.get(0,0,false);
        return new String[]{NumberUtils.toHexString(countNumber, 4)};
    }
}
