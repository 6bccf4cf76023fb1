/*
 * Encodes a harsh-behaviour position report into 20 slots: the behaviour type, seven GNSS fields,
 * four cell fields, two empty ADC slots, the acceleration and duration values the caller sets
 * through the public fields, and then mileage.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespPositionHBE extends RespPosition implements IEventTime {

    @Override
    public boolean isNeedRequestLocation() {
        return false;
    }

    @Override
    public String[] encodeParams() {
        //前两个参数留空
        int index = 2;
        // Slots 0 and 1 stay null, so the behaviour type goes in slot 2.
        String[] params = new String[20];

        //Harsh Behavior Type,必选
        params[index++] = this.harshBehaviorType;

        //128BIT GNSS数据,必选,占7个参数
        GNSSInfoManager.fillGNSSInfo(cmd, params, index);
        // GNSS data fills slots 3 to 9, so the next free slot is 10; cell data then fills slots 10
        // to 13.
        index = 10;

        //网络相关,可选,占4个参数
        CellInfoNetworkDataManager.fillCellInfo(cmd, params, index);
        // From slot 14 the order is ADC1, ADC2, maximum acceleration, average acceleration,
        // duration, and mileage at slot 19.
        index = 14;

        //ADC1
        params[index++] = null;
        //ADC2
        params[index++] = null;

        //Max Acceleration Data  可选
        params[index++] = this.maxAccelerationData;

        //Average Acceleration Data  可选
        params[index++] = this.averageAccelerationData;

        //Harsh Behavior Duration  可选
        params[index++] = this.harshBehaviorDuration;

        //mileage  可选
        params[index++] = mileage;

        return params;
    }

    /**
     * 必填
     */
    public String harshBehaviorType;
    /**
     * 可选
     */
    public String maxAccelerationData;
    /**
     * 可选
     */
    public String averageAccelerationData;
    /**
     * 可选
     */
    public String harshBehaviorDuration;

}
