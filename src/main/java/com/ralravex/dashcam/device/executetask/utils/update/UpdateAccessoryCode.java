/*
 * Builds status codes by joining a stage digit, the update type and an outcome digit as text, then
 * parsing the result as a short. The stage digit is 1 for the request, 2 for the download and 3
 * for the install. With update type 4, confirmUpdate gives 140, downloadFail gives 242 and
 * updateSuccessfully gives 341. Subclasses supply only the refusal code.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import com.ralravex.dashcam.common.utils.NumberUtils;

/**
 * The manager tells codes apart only by comparing values, so a subclass's refuseUpdate code must
 * differ from the other codes built for the same type.
 */
public abstract class UpdateAccessoryCode {

    /**
     * dashCam接受server端的更新指令，并答应升级
     */
    public short confirmUpdate(byte updateType){
        // The type is joined as its decimal text, so a type of 12 yields "1120", which is 1120.
        return NumberUtils.parseShort("1"+updateType+"0");
    }

    /**
     * 电量不足，或者URL非法
     */
    public short lowPowerOrIncorrectURL(byte updateType){
        return NumberUtils.parseShort("1"+updateType+"2");
    }

    /**
     * 其正在升级中
     */
    public short processing(byte updateType)
    {
        return NumberUtils.parseShort("1" + updateType + "3");
    }

    /**
     * 由于服务器端取消更新操作
     */
    public short backendServerCancel(byte updateType){
        return NumberUtils.parseShort("1"+updateType+"5");
    }

    /**
     * 开始下载固件
     */
    public short startDownload(byte updateType){
        return NumberUtils.parseShort("2"+updateType+"0");
    }

    /**
     * 下载固件成功
     */
    public short downloadSuccessfully(byte updateType){
        return NumberUtils.parseShort("2"+updateType+"1");
    }

    /**
     * 下载固件失败
     */
    public short downloadFail(byte updateType){
        return NumberUtils.parseShort("2"+updateType+"2");
    }

    /**
     * 开始升级
     */
    public short startUpdate(byte updateType){
        return NumberUtils.parseShort("3"+updateType+"0");
    }

    /**
     * 固件升级成功
     */
    public short updateSuccessfully(byte updateType){
        return NumberUtils.parseShort("3"+updateType+"1");
    }

    /**
     * 固件升级失败
     */
    public short updateFail(byte updateType){
        return NumberUtils.parseShort("3"+updateType+"2");
    }

    /**
     * 升级过程中，因为电量不足，取消升级--中途取消
     */
    public short cancelUpdateByBatteryLowWhenUpdating(byte updateType)
    {
        // Sent when power drops during a download, as distinct from lowPowerOrIncorrectURL, which
        // is sent before anything starts.
        return NumberUtils.parseShort("3" + updateType + "4");
    }

    /**
     * 拒绝升级，由子类定义
     */
    public abstract short refuseUpdate(byte updateType);
}
