/*
 * SOS position report that stamps the current time as its event time and calls the base send only
 * from inside the callback given to IProtocolConfig.SOS.send.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * 不需要定位，SOS触发时直接上报
 */
public class RespPositionSOS extends RespPosition implements IEventTime {

    @Override
    public boolean isNeedRequestLocation() {
        return  false;
    }

    @Override
    public boolean send() {
        long curTime = System.currentTimeMillis();
        setEventTime(DateTimeUtil.getYyyyMMddHHmmss(curTime));
        // The one-element array lets the anonymous callback store the result of the base send. It
        // starts as true, so send returns true if the callback has not run by the time it returns.
        final boolean[] suc = {true};
        IProtocolConfig.SOS.send(curTime, new IProtocolConfig.CallBackInterface() {
            @Override
            public void callback(Object value) {
                suc[0] = RespPositionSOS.super.send();
            }
        });
        return suc[0];
    }

}
