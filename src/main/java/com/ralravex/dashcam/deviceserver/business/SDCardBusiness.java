package com.ralravex.dashcam.deviceserver.business;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.systemapi.Storage;

/**
 * Formats the removable SD card for /device/format_sdcard. One format runs at a time: the
 * controller marks it running with setFormatting, and a request that comes meanwhile waits and gets
 * the last result.
 */
public class SDCardBusiness {

    private static final String TAG = "GeneSDCard";
    private static final String FORMAT_SUCCESS = "Format Success";
    private static final String FORMAT_FAILED = "Format Failed";
    private static final String FORMAT_UNKNOWN = "Format Unknown";

    private static volatile SDCardBusiness mInstance;

    private volatile boolean isFormatting;
    private volatile String lastResult;

    private SDCardBusiness() {
    }

    public static SDCardBusiness getInstance() {
        if (mInstance == null) {
            synchronized (SDCardBusiness.class) {
                if (mInstance == null) {
                    mInstance = new SDCardBusiness();
                }
            }
        }
        return mInstance;
    }

    public boolean isFormatting() {
        return isFormatting;
    }

    public void setFormatting(boolean formatting) {
        isFormatting = formatting;
    }

    public String getLastResult() {
        return lastResult;
    }

    /**
     * Storage.formatRemovableSD answers true when a card was formatted, null when only a card
     * without volume was partitioned (outcome unknown) and false when there was nothing to format.
     */
    public String formatSDCard() {
        String result;
        try {
            Boolean formatted = Storage.formatRemovableSD(Utils.getApp());
            if (formatted == null) {
                result = FORMAT_UNKNOWN;
            } else if (formatted) {
                result = FORMAT_SUCCESS;
            } else {
                result = FORMAT_FAILED;
            }
        } catch (Exception e) {
            LoggerUtil.e("0B", TAG, "formatSDCard error " + LoggerUtil.getStackTraceString(e));
            result = FORMAT_FAILED;
        }
        LoggerUtil.i("0B", TAG, "formatSDCard result " + result);
        lastResult = result;
        return result;
    }
}
