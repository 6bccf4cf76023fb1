/*
 * Supplies the device-name watermark and shows the name only when the OSD config enables it. The
 * name is read from the CFG config at construction. It is read again whenever either configuration
 * message type is posted on the EventBus, which delivers it on a background thread.
 * refreshParameter rereads only the show flag.
 */
package com.ralravex.dashcam.device.carrecorder.camera.watermark.content;

import android.util.Log;

import com.ralravex.camera.watermark.content.ITextWatermarkContent;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CFG;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceNameTextWatermarkContent implements ITextWatermarkContent, IWatermarkContentDisplayParameter{

    private String mDeviceName;
    private boolean mIsShowDeviceName;

    public DeviceNameTextWatermarkContent() {
        // Registering here lets both handlers below refresh the cached name when a configuration
        // message is posted.
        EventBus.getDefault().register(this);
        mDeviceName = ProtocolControl.get(IProtocolConfig.CFG.class).getDeviceName();
        refreshParameter();
    }

    /**
     * Both handlers ignore the message contents and only re-read the name from the config.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCFGHandler(MessageCFG.At at) {
        mDeviceName = ProtocolControl.get(IProtocolConfig.CFG.class).getDeviceName();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCFGHandler(AT_CFG at) {
        mDeviceName = ProtocolControl.get(IProtocolConfig.CFG.class).getDeviceName();
    }

    @Override
    public void refreshParameter() {
        mIsShowDeviceName = ProtocolControl.get(IProtocolConfig.OSD.class).isShowDeviceName();
    }

    @Override
    public boolean isShow() {
        return mIsShowDeviceName;
    }

    @Override
    public String getContent() {
        // The name is returned only while the show flag is set; otherwise the text is empty.
        String content = mIsShowDeviceName ? mDeviceName : "";
        Log.d("DeviceNameTextWatermarkContent", "content = " + content);
        return content;
    }
}
