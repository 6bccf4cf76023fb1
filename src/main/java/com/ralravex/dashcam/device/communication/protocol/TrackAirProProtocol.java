/*
 * Classifies a growing byte buffer as a bad, incomplete or complete frame for a protocol with
 * three heads. These are a three-byte AT head and two five-byte heads, ACK and HBD, which share
 * their first two bytes. No length field is read: a frame with a known head is complete as soon as
 * its last byte equals CRLF_BYTE_0.
 */
package com.ralravex.dashcam.device.communication.protocol;

public class TrackAirProProtocol implements IProtocol {
    /**
     * Single-byte frame terminator, compared only against the last byte of the buffer.
     */
    public static final byte CRLF_BYTE_0 = 0x24;

    public static final byte SEPARATOR = 0x2C;

    public static final byte AT_HEAD_BYTE_0 = 0x41;
    public static final byte AT_HEAD_BYTE_1 = 0x54;
    public static final byte AT_HEAD_BYTE_2 = 0x40;

    public static final byte ACK_HEAD_BYTE_0 = 0x2B;
    public static final byte ACK_HEAD_BYTE_1 = 0x53;
    public static final byte ACK_HEAD_BYTE_2 = 0x41;
    public static final byte ACK_HEAD_BYTE_3 = 0x43;
    public static final byte ACK_HEAD_BYTE_4 = 0x4B;

    public static final byte HBD_HEAD_BYTE_0 = 0x2B;
    public static final byte HBD_HEAD_BYTE_1 = 0x53;
    public static final byte HBD_HEAD_BYTE_2 = 0x48;
    public static final byte HBD_HEAD_BYTE_3 = 0x42;
    public static final byte HBD_HEAD_BYTE_4 = 0x44;

    @Override
    public int checkProtocolComplete(byte[] data, int len) {
        if (data != null) {
            // For lengths 1 to 4, only the newest byte is compared with the same position in any
            // head, and a match keeps the buffer incomplete while the head finishes arriving. For
            // example, a len of 4 whose fourth byte is ACK_HEAD_BYTE_3 returns incomplete without
            // checking bytes 0 to 2.
            if (len == 1
                && (data[0] == AT_HEAD_BYTE_0
                || data[0] == ACK_HEAD_BYTE_0
                || data[0] == HBD_HEAD_BYTE_0)) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
            if (len == 2
                && (data[1] == AT_HEAD_BYTE_1
                || data[1] == ACK_HEAD_BYTE_1
                || data[1] == HBD_HEAD_BYTE_1)) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
            if (len == 3
                && (data[2] == AT_HEAD_BYTE_2
                || data[2] == ACK_HEAD_BYTE_2
                || data[2] == HBD_HEAD_BYTE_2)) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
            if (len == 4
                && (data[3] == ACK_HEAD_BYTE_3
                || data[3] == HBD_HEAD_BYTE_3)) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
        }
        if (data != null) {
            // The len guards keep every index in range. If no head matches, including an empty
            // non-null buffer or a short one that slipped past the prefilter, the result is
            // CHECK_BAD_PROTOCOL.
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
            boolean btHbdHead = len >= 5
                && data[0] == HBD_HEAD_BYTE_0
                && data[1] == HBD_HEAD_BYTE_1
                && data[2] == HBD_HEAD_BYTE_2
                && data[3] == HBD_HEAD_BYTE_3
                && data[4] == HBD_HEAD_BYTE_4;
            if (btAtHead || btAckHead || btHbdHead) {
                // len is at least 3 here, so index len - 1 is in range. Earlier bytes are not
                // scanned for the terminator.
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
