/*
 * Builds the parameter list for a position report that carries an area type and a geo, people or
 * group ID along with the inherited GNSS, cell and mileage data. encodeParams fills 18 fixed slots
 * and leaves unsupplied ones null. It reads the values stored by setAreaType and
 * setGeoIdPeoIdGroup, so those should be called first; both fields stay 0 otherwise.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.trackair.IResp_GIN_GOT;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RespPositionGIN_GOT extends RespPosition implements IResp_GIN_GOT, IEventTime {

    @Override
    public String[] encodeParams() {
        int index = 0;
        String[] params = new String[18];

        //ADC1
        params[index++] = null;
        //ADC2
        params[index++] = null;

        //Area Type,必选
        params[index++] = String.valueOf(areaType);

        //GeoID or PeoID or Group,必选
        params[index++] = String.valueOf(geoIDPeoIDGroup);

        //128BIT GNSS数据,必选
        params[index++] = number;
        //GNSS信息占7个参数
        GNSSInfoManager.fillGNSSInfo(params, index);
        // fillGNSSInfo wrote slots 5 to 11, so the index is moved by hand to the next free slot.
        index = 12;

        //网络相关,可选,占4个参数
        CellInfoNetworkDataManager.fillCellInfo(params, index);
        // Cell data occupies slots 12 to 15, which puts RevCnt at 16 and mileage at 17, the last
        // of the 18 slots.
        index = 16;

        //RevCnt  可选
        params[index++] = null;

        //mileage  可选
        params[index++] = mileage;

        return params;
    }

    /**
     * 必选
     * @see AreaType
     * @param areaType
     */
    @Override
    public void setAreaType(byte areaType) {
        this.areaType = areaType;
    }

    /**
     * 必选
     * @param geoIdPeoIdGroup
     */
    @Override
    public void setGeoIdPeoIdGroup(byte geoIdPeoIdGroup) {
        this.geoIDPeoIDGroup = geoIdPeoIdGroup;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AreaType {
        byte POLYGON = 0;
        byte CIRCLE = 1;
    }

    private byte areaType;
    private byte geoIDPeoIDGroup;

}
