/*
 * Builds the TOF settings from the values held by MessageNTS. getModeStr turns the NTS enable flag
 * into a mode code. The two list methods each collect up to three operator strings: allowed ones
 * for the PLMN white list and blocked ones for the PLMN black list.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageNTS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.ArrayList;
import java.util.List;

public class TrackAirTOF implements IProtocolConfig.TOF {
    @Override
    public String getModeStr() {
        // Only an exact "1" selects "4". Any other value, including null, gives "0" because the
        // comparison is made on the literal.
        return "1".equals(MessageNTS.getEnableStr()) ? "4" : "0";
    }

    @Override
    public List<String> getPLMNWhiteList() {
        // A new list is built on each call. Null or empty slots are skipped, the order is oper1 to
        // oper3, duplicates are kept, and the list is empty when no slot is set.
        List<String> whiteList = new ArrayList<>();
        String oper1 = MessageNTS.getAllowedOper1Str();
        if (!TextUtils.isEmpty(oper1)) {
            whiteList.add(oper1);
        }
        String oper2 = MessageNTS.getAllowedOper2Str();
        if (!TextUtils.isEmpty(oper2)) {
            whiteList.add(oper2);
        }
        String oper3 = MessageNTS.getAllowedOper3Str();
        if (!TextUtils.isEmpty(oper3)) {
            whiteList.add(oper3);
        }
        return whiteList;
    }

    @Override
    public List<String> getPLMNBlackList() {
        // Follows the same rules as the white list, but reads the blocked operator slots.
        List<String> blackList = new ArrayList<>();
        String oper1 = MessageNTS.getBlockedOper1Str();
        if (!TextUtils.isEmpty(oper1)) {
            blackList.add(oper1);
        }
        String oper2 = MessageNTS.getBlockedOper2Str();
        if (!TextUtils.isEmpty(oper2)) {
            blackList.add(oper2);
        }
        String oper3 = MessageNTS.getBlockedOper3Str();
        if (!TextUtils.isEmpty(oper3)) {
            blackList.add(oper3);
        }
        return blackList;
    }
}
