/*
 * Encodes the current phone call as a body holding a direction byte, a byte count, the number
 * packed as hex digit pairs, and 4 reserved bytes. The default body takes its data from
 * PreciseCallStateManager, and getContentList can also be called directly.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import androidx.core.util.Pair;

import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.systemapi.PreciseCallStateManager;

import java.util.ArrayList;
import java.util.List;

public class Data_119 extends BaseData {

    @Override
    protected void addDefaultContent(List<Byte> list) {
        Pair<Boolean, String> callState = PreciseCallStateManager.getCallState();
        // If the call state or either of its parts is missing, nothing is added and the body stays
        // empty.
        if (callState != null && callState.first != null && callState.second != null) {
            list.addAll(getContentList(callState.second, callState.first));
        }
    }

    public static List<Byte> getContentList(String phoneNumber, boolean incoming) {
        List<Byte> contentList = new ArrayList<>();

        // 呼叫方向 call direction	HEX	1 byte	00:incoming 01:outgoing
        contentList.add((byte) (incoming ? 0 : 1));

        // 電話號碼長度 Phone Number Length	HEX	1 byte	Length (N)
        if (phoneNumber == null) {
            phoneNumber = "";
        }
        // Hex text is packed two digits per byte, so an odd-length number is padded with F.
        // Example: "12345" becomes "12345F", which is 3 bytes.
        if (phoneNumber.length() % 2 != 0) {
            phoneNumber += "F";
        }
        // Only the first "+" becomes "A". This runs after the padding check, which is fine because
        // the swap keeps the length the same. Example: "+123" becomes "A123", 2 bytes.
        phoneNumber = phoneNumber.replaceFirst("\\+", "A");
        contentList.add((byte) (phoneNumber.length() / 2));

        // 電話號碼 Phone Number	HEX	N byte
        BaseBinMessage.parseHexStr(phoneNumber, phoneNumber.length(), contentList);

        // 保留 Reserved	HEX	4 byte  FFFFFFFF
        BaseBinMessage.addReserved(contentList, 4);

        return contentList;
    }
}
