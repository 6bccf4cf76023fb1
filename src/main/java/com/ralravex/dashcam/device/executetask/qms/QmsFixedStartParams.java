/*
 * Builds the three fixed leading fields of QMS messages from current values on every call: device
 * type joined with protocol version, the IMEI from DeviceInformation, and the device name from the
 * CFG config.
 */
package com.ralravex.dashcam.device.executetask.qms;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.IFixedStartParams;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

public class QmsFixedStartParams implements IFixedStartParams {

    public static final QmsFixedStartParams INSTANCE=new QmsFixedStartParams();

    private QmsFixedStartParams() {

    }

    @Override
    public String[] getFixedStartParams() {
        // Slot order is 0 for type plus version, 1 for IMEI and 2 for device name. The slots are
        // filled out of order, but callers receive them in index order.
        String[] params=new String[3] ;
//        依次为：固定类型+协议版本号、IMEI、设备名称
        params[0] =
                VersionInfoManager.DeviceType.getQmsDeviceType()+VersionInfoManager.Protocol.getQmsProtocolVer();

        params[2]= ProtocolControl.get(IProtocolConfig.CFG.class).getDeviceName() ;

        DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
        params[1] = deviceInformation.getImei();
        return params ;
    }



}
