/*
 * Holds frame markers: start and end byte arrays matched by index, plus each pair's combined
 * length as the minimum frame size. The lists are kept as given, not copied.
 */
package com.ralravex.bluetooth.protocol;

import java.util.ArrayList;
import java.util.List;

public class ProtocolInfo {
    private final List<byte[]> mProtocolStart;
    private final List<byte[]> mProtocolEnd;
    private final List<Integer> mMinProtocolLen;

    /**
     * 协议的开头和结尾
     */
    public ProtocolInfo(List<byte[]> protocolStart, List<byte[]> protocolEnd) {
        if (protocolStart.size() != protocolEnd.size()) {
            throw new IllegalArgumentException("协议开头和结尾必须是成对的");
        }

        mProtocolStart = protocolStart;
        mProtocolEnd = protocolEnd;

        mMinProtocolLen = new ArrayList<>(protocolStart.size());
        for (int i = 0; i < protocolStart.size(); i++) {
            // E.g. start "$" (1 byte) and end "\r\n" (2 bytes) give 3.
            mMinProtocolLen.add(protocolStart.get(i).length + protocolEnd.get(i).length);
        }
    }

    public List<byte[]> getProtocolStart() {
        return mProtocolStart;
    }

    public List<byte[]> getProtocolEnd() {
        return mProtocolEnd;
    }

    public List<Integer> getMinProtocolLen() {
        return mMinProtocolLen;
    }
}
