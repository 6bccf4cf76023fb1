package com.ralravex.dashcam.device.executetask.trackair.task.time;

import android.os.SystemClock;
import android.util.Log;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpTimeProvider implements UtcTimeProvider {
    private final String TAG = "NtpTimeProvider";

    /**
     * Marker entry that requestTime replaces with the NTP address and port from TMA configuration.
     */
    private static final String NTP_HOST_CONFIG_PLACE_HOLDER = "NTP_HOST_CONFIG_PLACE_HOLDER";

    /**
     * Hosts are tried in this order, starting with the configured one.
     */
    private final String[] ntpServerHost = new String[]{
            NTP_HOST_CONFIG_PLACE_HOLDER,
            "dns1.synet.edu.cn",
            "news.neu.edu.cn",
            "dns.sjtu.edu.cn",
            "dns2.synet.edu.cn",
            "ntp.glnet.edu.cn",
            "ntp-sz.chl.la",
            "ntp.gwadar.cn",
            "cn.pool.ntp.org",
    };

    @Override
    public long getUtcTime() {
        long utcTime = -1;
        // Stops at the first host that gives a positive time. If every host fails, -1 is returned.
        for (int i = 0; i < ntpServerHost.length; ++i) {
            utcTime = getTimeFromNtpServer(ntpServerHost[i]);
            if (utcTime > 0) {
                break;
            }
        }
        return utcTime;
    }

    private long getTimeFromNtpServer(String server) {
        Log.i(TAG, "---get time from " + server);
        SntpClient sntpClient = new SntpClient();
        // A new client is used per host, and its time is read only when the request succeeded.
        if (sntpClient.requestTime(server, NTP_TIME_OUT_MILLISECOND)) {
            return sntpClient.getNtpTime();
        }
        return -1;
    }

    /**
     * The receive waits up to 30 s per host, so nine unreachable hosts can block about 4.5 minutes
     * in receive alone.
     */
    private final int NTP_TIME_OUT_MILLISECOND = 30 * 1000;

    @Override
    public String getName() {
        return "NTP";
    }

    /**
     * Simple SNTP client class
     */
    public static class SntpClient {

        /**
         * Sends an SNTP request to the given host and processes the response.
         *
         * @param host    host name of the server.
         * @param timeout network timeout in milliseconds.
         * @return true if the transaction was successful.
         */
        public boolean requestTime(String host, int timeout) {
            DatagramSocket socket = null;
            // This local port shadows the class constant of the same value. Only the configured
            // server overrides it.
            int NTP_PORT = 123;
            try {
                if (NTP_HOST_CONFIG_PLACE_HOLDER.equals(host)) {
                    host = ProtocolControl.get(IProtocolConfig.TMA.class).getNTPAddress();
                    NTP_PORT = NumberUtils.parseInt(ProtocolControl.get(IProtocolConfig.TMA.class).getNTPServerPort());
                }

                socket = new DatagramSocket();
                // receive() waits at most timeout ms. A timeout lands in the catch and returns
                // false.
                socket.setSoTimeout(timeout);
                InetAddress address = InetAddress.getByName(host);
                // A 48-byte SNTP header. The same buffer receives the reply, where the server
                // echoes this transmit stamp into the originate field at offset 24.
                byte[] buffers = new byte[NTP_PACKET_SIZE];

                DatagramPacket request
                        = new DatagramPacket(buffers, buffers.length, address, NTP_PORT);

                // set mode = 3 (client) and version = 3
                // mode is in low 3 bits of first byte
                // version is in bits 3-5 of first byte
                buffers[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

                // get current time and write it to
                // the request packet
                long requestTime = System.currentTimeMillis();
                // The monotonic clock measures the round trip, so a wall-clock change during the
                // request does not distort responseTime.
                long requestTicks = SystemClock.elapsedRealtime();
                writeTimeStamp(buffers, TRANSMIT_TIME_OFFSET, requestTime);

                socket.send(request);

                // read the response
                DatagramPacket response = new DatagramPacket(buffers, buffers.length);
                socket.receive(response);
                long responseTicks = SystemClock.elapsedRealtime();
                long responseTime = requestTime + (responseTicks - requestTicks);

                // extract the results
                long originateTime = readTimeStamp(buffers, ORIGINATE_TIME_OFFSET);
                long receiveTime = readTimeStamp(buffers, RECEIVE_TIME_OFFSET);
                long transmitTime = readTimeStamp(buffers, TRANSMIT_TIME_OFFSET);
                // Server hold time is excluded. For example, 120 ms elapsed with transmit−receive
                // of 20 ms gives a round trip of 100 ms.
                long roundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
                // receiveTime = originateTime + transit + skew
                // responseTime = transmitTime + transit - skew
                // clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime))/2
                //             = ((originateTime + transit + skew - originateTime) +
                //                (transmitTime - (transmitTime + transit - skew)))/2
                //             = ((transit + skew) + (transmitTime - transmitTime - transit + skew))/2
                //             = (transit + skew - transit + skew)/2
                //             = (2 * skew)/2 = skew
                long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
                // Local time at the reply, corrected by the offset. For example, responseTime 1000
                // with clockOffset +250 gives 1250.
                mNtpTime = responseTime + clockOffset;
                mNtpTimeReference = responseTicks;
                mRoundTripTime = roundTripTime;
            } catch (Exception e) {
                // request failed
                return false;
            } finally {
                // The socket is closed on both success and failure.
                if (socket != null) {
                    socket.close();
                }
            }

            // The fields above change only when every step before them succeeded.
            return true;
        }

        /**
         * Returns the time computed from the NTP transaction.
         *
         * @return time value computed from NTP server response.
         */
        public long getNtpTime() {
            return mNtpTime;
        }

        /**
         * Returns the reference clock value (value of SystemClock.elapsedRealtime())
         * corresponding to the NTP time.
         *
         * @return reference clock corresponding to the NTP time.
         */
        public long getNtpTimeReference() {
            return mNtpTimeReference;
        }

        /**
         * Returns the round trip time of the NTP transaction
         *
         * @return round trip time in milliseconds.
         */
        public long getRoundTripTime() {
            return mRoundTripTime;
        }

        private long mNtpTime;
        private long mNtpTimeReference;
        private long mRoundTripTime;

        private static final String TAG = "SntpClient";

        private static final int NTP_PORT = 123;
        private static final int NTP_VERSION = 3;
        private static final int NTP_MODE_CLIENT = 3;
        private static final int NTP_PACKET_SIZE = 48;

        private static final int ORIGINATE_TIME_OFFSET = 24;
        private static final int RECEIVE_TIME_OFFSET = 32;
        private static final int TRANSMIT_TIME_OFFSET = 40;

        /**
         * Number of seconds between Jan 1, 1900 and Jan 1, 1970
         * 70 years plus 17 leap days
         */
        private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

        /**
         * Read 32 bits into buffers array starting at offset of the buffers.
         * Value is read as big endian.
         *
         * @param buffers array of buffers.
         * @param offset offset of the buffers array at which to read.
         * @return value of the 4 bytes starting at given offset.
         */
        private long read32(byte[] buffers, int offset) {
            // Java bytes are signed. Each is mapped to 0..255 below, so 0xFF becomes 255 rather
            // than -1.
            int i0 = buffers[offset];
            int i1 = buffers[offset + 1];
            int i2 = buffers[offset + 2];
            int i3 = buffers[offset + 3];

            // Convert signed(byte) to unsigned (int)
            i0 = ((i0 & 0x80) == 0x80) ? ((i0 & 0x7F) + 0x80) : i0;
            i1 = ((i1 & 0x80) == 0x80) ? ((i1 & 0x7F) + 0x80) : i1;
            i2 = ((i2 & 0x80) == 0x80) ? ((i2 & 0x7F) + 0x80) : i2;
            i3 = ((i3 & 0x80) == 0x80) ? ((i3 & 0x7F) + 0x80) : i3;

            // Java sign extends byte to long 3 times
            return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + (long) i3;
        }

        /**
         * Reads time stamp at given "offset" in buffers and returns it as a milliseconds
         * since January 1, 1970.
         *
         * @param buffers byte array to read from.
         * @param offset offset in the byte array to read from.
         * @return the NTP time stamp in UNIX epoch time.
         */
        private long readTimeStamp(byte[] buffers, int offset) {
            // Seconds count from 1900 and are rebased by 2,208,988,800 s. The fraction is in units
            // of 1/2^32 s, so 0x80000000 adds 500 ms.
            long seconds = read32(buffers, offset);
            long fraction = read32(buffers, offset + 4);
            return ((seconds - OFFSET_1900_TO_1970) * 1000)
                    + ((fraction * 1000L) / 0x100000000L);
        }

        /**
         * Writes system time (milliseconds since January 1, 1970)
         * as an NTP time stamp in Buffers at given offset.
         *
         * @param buffers byte array to write to
         * @param offset offset in the buffers array to write to.
         * @param time time to write in milliseconds since January 1, 1970
         */
        private void writeTimeStamp(byte buffers[], int offset, long time) {
            // For example, 1500 ms splits into 1 s (plus the 1900 offset) and 500 ms, which gives
            // fraction 0x80000000.
            long seconds = time / 1000L;
            long milliseconds = time - seconds * 1000L;
            seconds += OFFSET_1900_TO_1970;

            // write seconds in big endian format
            buffers[offset++] = (byte) (seconds >> 24);
            buffers[offset++] = (byte) (seconds >> 16);
            buffers[offset++] = (byte) (seconds >> 8);
            buffers[offset++] = (byte) (seconds >> 0);

            long fraction = milliseconds * 0x100000000L / 1000L;
            // write fraction in big endian format
            buffers[offset++] = (byte) (fraction >> 24);
            buffers[offset++] = (byte) (fraction >> 16);
            buffers[offset++] = (byte) (fraction >> 8);
            // low order bits should be random data
            buffers[offset++] = (byte) (Math.random() * 255.0);
        }
    }

}
