/*
 * Reports visible satellites as a count followed by an ID and power pair for each one. The signal
 * strength is converted to power by GNSSInfoManager.getSatellitePower.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSSatellite;

import java.util.List;

public class RespQueryGSV extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        //satellite information: satellite number and satellite power
        List<GNSSSatellite> gnssSatelliteList = GNSSInfoManager.getSatelliteList();

        String[] params;

        // With no satellites the reply is three "0" fields, not a lone count of zero.
        if (CollectionUtils.isEmpty(gnssSatelliteList)) {
            params = new String[3];
            params[0] = "0";
            params[1] = "0";
            params[2] = "0";
        } else {
            // There is one count slot plus two per satellite, so three satellites give 7 slots,
            // with the count "3" at index 0 and pairs at 1-2, 3-4 and 5-6.
            params = new String[1 + gnssSatelliteList.size() * 2];

            params[0] = String.valueOf(gnssSatelliteList.size());
            int count = 1;
            for (int i = 0; i < gnssSatelliteList.size(); i++) {
                GNSSSatellite gnssSatellite = gnssSatelliteList.get(i);
                params[count++] = gnssSatellite.getSvId();
                //convert signal strength to gsv power
                String signalStrength = GNSSInfoManager.getSatellitePower(gnssSatellite.getSignalStrength());
                params[count++] = signalStrength;
            }
        }

        return params;
    }
}
