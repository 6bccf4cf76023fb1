/*
 * Checks that a TF card is mounted and, when given a size in GB, that the card's total size is
 * close to it. checkParams lets through no parameter or a single numeric one. deal replies "flash
 * insert" for a call with no size, "TF_CARD_SIZE_OK" for a matching size, and the error reply
 * otherwise.
 */
package com.ralravex.dashcam.device.executetask.fct.message.tf;

import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.device.executetask.fct.calibration.TfCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.systemapi.Storage;

import java.io.Serializable;

public class MessageTFT {
    public static class At extends BaseFctMessage{

        @Override
        public boolean deal() {
            if(TfCalibration.getInstance().isMounted()){
                // With no parameter or an empty first one, only card presence is tested. This path
                // returns true, as does the size match below.
                if (params == null || params.length == 0 || TextUtils.isEmpty(params[0])) {
                    send("flash insert", true);
                    return true;
                } else if (params != null && params.length == 1) {
                    long totalSize = Storage.getRemovableSDTotalSize();
                    Log.d(TAG, "QFTFT total size = " + totalSize + ", params[0] = " + params[0]);
                    // Example: params[0] = "32" gives 32e9 bytes, so a total between 28.8e9 and
                    // 35.2e9 passes. Decimal gigabytes are used here, not multiples of 2^30.
                    double exceptSize = NumberUtils.parseInt(params[0]) * 1e9;
                    // accept a card within 10% of the expected size in GB
                    if (0.9 * exceptSize <= totalSize && totalSize <= 1.1 * exceptSize) {
                        send("TF_CARD_SIZE_OK", true);
                        return true;
                    } else {
                        sendError();
                    }
                } else {
                    // Reached when more than one parameter is given.
                    sendError();
                }
            }else{
                sendError();
            }
            return false;
        }

        @Override
        public boolean checkParams() {
            Log.d(TAG, "QFTFT params = " + StringUtils.join(new Serializable[]{params, ","}));
            // super.checkParams must pass as well as the count and numeric checks.
            return super.checkParams() &&
                    (params == null || params.length == 0 || (params.length == 1 &&
                            StringUtils.isNumeric(params[0])));
        }
    }
}
