/*
 * Fixed trailing-parameter policy for QMS messages, an eager singleton whose isReportSendTime
 * always returns true.
 */
package com.ralravex.dashcam.device.executetask.qms;

import com.ralravex.dashcam.device.executetask.utils.base.IFixedEndParams;

public class QmsFixedEndParams implements IFixedEndParams {

    public static final QmsFixedEndParams INSTANCE=new QmsFixedEndParams();

    private QmsFixedEndParams() {

    }



    @Override
    public boolean isReportSendTime() {
        return true;
    }
}
