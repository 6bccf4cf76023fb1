/*
 * Builds CLT parameters for one CAN group. The list holds the group ID, its three alarm masks from
 * MessageCLT and two empty fields. RespCAN.addParams then takes this list with the group's CAN
 * data mask and report expansion mask, and its result is returned. A null or empty group ID
 * returns null.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCLT;

import java.util.ArrayList;
import java.util.List;

public class RespEventCLT extends BaseRespMessage {
    public String groupID = "";

    @Override
    public String[] encodeParams() {
        if (TextUtils.isEmpty(groupID)) {
            return null;
        }
        List<String> paramList = new ArrayList<>();
        paramList.add(groupID);

        paramList.add(MessageCLT.getAlarmMask1Str(groupID));
        paramList.add(MessageCLT.getAlarmMask2Str(groupID));
        paramList.add(MessageCLT.getAlarmMask3Str(groupID));

        // two empty fields
        paramList.add("");
        paramList.add("");

        return RespCAN.addParams(paramList, MessageCLT.getCANDataMaskStr(groupID),
                MessageCLT.getCANReportExpansionMaskStr(groupID));
    }
}
