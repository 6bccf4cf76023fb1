package com.ralravex.dashcam.device.executetask.trackair.rs232.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera link's framing as the port delivers bytes: noise before a frame is dropped, and a
 * frame split over reads or sharing a read with the next comes out whole, once.
 */
public class ZMCAMProtocolTest {

    @Test
    public void framesComeOutWholeWhateverTheReads() {
        ZMCAMProtocol protocol = new ZMCAMProtocol();
        List<byte[]> frames = new ArrayList<>();
        protocol.setProtocolDispatchListener(frames::add);

        byte[] dataF = {'*', 'F', 0, 0, 4, 0, 1, (byte) 0xFF, (byte) 0xD8};
        byte[] ackQ = {'*', 'Q', 0, 0, 0};
        byte[] read1 = {0x11, 0x22, '*', 'F', 0, 0};
        byte[] read2 = {4, 0, 1, (byte) 0xFF, (byte) 0xD8, '*', 'Q', 0, 0, 0, '*', 'H'};
        protocol.receive(read1, read1.length);
        assertEquals(0, frames.size());
        protocol.receive(read2, read2.length);

        assertEquals(2, frames.size());
        assertArrayEquals(dataF, frames.get(0));
        assertArrayEquals(ackQ, frames.get(1));
    }
}
