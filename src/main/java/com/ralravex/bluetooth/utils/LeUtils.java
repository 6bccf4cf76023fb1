/*
 * Static helpers for MAC address strings: removing colons, rejecting empty or all-F addresses, and
 * turning the bare 12-character form into colon-separated pairs.
 */
package com.ralravex.bluetooth.utils;

import android.text.TextUtils;

public class LeUtils {
    private LeUtils() {
    }

    public static boolean isValidMacAddress(String address) {
        return !TextUtils.isEmpty(address) && !"FFFFFFFFFFFF".equals(LeUtils.removeColon(address));
    }

    public static String removeColon(String address) {
        if (address == null) {
            return "";
        }
        return address.replace(":", "");
    }

    /**
     * 将MAC格式统一为xx:xx:xx:xx:xx:xx格式
     */
    public static String formatAddress(String address) {
        // Only 12- and 17-character inputs are accepted. A 17-character input is returned as it
        // is, with no check of its separators, and any other input gives an empty string.
        if (address == null || (address.length() != 12 && address.length() != 17)) {
            return "";
        }
        if (address.length() == 12) {
            StringBuilder addr = new StringBuilder();
            for (int i = 0; i <= 5; i++) {
                int startIndex = i * 2;
                addr.append(address, startIndex, startIndex + 2).append(":");
            }
            // Drops the colon added after the sixth pair, so "A1B2C3D4E5F6" becomes
            // "A1:B2:C3:D4:E5:F6".
            addr.deleteCharAt(addr.length() - 1);
            address = addr.toString();
        }
        return address;
    }

}
