/*
 * Rebuilds the URL text of a URL frame into the beacon's UrlStatus, checking TX power and the
 * scheme code. Scheme and expansion codes index the two tables, and any other byte is appended as
 * the character with the same code.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.eddystone;

import com.ralravex.dashcam.common.utils.LoggerUtil;

/**
 * Eddystone-URL frame: type 0x10, TX power at 0 m, URL scheme code, then the URL with its
 * expansion codes.
 */
class UrlValidator {
    private static final String TAG = "UrlValidator";
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private UrlValidator() {
    }

    static void validate(String deviceAddress, byte[] data, Beacon beacon) {
        Beacon.UrlStatus urlStatus = beacon.urlStatus;
        // Three bytes hold type, TX power and scheme. Fewer bytes return before hasUrlFrame is
        // set, and this is the only case that is logged.
        if (data.length < 3) {
            urlStatus.errUrl = "URL frame too short: " + data.length + " bytes";
            LoggerUtil.e("0611", TAG, deviceAddress + ": " + urlStatus.errUrl);
            return;
        }
        beacon.hasUrlFrame = true;

        int txPower = data[1];
        if (txPower < EddystoneConstants.MIN_EXPECTED_TX_POWER || txPower > EddystoneConstants.MAX_EXPECTED_TX_POWER) {
            urlStatus.errTx = "Expected URL TX power between " + EddystoneConstants.MIN_EXPECTED_TX_POWER
                    + " and " + EddystoneConstants.MAX_EXPECTED_TX_POWER + ", got " + txPower;
        } else {
            urlStatus.errTx = null;
        }

        // The mask gives 0 to 255, so a byte like 0xFF is rejected as 255 instead of becoming a
        // negative index.
        int scheme = data[2] & 0xFF;
        // An unknown scheme clears urlValue, while hasUrlFrame and errTx keep the values set
        // above.
        if (scheme >= SCHEMES.length) {
            urlStatus.urlValue = null;
            urlStatus.errUrl = "Invalid URL scheme code " + scheme;
            return;
        }
        StringBuilder url = new StringBuilder(SCHEMES[scheme]);
        for (int i = 3; i < data.length; i++) {
            int b = data[i] & 0xFF;
            if (b < EXPANSIONS.length) {
                url.append(EXPANSIONS[b]);
            } else {
                url.append((char) b);
            }
        }
        urlStatus.urlValue = url.toString();
        urlStatus.errUrl = null;
    }
}
