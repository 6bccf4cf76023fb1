/*
 * Applies the same classification as TrackAirProProtocol but with two heads: a three-byte AT head
 * and a five-byte ACK head. A frame with a known head is complete when its last byte equals
 * CRLF_BYTE_0. An unknown head, including an empty non-null buffer, gives CHECK_BAD_PROTOCOL.
 */
package com.ralravex.dashcam.device.communication.protocol;

public class TrackAirProtocol implements IProtocol {
    public static final byte AT_HEAD_BYTE_0 = 0x41;
    public static final byte AT_HEAD_BYTE_1 = 0x54;
    public static final byte AT_HEAD_BYTE_2 = 0x2B;

    public static final byte CRLF_BYTE_0 = 0x24;

    public static final byte SEPARATOR = 0x2C;

    public static final byte ACK_HEAD_BYTE_0 = 0x2B;
    public static final byte ACK_HEAD_BYTE_1 = 0x53;
    public static final byte ACK_HEAD_BYTE_2 = 0x41;
    public static final byte ACK_HEAD_BYTE_3 = 0x43;
    public static final byte ACK_HEAD_BYTE_4 = 0x4B;

    @Override
    public int checkProtocolComplete(byte[] data, int len) {
        if (data != null) {
            // For lengths 1 to 4, only the newest byte is compared with the heads, which keeps a
            // partial head incomplete. The AT head is complete at 3 bytes, so at len 4 only the
            // ACK head is checked. For example, two bytes whose second is ACK_HEAD_BYTE_1 return
            // incomplete whatever the first byte is.
            if (len == 1
                && (data[0] == AT_HEAD_BYTE_0 || data[0] == ACK_HEAD_BYTE_0)) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
            if (len == 2
                && (data[1] == AT_HEAD_BYTE_1 || data[1] == ACK_HEAD_BYTE_1)) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
            if (len == 3
                && (data[2] == AT_HEAD_BYTE_2 || data[2] == ACK_HEAD_BYTE_2)) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
            if (len == 4
                && data[3] == ACK_HEAD_BYTE_3) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
        }
        if (data != null) {
            boolean btAtHead = len >= 3
                && data[0] == AT_HEAD_BYTE_0
                && data[1] == AT_HEAD_BYTE_1
                && data[2] == AT_HEAD_BYTE_2;
            boolean btAckHead = len >= 5
                && data[0] == ACK_HEAD_BYTE_0
                && data[1] == ACK_HEAD_BYTE_1
                && data[2] == ACK_HEAD_BYTE_2
                && data[3] == ACK_HEAD_BYTE_3
                && data[4] == ACK_HEAD_BYTE_4;
            // The result depends only on the last byte; no length is read and earlier bytes are
            // not scanned.
            if (btAtHead || btAckHead) {
                return data[len - 1] == CRLF_BYTE_0 ? CHECK_PROTOCOL_COMPLETE
                    : CHECK_PROTOCOL_UNCOMPLETED;
            } else {
                return CHECK_BAD_PROTOCOL;
            }
        }

        // Reached only when data is null.
        return CHECK_PROTOCOL_UNCOMPLETED;
    }
}
