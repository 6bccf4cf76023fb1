/*
 * Handles the repair service's result broadcast and passes it to every listener of RepairMp4.
 */
package com.ralravex.dashcam.device.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;

public class RepairMp4Receiver extends BroadcastReceiver {
    private static final String TAG = "RepairMp4Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String fixedFilePath = intent.getStringExtra(RepairMp4Constants.EXTRA_FIX_RESULT_FILE_PATH);
        // A missing flag reads as false, so a reply without it counts as a failure.
        boolean isFixSuccess = intent.getBooleanExtra(RepairMp4Constants.EXTRA_IS_FIX_SUCCESS, false);
        LoggerUtil.i("F0", TAG, "onReceive, isFixSuccess=" + isFixSuccess + ", path=" + fixedFilePath);
        // Success needs both the flag and a non-empty path; otherwise onFailed gets the path,
        // which may be null or empty.
        if (isFixSuccess && !TextUtils.isEmpty(fixedFilePath)) {
            RepairMp4.getInstance().forEach(listener -> listener.onSuccess(fixedFilePath));
        } else {
            RepairMp4.getInstance().forEach(listener -> listener.onFailed(fixedFilePath));
        }
    }
}
