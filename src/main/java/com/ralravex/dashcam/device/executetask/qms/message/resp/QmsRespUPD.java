/*
 * Holds the code and download count of an update response. IRespUPD setters fill them, and
 * encodeParams sends them as two string fields.
 */
package com.ralravex.dashcam.device.executetask.qms.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IRespUPD;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.BaseRespMessage;

public class QmsRespUPD extends BaseRespMessage implements IRespUPD {
    protected String code;
    protected String downloadTimes;

    @Override
    public String[] encodeParams() {
        return new String[]{code, downloadTimes};
    }

    @Override
    public void setDownloadTimes(int downloadTimes) {
        // A negative count clears the field to null, so it is sent as null; zero or more is stored
        // as decimal text.
        if (downloadTimes >= 0) {
            this.downloadTimes = String.valueOf(downloadTimes);
        } else {
            this.downloadTimes = null;
        }
    }

    @Override
    public void setCode(short code) {
        // The code is stored as decimal text; either field that is never set is sent as null.
        this.code = String.valueOf(code);
    }
}
