/*
 * Base for outgoing messages of protocol type 4 whose encoded text ends in a count field that gets
 * rewritten before sending. The instance setCountNumber passes this message's subtype to the
 * static helper. It then stores both the rewritten bytes and the new count back on the message, so
 * content and countNumber stay in step.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.utils.base.ICountNumber;
import com.ralravex.dashcam.device.executetask.utils.trackair.CountNumberManager;

public abstract class BaseProOutMessage extends BaseOutMessage implements ICountNumber {

    {
        // An instance initializer runs before any subclass constructor body, so every subclass has
        // protocol type 4 by the time it sets its prefix.
        this.protocolType = 4;
    }

    @Override
    public byte[] setCountNumber(byte[] content) {
        Pair<byte[], Integer> pair = setCountNumber(content, protocolType, getCountNumberSubType(), countNumber);
        countNumber = pair.second;
        this.content = pair.first;
        return this.content;
    }

    /**
     * Everything after the last comma is replaced by the hex of a count fetched from
     * CountNumberManager, followed by "$". For example, in "A,B,FFFF$" only the part after "A,B,"
     * changes. Content without a comma comes back untouched, with the old count.
     */
    public static Pair<byte[], Integer> setCountNumber(byte[] content, int protocolType, int subType, int countNumber) {
        String str = new String(content);
        int lastIndexOfComma = str.lastIndexOf(",");
        if (lastIndexOfComma == -1) {
            return new Pair<>(content, countNumber);
        }

        int messageCount = CountNumberManager.get(protocolType, subType, false);

        String countNumberHex = NumberUtils.toHexString(messageCount, 4);
        String result = str.substring(0, lastIndexOfComma+1) + countNumberHex + "$";
        return new Pair<>(result.getBytes(), messageCount);
    }

    public abstract int getCountNumberSubType();

}
