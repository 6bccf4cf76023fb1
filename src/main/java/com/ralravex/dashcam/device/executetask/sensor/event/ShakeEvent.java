/*
 * Its lifecycle hooks are empty; the class only exposes the configured shake acceleration data
 * size, read from the shared sensor arguments.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;

public class ShakeEvent implements IEvent {

    @Override
    public void init() {

    }

    @Override
    public void process() {

    }

    @Override
    public void exit() {

    }

    /** 振动加速度数据长度配置 */
    public static SensorConstant.SnsrDataSize sensor_shake_acc_data_time_get(){
        return SensorConstant.sSensorArguments.shake_param.data_size;
    }
}
