package com.ralravex.dashcam.device.executetask.trackair.ble.eddystone;

/**
 * What the scanner has seen of one Eddystone device: its last RSSI and the UID, TLM and URL frames
 * decoded by the validators, each with the errors found in it.
 */
public class Beacon {
    final String deviceAddress;
    int rssi;
    long lastSeenTimestamp = System.currentTimeMillis();

    boolean hasUidFrame;
    final UidStatus uidStatus = new UidStatus();

    boolean hasTlmFrame;
    final TlmStatus tlmStatus = new TlmStatus();

    boolean hasUrlFrame;
    final UrlStatus urlStatus = new UrlStatus();

    final FrameStatus frameStatus = new FrameStatus();

    Beacon(String deviceAddress, int rssi) {
        this.deviceAddress = deviceAddress;
        this.rssi = rssi;
    }

    /**
     * The non-null texts, one per line.
     */
    private static String join(String... texts) {
        StringBuilder sb = new StringBuilder();
        for (String text : texts) {
            if (text != null) {
                sb.append(text).append("\n");
            }
        }
        return sb.toString().trim();
    }

    static class UidStatus {
        /**
         * 32 hex digits: the 10-byte namespace, then the 6-byte instance.
         */
        String uidValue;
        int txPower;

        String errTx;
        String errUid;
        String errRfu;

        String getErrors() {
            return join(errTx, errUid, errRfu);
        }
    }

    static class TlmStatus {
        String version;
        /**
         * Battery voltage in mV.
         */
        String voltage;
        /**
         * Beacon temperature in degrees Celsius.
         */
        String temp;
        String advCnt;
        /**
         * Time since power-on in 0.1 s units.
         */
        String secCnt;

        String errVersion;
        String errLength;

        String getErrors() {
            return join(errVersion, errLength);
        }

        @Override
        public String toString() {
            return getErrors();
        }
    }

    static class UrlStatus {
        String urlValue;

        String errTx;
        String errUrl;

        String getErrors() {
            return join(errTx, errUrl);
        }

        @Override
        public String toString() {
            return join(urlValue, getErrors());
        }
    }

    static class FrameStatus {
        String nullServiceData;
        String invalidFrameType;

        String getErrors() {
            return join(nullServiceData, invalidFrameType);
        }

        @Override
        public String toString() {
            return getErrors();
        }
    }
}
