package com.ralravex.dashcam.device.executetask.trackair.rs232.camera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Framing of the serial camera link. A frame is '*', the type byte, the camera id, the payload
 * length (2 bytes, big-endian) and the payload. Bytes before a '*' are dropped; a frame split over
 * several reads is kept until it is whole.
 */
public class ZMCAMProtocol {
    public static final byte FRAME_START = 0x2A;
    public static final int HEADER_LENGTH = 5;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private volatile ProtocolDispatchListener protocolDispatchListener;

    public interface ProtocolDispatchListener {
        void onProtocol(byte[] protocol);
    }

    public void setProtocolDispatchListener(ProtocolDispatchListener listener) {
        protocolDispatchListener = listener;
    }

    /**
     * Builds one frame, e.g. type 'H', id 1, payload {0x32} gives 2A 48 01 00 01 32.
     */
    public static byte[] pack(byte type, byte id, byte[] payload) {
        byte[] frame = new byte[HEADER_LENGTH + payload.length];
        frame[0] = FRAME_START;
        frame[1] = type;
        frame[2] = id;
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
        return frame;
    }

    public synchronized void receive(byte[] data, int size) {
        buffer.write(data, 0, size);
        byte[] bytes = buffer.toByteArray();
        int start = 0;
        while (true) {
            while (start < bytes.length && bytes[start] != FRAME_START) {
                start++;
            }
            if (bytes.length - start < HEADER_LENGTH) {
                break;
            }
            int length = ((bytes[start + 3] & 0xFF) << 8) | (bytes[start + 4] & 0xFF);
            int end = start + HEADER_LENGTH + length;
            if (end > bytes.length) {
                break;
            }
            byte[] protocol = Arrays.copyOfRange(bytes, start, end);
            start = end;
            ProtocolDispatchListener listener = protocolDispatchListener;
            if (listener != null) {
                listener.onProtocol(protocol);
            }
        }
        buffer.reset();
        buffer.write(bytes, start, bytes.length - start);
    }
}
