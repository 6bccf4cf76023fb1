/*
 * Reports the settings of every command that has a bit position, packed into numbered ALM packets.
 * sendALM collects the command names for all positions from 0 to getCfgMaskLength() - 1 without
 * reading the mask bits. It encodes each command through TrackAirMessageFactory and starts a new
 * packet whenever adding a command would take the estimated length past 1200 characters. It then
 * numbers the packets and sends them in order.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RespQueryALM extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        // Prepending in reverse order makes the packet start with the total count, followed by
        // this packet's 1-based number.
        paramsList.addFirst(String.valueOf(currentPacket));
        paramsList.addFirst(String.valueOf(totalPackets));
        String[] params = new String[paramsList.size()];
        return paramsList.toArray(params);
    }

    /**
     * The no-argument form uses protocol type 1.
     */
    public static void sendALM() {
        sendALM(1);
    }

    public static void sendALM(int protocol) {
        List<String> atCodeList = new ArrayList<>();
        //第一步，通过CFG指令，获得当前上报的配置项，然后获得配置项对应的各自指令
        for(int i=0;i<MessageRTO.At.getCfgMaskLength();i++) {
            String cmd = RespQueryALC.getCmdByBitPos(i);
            if(cmd != null) {
                atCodeList.add(cmd);
            }
        }

        //第二步，拆分ALM指令
        List<String[][]> atCodeParamsList = new ArrayList<>();
        for(String cmd: atCodeList) {
            BaseAtMessage baseAtMessage = TrackAirMessageFactory.get("AT+GT", cmd);
            if(baseAtMessage == null) {
                // A null entry keeps atCodeParamsList aligned by index with atCodeList, and the
                // packing step skips that command.
                atCodeParamsList.add(null);
                continue;
            }
            List<Object> multipleObjList = baseAtMessage.getMultipleEncodeParam();
            String[][] multipleEncodeParamValues;
            if(multipleObjList == null) {
                multipleEncodeParamValues = new String[1][];
                multipleEncodeParamValues[0] = baseAtMessage.encodeParams();
            } else {
                multipleEncodeParamValues = new String[multipleObjList.size()][];
                for(int j=0;j<multipleObjList.size();j++) {
                    baseAtMessage.curEncodeParamValue = multipleObjList.get(j);
                    multipleEncodeParamValues[j] = baseAtMessage.encodeParams();
                }
            }
            atCodeParamsList.add(multipleEncodeParamValues);
        }

        //第三步，组装果导数据
        List<RespQueryALM> resps = new ArrayList<>();
        RespQueryALM resp = TrackAirMessageFactory.getResp("ALM");
        int paramsCount = 0;
        for (int i = 0; i < atCodeParamsList.size(); i++) {
            String[][] curEncodeParamsList = atCodeParamsList.get(i);
            if (curEncodeParamsList == null) {
                continue;
            }

            int curParamsSize = 0;
            for (String[] curEncodeParams : curEncodeParamsList) {
                if (curEncodeParams == null) {
                    continue;
                }
                for (String param : curEncodeParams) {
                    // In the length estimate each parameter counts its length plus one separator
                    // and a null counts 1, so {"ab", null} adds 4; the command name itself is not
                    // counted.
                    curParamsSize += (param == null ? 1 : (param.length() + 1));
                }
            }

            // A new packet starts before this command when adding it would pass 1200, so one
            // command's parameters are never split across packets.
            if(paramsCount + curParamsSize > 1200) {
                resps.add(resp);
                resp = (RespQueryALM) TrackAirMessageFactory.getResp("ALM");
                paramsCount = 0;
            }

            String cmd = atCodeList.get(i);
            resp.paramsList.offer(cmd);
            for (String[] curEncodeParams : curEncodeParamsList) {
                Collections.addAll(resp.paramsList, curEncodeParams);
            }
            paramsCount += curParamsSize;
        }
        // The last response is kept only if it received any entries.
        if(!resp.paramsList.isEmpty()) {
            resps.add(resp);
        }

        //第四步，发送果导命令
        int totalPackages = resps.size();
        // Packet numbers run from 1 up to the total, and every packet carries the protocol type
        // given to sendALM.
        for (int i = 0; i < totalPackages; i++) {
            RespQueryALM curResp = resps.get(i);
            curResp.totalPackets = totalPackages;
            curResp.currentPacket = i + 1;
            curResp.protocolType = protocol;
            curResp.send();
        }
    }

    public int totalPackets;
    public int currentPacket;

    private final LinkedList<String> paramsList = new LinkedList<>();

}
