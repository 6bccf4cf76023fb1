/*
 * Gives shared acknowledgement code the QMS ack message for a command suffix, through
 * QmsMessageFactory.getACK, as a lazily built singleton.
 */
package com.ralravex.dashcam.device.executetask.qms;

import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.utils.base.IGetAck;

public class QmsGetAck implements IGetAck {

    private static class SingleHolder{
        private static final QmsGetAck INSTANCE=new QmsGetAck( ) ;
    }


    private QmsGetAck() {
    }


    public static QmsGetAck getInstance(){
        return SingleHolder.INSTANCE ;
    }

    @Override
    public <T extends BaseOutMessage> T getAck(String cmd) {
        // Unchecked cast: if T does not match the built message, the ClassCastException appears
        // where the caller assigns the result.
        return (T) QmsMessageFactory.getACK(cmd) ;
    }



}
