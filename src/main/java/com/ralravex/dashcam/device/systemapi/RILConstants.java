/*
 * Integer codes 0 to 33 for preferred network modes; each name lists the radio technologies that
 * its mode combines, such as LTE with GSM and WCDMA.
 */
package com.ralravex.dashcam.device.systemapi;

/**
 * Fields of an interface are implicitly public, static and final, so any class can read them
 * through the interface name or use them unqualified by implementing it.
 */
public interface RILConstants {
    int NETWORK_MODE_WCDMA_PREF = 0;
    int NETWORK_MODE_GSM_ONLY = 1;
    int NETWORK_MODE_WCDMA_ONLY = 2;
    int NETWORK_MODE_GSM_UMTS = 3;
    int NETWORK_MODE_CDMA = 4;
    int NETWORK_MODE_CDMA_NO_EVDO = 5;
    int NETWORK_MODE_EVDO_NO_CDMA = 6;
    int NETWORK_MODE_GLOBAL = 7;
    int NETWORK_MODE_LTE_CDMA_EVDO = 8;
    int NETWORK_MODE_LTE_GSM_WCDMA = 9;
    int NETWORK_MODE_LTE_CDMA_EVDO_GSM_WCDMA = 10;
    int NETWORK_MODE_LTE_ONLY = 11;
    int NETWORK_MODE_LTE_WCDMA = 12;
    int NETWORK_MODE_TDSCDMA_ONLY = 13;
    int NETWORK_MODE_TDSCDMA_WCDMA = 14;
    int NETWORK_MODE_LTE_TDSCDMA = 15;
    int NETWORK_MODE_TDSCDMA_GSM = 16;
    int NETWORK_MODE_LTE_TDSCDMA_GSM = 17;
    int NETWORK_MODE_TDSCDMA_GSM_WCDMA = 18;
    int NETWORK_MODE_LTE_TDSCDMA_WCDMA = 19;
    int NETWORK_MODE_LTE_TDSCDMA_GSM_WCDMA = 20;
    int NETWORK_MODE_TDSCDMA_CDMA_EVDO_GSM_WCDMA = 21;
    int NETWORK_MODE_LTE_TDSCDMA_CDMA_EVDO_GSM_WCDMA = 22;
    int NETWORK_MODE_NR_ONLY = 23;
    int NETWORK_MODE_NR_LTE = 24;
    int NETWORK_MODE_NR_LTE_CDMA_EVDO = 25;
    int NETWORK_MODE_NR_LTE_GSM_WCDMA = 26;
    int NETWORK_MODE_NR_LTE_CDMA_EVDO_GSM_WCDMA = 27;
    int NETWORK_MODE_NR_LTE_WCDMA = 28;
    int NETWORK_MODE_NR_LTE_TDSCDMA = 29;
    int NETWORK_MODE_NR_LTE_TDSCDMA_GSM = 30;
    int NETWORK_MODE_NR_LTE_TDSCDMA_WCDMA = 31;
    int NETWORK_MODE_NR_LTE_TDSCDMA_GSM_WCDMA = 32;
    int NETWORK_MODE_NR_LTE_TDSCDMA_CDMA_EVDO_GSM_WCDMA = 33;
}
