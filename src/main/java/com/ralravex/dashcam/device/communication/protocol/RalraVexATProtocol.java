/*
 * Decides whether the bytes received so far form a bad, incomplete or complete line-based command
 * frame. A frame must start with one of three heads: the two-byte AT head (each byte may also be
 * its LOWERCASE variant), the four-byte ACK head or the three-byte log head. A frame is complete
 * once it ends with the CRLF byte pair. The four length-typed heads in MCU_LENGTH_TYPE_HEADS get
 * an extra rule: a trailing CRLF counts only when the payload after the length field is longer
 * than the declared length, so a CRLF inside the payload does not end the frame early.
 */
package com.ralravex.dashcam.device.communication.protocol;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RalraVexATProtocol implements IProtocol {
    public static final String MCU_CRLF = "\r\n";

    public static final String MCU_ACK_HEAD = "ACK";
    public static final String MCU_PLUS_ACK_HEAD = "+ACK";

    public static final String MCU_GT_HEAD = "AT+GT";

    public static final String MCU_GTMSG_HEAD = "AT+GTMSG";
    public static final String MCU_GTSMS_HEAD = "AT+GTSMS";
    public static final String MCU_GTLOG_HEAD = "AT+GTLOG";
    public static final String MCU_GTTRA_HEAD = "AT+GTTRA";

    public static final String MCU_QF_HEAD = "AT+QF";
    public static final String MCU_QFMSG_HEAD = "AT+QFMSG";

    public static final byte MCU_CRLF_BYTE_0 = 0x0D;
    public static final byte MCU_CRLF_BYTE_1 = 0x0A;

    public static final byte MCU_AT_HEAD_BYTE_0 = 0x41;
    public static final byte MCU_AT_HEAD_BYTE_1 = 0x54;
    public static final byte MCU_AT_HEAD_BYTE_2 = 0x2B;

    public static final byte MCU_ACK_HEAD_BYTE_0 = 0x2B;
    public static final byte MCU_ACK_HEAD_BYTE_1 = 0x41;
    public static final byte MCU_ACK_HEAD_BYTE_2 = 0x43;
    public static final byte MCU_ACK_HEAD_BYTE_3 = 0x4B;

    public static final byte MCU_AT_LOWERCASE_HEAD_BYTE_0 = 0x61;
    public static final byte MCU_AT_LOWERCASE_HEAD_BYTE_1 = 0x74;

    public static final byte MCU_LOG_HEAD_BYTE_0 = 0x6C;
    public static final byte MCU_LOG_HEAD_BYTE_1 = 0x6F;
    public static final byte MCU_LOG_HEAD_BYTE_2 = 0x67;

    /**
     * Eight-character heads whose frames carry a length field. checkLengthProtocol matches the
     * first eight bytes against this list as an exact string.
     */
    private static List<String> MCU_LENGTH_TYPE_HEADS = new ArrayList<>();

    static {
        MCU_LENGTH_TYPE_HEADS.add(MCU_GTMSG_HEAD);
        MCU_LENGTH_TYPE_HEADS.add(MCU_GTSMS_HEAD);
        MCU_LENGTH_TYPE_HEADS.add(MCU_GTLOG_HEAD);
        MCU_LENGTH_TYPE_HEADS.add(MCU_GTTRA_HEAD);
    }

    @Override
    public int checkProtocolComplete(byte[] data, int len) {
        if (data != null) {
            // This prefilter covers lengths 1 to 3 and compares only the newest byte, at index len
            // - 1, so a short buffer that could still grow into a known head stays incomplete. For
            // example, one byte equal to MCU_LOG_HEAD_BYTE_0 returns CHECK_PROTOCOL_UNCOMPLETED.
            // One byte that matches none of the four falls through, fails every head test because
            // len is below 2, and returns CHECK_BAD_PROTOCOL.
            if (len == 1
                && (data[0] == MCU_AT_HEAD_BYTE_0
                || data[0] == MCU_AT_LOWERCASE_HEAD_BYTE_0
                || data[0] == MCU_ACK_HEAD_BYTE_0
                || data[0] == MCU_LOG_HEAD_BYTE_0)) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
            if (len == 2
                && (data[1] == MCU_AT_HEAD_BYTE_1
                || data[1] == MCU_AT_LOWERCASE_HEAD_BYTE_1
                || data[1] == MCU_ACK_HEAD_BYTE_1
                || data[1] == MCU_LOG_HEAD_BYTE_1)) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
            if (len == 3
                && (data[2] == MCU_ACK_HEAD_BYTE_2
                || data[2] == MCU_LOG_HEAD_BYTE_2)) {
                return CHECK_PROTOCOL_UNCOMPLETED;
            }
        }
        if (data != null) {
            // Every branch requires len of at least 2, so the index len - 2 in the CRLF test below
            // stays in range.
            boolean knownHead =
                (len >= 2
                    && (data[0] == MCU_AT_HEAD_BYTE_0 || data[0] == MCU_AT_LOWERCASE_HEAD_BYTE_0)
                    && (data[1] == MCU_AT_HEAD_BYTE_1 || data[1] == MCU_AT_LOWERCASE_HEAD_BYTE_1))
                || (len >= 4 && data[0] == MCU_ACK_HEAD_BYTE_0 && data[1] == MCU_ACK_HEAD_BYTE_1 &&
                data[2] == MCU_ACK_HEAD_BYTE_2 && data[3] == MCU_ACK_HEAD_BYTE_3)
                || (len >= 3 && data[0] == MCU_LOG_HEAD_BYTE_0 && data[1] == MCU_LOG_HEAD_BYTE_1 &&
                data[2] == MCU_LOG_HEAD_BYTE_2);
            if (!knownHead) {
                return CHECK_BAD_PROTOCOL;
            }
            // A trailing CRLF is not enough for length-typed frames. If checkLengthProtocol
            // returns true, the CRLF still lies within the declared payload, so the result stays
            // incomplete.
            if (data[len - 2] == MCU_CRLF_BYTE_0 && data[len - 1] == MCU_CRLF_BYTE_1) {
                return checkLengthProtocol(data, len)
                    ? CHECK_PROTOCOL_UNCOMPLETED : CHECK_PROTOCOL_COMPLETE;
            }
        }
        // Reached for null data, or for a known head that does not yet end in CRLF.
        return CHECK_PROTOCOL_UNCOMPLETED;
    }

    /**
     * Returns true when a length-typed message ends with CRLF that still lies
     * inside its declared content, so more bytes are expected.
     */
    private boolean checkLengthProtocol(byte[] data, int len) {
        // A buffer shorter than eight bytes cannot hold a length-typed header.
        if (len < 8) {
            return false;
        }
        // The bytes are decoded with the platform default charset, and contains needs an exact
        // match of all eight characters.
        String header = new String(data, 0, 8);
        return MCU_LENGTH_TYPE_HEADS.contains(header)
            && checkCRLFInData(header, new String(data, 0, len));
    }

    /**
     * Splits the whole frame text on commas to find the declared length and the payload after it.
     * Returns false only when the payload, trailing CRLF included, is longer than the declared
     * length. For example, AT+GTMSG,x,5,hello plus CRLF gives a payload length of 7 against 5, so
     * it returns false and the frame is complete. AT+GTMSG,x,5,he plus CRLF gives 4 against 5, so
     * it returns true and more bytes are awaited.
     */
    private boolean checkCRLFInData(String header, String data) {
        boolean hasCRLF = true;
        int dataLength = 0;
        String protocolData = null;
        int contentLength = 0;
        // Each case fills contentLength and dataLength only when its length field is all digits.
        // Otherwise both stay 0, the method returns true, and the frame stays incomplete.
        switch (header) {
            case RalraVexATProtocol.MCU_GTLOG_HEAD: {
                // In log frames the length sits after an equals sign, before the first comma, as
                // in AT+GTLOG=N,payload. The split limit of 2 keeps any commas in the payload
                // intact.
                String[] temp = data.split(",", 2);

                String[] tmp = temp[0].split("=");
                if (temp.length > 1 && tmp.length > 1 && TextUtils.isDigitsOnly(tmp[1])) {
                    contentLength = parseLength(tmp[1]);
                    protocolData = temp[1];
                    dataLength = protocolData.length();
                }
                break;
            }
            case RalraVexATProtocol.MCU_GTTRA_HEAD:
            case RalraVexATProtocol.MCU_GTMSG_HEAD:
                // With a limit of 4 the payload, commas included, stays whole in the fourth field;
                // the length is the third field.
                String[] protocolTrunk = data.split(",", 4);
                if (protocolTrunk.length < 4) {
                    break;
                }
                String lengthField = protocolTrunk[2];
                if (TextUtils.isDigitsOnly(lengthField)) {
                    contentLength = parseLength(lengthField);
                    protocolData = protocolTrunk[3];
                    dataLength = protocolData.length();
                }
                break;
            case RalraVexATProtocol.MCU_GTSMS_HEAD:
                // SMS frames have one more field before the length, so the length is the fourth of
                // five fields and the payload is the fifth.
                String[] smsFields = data.split(",", 5);
                if (smsFields.length < 5) {
                    break;
                }
                lengthField = smsFields[3];
                if (TextUtils.isDigitsOnly(lengthField)) {
                    contentLength = parseLength(lengthField);
                    protocolData = smsFields[4];
                    dataLength = protocolData.length();
                }
                break;
            default:
                break;
        }
        // The comparison is strict, so a payload exactly as long as the declared length (CRLF
        // included) still counts as incomplete. For example, a length of 7 with hello plus CRLF
        // gives 7 against 7.
        if (contentLength < dataLength) {
            hasCRLF = false;
        }
        return hasCRLF;
    }

    /**
     * Returns -1 for a digit string too large for an int. Since -1 is below any payload length,
     * such a frame counts as complete once CRLF arrives.
     */
    private static int parseLength(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
