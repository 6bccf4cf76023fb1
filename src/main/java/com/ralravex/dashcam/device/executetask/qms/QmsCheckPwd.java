/*
 * Password check for QMS commands, an eager singleton that hands the first parameter to
 * QmsDMS.At.checkPwd and returns its answer.
 */
package com.ralravex.dashcam.device.executetask.qms;

import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.utils.base.ICheckPwd;

public class QmsCheckPwd implements ICheckPwd {

    private static final QmsCheckPwd INSTANCE=new  QmsCheckPwd();

    public static QmsCheckPwd getInstance() {
        return INSTANCE;
    }

    private QmsCheckPwd() {

    }



    @Override
    public boolean checkPwd( String[] params) {
        // params needs at least one element; an empty array throws ArrayIndexOutOfBoundsException.
        return QmsDMS.At.checkPwd(params[0]);
    }
}
