/*
 * Answers an ALS query for the single AT command named by subATCommand. send looks the command up
 * in TrackAirMessageFactory when protocolType is 1 and in QmsMessageFactory otherwise. It encodes
 * that command's parameter sets into atCmdEncodeParams and then calls the base send. encodeParams
 * joins the command name and every set into one array.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.qms.QmsMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;

import java.util.List;

/**
 * 执行果导
 *
 */
public class RespQueryALS extends BaseRespMessage {

    public String subATCommand;
    private String[][] atCmdEncodeParams;
    private int allEncodeParamsSize;

    @Override
    public String[] encodeParams() {
        // This returns null until send has built the parameter sets.
        if(atCmdEncodeParams == null) {
            return null;
        }

        int curIndex = 0;
        // The array has one slot for the command name plus allEncodeParamsSize, the summed length
        // of all sets, so sets of 3 and 2 give an array of 6.
        String[] params = new String[1 + allEncodeParamsSize];
        params[curIndex++] = subATCommand;
        for(String[] atCmdParams: atCmdEncodeParams) {
            int len = atCmdParams.length;
            System.arraycopy(atCmdParams, 0, params, curIndex, len);
            curIndex += len;
        }
        return params;
    }

    @Override
    public boolean send() {
        BaseAtMessage baseAtMessage;
        if (protocolType == 1) {
            baseAtMessage = (BaseAtMessage) TrackAirMessageFactory.get("AT+GT", subATCommand);
        } else {
            baseAtMessage = (BaseAtMessage) QmsMessageFactory.get("AT+GT", subATCommand);
        }
        if (baseAtMessage == null) {
            // An unknown command is sent with no parameter sets, so the encoded list holds only
            // the command name.
            atCmdEncodeParams = new String[0][];
            allEncodeParamsSize = 0;
            return super.send();
        }

        List<Object> multipleObjList = baseAtMessage.getMultipleEncodeParam();
        // The total is reset before summing so that a repeated send does not add to an earlier
        // count.
        allEncodeParamsSize = 0;
        if(multipleObjList == null) {
            atCmdEncodeParams = new String[1][];
            String[] params = baseAtMessage.encodeParams();
            atCmdEncodeParams[0] = params;
            allEncodeParamsSize += params.length;
        } else {
            atCmdEncodeParams = new String[multipleObjList.size()][];
            for(int j=0;j<multipleObjList.size();j++) {
                baseAtMessage.curEncodeParamValue = multipleObjList.get(j);
                String[] params = baseAtMessage.encodeParams();
                atCmdEncodeParams[j] = params;
                allEncodeParamsSize += params.length;
            }
        }

        return super.send();
    }
}
