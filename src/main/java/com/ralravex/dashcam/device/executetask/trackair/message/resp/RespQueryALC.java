/*
 * Reports the settings of every command enabled in the configuration mask as one or more ALC
 * packets. sendALC reads the binary mask from MessageRTO.At and maps each set bit to a command
 * name through getCmdByBitPos. It gets that command's AT message from TrackAirMessageFactory and
 * collects its encoded parameters. It then appends each command name and its parameters to an ALC
 * response, sending the response once it holds at least 380 entries or the last command has been
 * added. encodeParams puts each packet's header in front.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RespQueryALC extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        // Each addFirst goes before the one added earlier, so the final order is hex mask,
        // more-packets flag, packet index, and then the collected commands.
        paramsList.addFirst(String.valueOf(curPacketIndex));
        paramsList.addFirst(isHaveNextPacket?"1":"0");
        paramsList.addFirst(curPacketMast);
        String[] params = new String[paramsList.size()];
        return paramsList.toArray(params);
    }

    /**
     * Maps a bit position in the configuration mask to a command name; positions not listed, such
     * as 2 or 4, return null and the callers skip them.
     */
    public static String getCmdByBitPos(int bitPos) {
        String cmd = null;
        switch (bitPos) {
            case 0: cmd = "BSI"; break;
            case 1: cmd = "SRI"; break;
            case 3: cmd = "CFG"; break;
            case 6: cmd = "DIS"; break;
            case 8: cmd = "TMA"; break;
            case 9: cmd = "FRI"; break;
            case 10: cmd = "GEO"; break;
            case 11: cmd = "SOS"; break;
            case 12: cmd = "PIN"; break;
            case 14: cmd = "DOG"; break;
            case 15: cmd = "IDL"; break;
            case 16: cmd = "HMC"; break;
            case 17: cmd = "HBM"; break;
            case 19: cmd = "WLT"; break;
            case 20: cmd = "CRA"; break;
            case 21: cmd = "PDS"; break;
            case 25: cmd = "SSR"; break;
            case 27: cmd = "FFC"; break;
            case 29: cmd = "RMD"; break;
            case 30: cmd = "DSS"; break;
            case 31: cmd = "ASC"; break;
            case 32: cmd = "UPC"; break;
            case 34: cmd = "BTS"; break;
            case 35: cmd = "BAS"; break;
            case 36: cmd = "BID"; break;
            case 37: cmd = "SVR"; break;
            case 39: cmd = "URT"; break;
            case 40: cmd = "CLT"; break;
            case 41: cmd = "CMS"; break;
            case 42: cmd = "PEO"; break;
            case 46: cmd = "CAN"; break;
            case 48: cmd = "PPC"; break;
            case 49: cmd = "REC"; break;
            case 50: cmd = "FSO"; break;
            case 51: cmd = "VMS"; break;
            case 52: cmd = "WFS"; break;
            case 53: cmd = "OUT"; break;
            case 54: cmd = "OPB"; break;
            case 55: cmd = "VOL"; break;
            case 56: cmd = "OSP"; break;
            case 57: cmd = "ODP"; break;
            case 58: cmd = "OSD"; break;
            case 59: cmd = "SSA"; break;
            case 60: cmd = "NMD"; break;
            case 61: cmd = "PRS"; break;
            case 62: cmd = "NTS"; break;
        }
        return cmd;
    }

    public byte curPacketIndex;
    public boolean isHaveNextPacket;
    public String curPacketMast;
    private final LinkedList<String> paramsList = new LinkedList<>();

    public static void sendALC() {
        List<Integer> bitPosList = new ArrayList<>();
        List<String> atCodeList = new ArrayList<>();
        List<String[][]> atCodeParamsList = new ArrayList<>();

        //第一步，通过CFG指令，获得当前取出的配置项，然后获得配置项对应的各自指令
        String cfgMask = MessageRTO.At.getCfgMaskBinary();
        // The bit position is getCfgMaskLength() - 1 - i. With a length of 8 and mask 00001011,
        // index 7 gives bit 0 (BSI), index 6 gives bit 1 (SRI) and index 4 gives bit 3 (CFG).
        for(int i=cfgMask.length()-1;i>=0;i--) {
            char bitFlag = cfgMask.charAt(i);
            if(bitFlag == '1') {
                final String cmd = getCmdByBitPos(MessageRTO.At.getCfgMaskLength() - 1 - i);
                if(cmd != null) {
                    BaseAtMessage baseAtMessage = TrackAirMessageFactory.get("AT+GT", cmd);
                    if(baseAtMessage != null) {
                        // The ALC argument is set on the message only while its parameters are
                        // encoded, and it is reset to null afterwards.
                        baseAtMessage.encodeParamArgForALC = baseAtMessage.getEncodeParamArgForALC();
                        List<Object> multipleObjList = baseAtMessage.getMultipleEncodeParam();
                        String[][] multipleEncodeParamValues;
                        // With no list from getMultipleEncodeParam the message is encoded once;
                        // otherwise it is encoded once per item, with curEncodeParamValue set to
                        // that item.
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
                        baseAtMessage.encodeParamArgForALC = null;

                        atCodeParamsList.add(multipleEncodeParamValues);
                        // The string index i is stored, not the bit position, so the packet mask
                        // below marks the same character position as the mask that was read.
                        bitPosList.add(i);
                        atCodeList.add(cmd);
                    }
                }
            }
        }

        //第二步，拆分ALC指令
        RespQueryALC resp = TrackAirMessageFactory.getResp("ALC");
        // This is a zero string as long as the mask; each command added to the current packet sets
        // its own position to 1.
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<MessageRTO.At.getCfgMaskLength();i++) {
            sb.append('0');
        }
        int paramCount = 0;
        byte packetCount = 1;
        // With no enabled commands the loop never runs and no ALC packet is sent.
        for(int i=0;i<atCodeList.size();i++) {
            int curPacketOffset = bitPosList.get(i);
            String[][] curEncodeParamsList = atCodeParamsList.get(i);
            final String atCode = atCodeList.get(i);
            sb.setCharAt(curPacketOffset, '1');

            resp.paramsList.offer(atCode);
            for(String[] curEncodeParams: curEncodeParamsList) {
                Collections.addAll(resp.paramsList, curEncodeParams);
            }

            boolean isLastOne = i == atCodeList.size() - 1;
            paramCount = resp.paramsList.size();
            // The size check runs after a command's parameters are added, so a packet can exceed
            // 380 entries by that command's count.
            if(paramCount >= 380 || isLastOne) {
                resp.isHaveNextPacket = !isLastOne;
                resp.curPacketIndex = packetCount;
                // The binary string becomes lowercase hex with leading zeros dropped, so 00001011
                // gives the mask b.
                resp.curPacketMast = new BigInteger(sb.toString(), 2).toString(16);
                resp.send();
                // When more packets follow, a fresh response is fetched, the packet count rises
                // from 1 and the mask is reset to zeros.
                if(resp.isHaveNextPacket) {
                    resp = (RespQueryALC) TrackAirMessageFactory.getResp("ALC");
                    packetCount++;
                    sb.setLength(0);
                    for(int j=0;j<MessageRTO.At.getCfgMaskLength();j++) {
                        sb.append('0');
                    }
                    paramCount = 0;
                }
            }
        }
    }

}
