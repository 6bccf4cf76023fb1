package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.executetask.qms.message.resp.QmsRespUPD;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseAckMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.TrackAirSAck;
import com.ralravex.dashcam.device.executetask.trackair.message.TrackAirSAckHBD;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageASC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBMK;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBSI;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBTS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCAN;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFU;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCLT;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCMS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCRA;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDAT;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDIS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDOG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDSS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFFC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFRI;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFSO;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFTP;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFVR;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageGAM;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageGEO;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageGPJ;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageHBM;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageHMC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageHRM;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageIDL;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageNMD;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageNTS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageNVS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageODP;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOPB;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOSD;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOSP;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOUT;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOWH;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePDS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePEO;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePIN;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePPC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePRS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageREC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRMD;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSOS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSRI;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSSA;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSSR;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSVR;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTAP;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTOW;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageUPC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageURT;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageVMS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageVOL;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageWFS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageWLT;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespACC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespCAN;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespCrashCRD;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespCrashPGR;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventASC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBAA;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBCS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBDS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBID;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBIE;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBPL;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventCFU;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventCLT;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventCRA;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventDAR;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventDAT;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventDSA;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventDSS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventEUC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventFTP_AWS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventGPJ;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventGSM;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventGSS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventIDF;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventIGN_IGF;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventLSP_IDN_STR_STP;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventMPF;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventMPN_MPF_BTC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventODP;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventOSP;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventPHD;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventPHL;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventPNA_PFA_PDP;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventPSG;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventRFQ;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventRMD;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventSTC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventSTT;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventSVR;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventUPC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventVGN_VGF;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventWFS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespINF;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespOSI;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPosition;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionBTN;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionEPS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionERI;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionFRI;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionGES;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionGIN_GOT;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionHBE;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionHBM;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionLBC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionSOS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionSPD;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryAIF;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryALC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryALM;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryALS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryATI;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryBAT;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryBTI;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryCID;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryCIF;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryCML;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryCSN;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryCSQ;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryCVN;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryGPS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryGSV;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryPIC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQuerySCS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQuerySOD;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryTMZ;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryVDO;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryVER;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a prefix plus command to a TrackAir message object: AT+GT commands, +ACK:GT acks, +SACK
 * answers and +RESP:GT reports.
 */
public final class TrackAirMessageFactory {

    /**
     * Holds only AT+GT and +SACK messages whose isCacheInstance is true. All other messages are
     * new on each call.
     */
    private static final ConcurrentHashMap<String, BaseTrackAirMessage> MSG_MAP = new ConcurrentHashMap<>();

    private static BaseTrackAirMessage getMessage(String logStr, String preStr, String suffixStr) {
        if ("AT+GT".equals(preStr)) {
            BaseTrackAirMessage message = getAt(suffixStr);
            if (message != null) {
                message.prefix = preStr;
                message.cmd = suffixStr;
            }
            return message;
        } else if ("+SACK".equals(logStr)) {
            return new TrackAirSAck();
        } else if ("+SACK:GTHBD".equals(logStr)) {
            return new TrackAirSAckHBD();
        } else if ("+ACK:GT".equals(preStr)) {
            return new BaseAckMessage().withCmd(suffixStr);
        } else if ("+RESP:GT".equals(preStr)) {
            BaseTrackAirMessage message = getRespMessage(suffixStr);
            if (message != null) {
                message.cmd = suffixStr;
            }
            return message;
        }
        // Unknown strings give null, which get() returns without caching.
        return null;
    }

    private static BaseTrackAirMessage getAt(String cmd) {
        switch (cmd) {
            case "ASC":
                return new MessageASC.At();
            case "BAS":
                return new MessageBAS();
            case "BID":
                return new MessageBID();
            case "BMK":
                return new MessageBMK.At();
            case "BSI":
                return new MessageBSI.At();
            case "BTS":
                return new MessageBTS();
            case "CAN":
                return new MessageCAN();
            case "CFG":
                return new MessageCFG.At();
            case "CFU":
                return new MessageCFU();
            case "CLT":
                return new MessageCLT();
            case "CMS":
                return new MessageCMS();
            case "CRA":
                return new MessageCRA.At();
            case "DAT":
                return new MessageDAT();
            case "DIS":
                return new MessageDIS.At();
            case "DOG":
                return new MessageDOG.At();
            case "DSS":
                return new MessageDSS.At();
            case "FFC":
                return new MessageFFC.At();
            case "FRI":
                return new MessageFRI.At();
            case "FSO":
                return new MessageFSO.At();
            case "FTP":
                return new MessageFTP.At();
            case "FVR":
                return new MessageFVR.At();
            case "GAM":
                return new MessageGAM.At();
            case "GEO":
                return new MessageGEO.At();
            case "GPJ":
                return new MessageGPJ.At();
            case "HBM":
                return new MessageHBM.At();
            case "HMC":
                return new MessageHMC.At();
            case "HRM":
                return new MessageHRM.At();
            case "IDL":
                return new MessageIDL.At();
            case "NMD":
                return new MessageNMD.At();
            case "NTS":
                return new MessageNTS();
            case "NVS":
                return new MessageNVS.At();
            case "ODP":
                return new MessageODP.At();
            case "OPB":
                return new MessageOPB.At();
            case "OSD":
                return new MessageOSD.At();
            case "OSP":
                return new MessageOSP.At();
            case "OUT":
                return new MessageOUT.At();
            case "OWH":
                return new MessageOWH.At();
            case "PDS":
                return new MessagePDS.At();
            case "PEO":
                return new MessagePEO.At();
            case "PIN":
                return new MessagePIN.At();
            case "PPC":
                return new MessagePPC.At();
            case "PRS":
                return new MessagePRS.At();
            case "REC":
                return new MessageREC.At();
            case "RMD":
                return new MessageRMD.At();
            case "RTO":
                return new MessageRTO.At();
            case "SOS":
                return new MessageSOS.At();
            case "SRI":
                return new MessageSRI.At();
            case "SSA":
                return new MessageSSA.At();
            case "SSR":
                return new MessageSSR.At();
            case "SVR":
                return new MessageSVR();
            case "TAP":
                return new MessageTAP();
            case "TMA":
                return new MessageTMA.At();
            case "TOW":
                return new MessageTOW.At();
            case "UPC":
                return new MessageUPC.At();
            case "URT":
                return new MessageURT();
            case "VMS":
                return new MessageVMS.At();
            case "VOL":
                return new MessageVOL.At();
            case "WFS":
                return new MessageWFS.At();
            case "WLT":
                return new MessageWLT.At();
            default:
                return null;
        }
    }

    private static BaseTrackAirMessage getRespMessage(String cmd) {
        // One class may serve several commands, e.g. IGN and IGF; the cmd set on it tells them
        // apart.
        switch (cmd) {
            case "ACC":
                return new RespACC();
            case "AIF":
                return new RespQueryAIF();
            case "ALC":
                return new RespQueryALC();
            case "ALM":
                return new RespQueryALM();
            case "ALS":
                return new RespQueryALS();
            case "ASC":
                return new RespEventASC();
            case "ATI":
                return new RespQueryATI();
            case "AWS":
            case "FTP":
                return new RespEventFTP_AWS();
            case "BAA":
                return new RespEventBAA();
            case "BAT":
                return new RespQueryBAT();
            case "BCS":
                return new RespEventBCS();
            case "BDS":
                return new RespEventBDS();
            case "BID":
                return new RespEventBID();
            case "BIE":
                return new RespEventBIE();
            case "BPL":
                return new RespEventBPL();
            case "BTC":
            case "MPN":
                return new RespEventMPN_MPF_BTC();
            case "BTI":
                return new RespQueryBTI();
            case "BTN":
                return new RespPositionBTN();
            case "CAN":
                return new RespCAN();
            case "CFU":
                return new RespEventCFU();
            case "CID":
                return new RespQueryCID();
            case "CIF":
                return new RespQueryCIF();
            case "CLT":
                return new RespEventCLT();
            case "CML":
                return new RespQueryCML();
            case "CRA":
                return new RespEventCRA();
            case "CRD":
                return new RespCrashCRD();
            case "CSN":
                return new RespQueryCSN();
            case "CSQ":
                return new RespQueryCSQ();
            case "CVN":
                return new RespQueryCVN();
            case "DAR":
                return new RespEventDAR();
            case "DAT":
                return new RespEventDAT();
            case "DIS":
            case "DOG":
            case "IGL":
            case "OPB":
            case "RTL":
                return new RespPosition();
            case "DSA":
                return new RespEventDSA();
            case "DSS":
                return new RespEventDSS();
            case "EPS":
                return new RespPositionEPS();
            case "ERI":
                return new RespPositionERI();
            case "EUC":
                return new RespEventEUC();
            case "FRI":
                return new RespPositionFRI();
            case "GES":
                return new RespPositionGES();
            case "GIN":
            case "GOT":
                return new RespPositionGIN_GOT();
            case "GIR":
            case "GSM":
                return new RespEventGSM();
            case "GPJ":
                return new RespEventGPJ();
            case "GPS":
                return new RespQueryGPS();
            case "GSS":
                return new RespEventGSS();
            case "GSV":
                return new RespQueryGSV();
            case "HBE":
                return new RespPositionHBE();
            case "HBM":
                return new RespPositionHBM();
            case "IDF":
                return new RespEventIDF();
            case "IDN":
            case "LSP":
            case "STP":
            case "STR":
                return new RespEventLSP_IDN_STR_STP();
            case "IGF":
            case "IGN":
                return new RespEventIGN_IGF();
            case "INF":
                return new RespINF();
            case "LBC":
                return new RespPositionLBC();
            case "MPF":
                return new RespEventMPF();
            case "ODP":
                return new RespEventODP();
            case "OSI":
                return new RespOSI();
            case "OSP":
                return new RespEventOSP();
            case "PDP":
            case "PFA":
            case "PNA":
                return new RespEventPNA_PFA_PDP();
            case "PGR":
                return new RespCrashPGR();
            case "PHD":
                return new RespEventPHD();
            case "PHL":
                return new RespEventPHL();
            case "PIC":
                return new RespQueryPIC();
            case "PSG":
                return new RespEventPSG();
            case "RFQ":
                return new RespEventRFQ();
            case "RMD":
                return new RespEventRMD();
            case "SCS":
                return new RespQuerySCS();
            case "SOD":
                return new RespQuerySOD();
            case "SOS":
                return new RespPositionSOS();
            case "SPD":
                return new RespPositionSPD();
            case "STC":
                return new RespEventSTC();
            case "STT":
                return new RespEventSTT();
            case "SVR":
                return new RespEventSVR();
            case "TMZ":
                return new RespQueryTMZ();
            case "UPC":
                return new RespEventUPC();
            case "UPD":
                return new QmsRespUPD();
            case "VDO":
                return new RespQueryVDO();
            case "VER":
                return new RespQueryVER();
            case "VGF":
            case "VGN":
                return new RespEventVGN_VGF();
            case "WFS":
                return new RespEventWFS();
            default:
                return null;
        }
    }

    @SuppressWarnings({"unchecked", "all"})
    public static <T extends BaseTrackAirMessage> T get(String preStr, String suffixStr) {
        // Null parts become "" so concat cannot throw, e.g. ("AT+GT", "CFG") gives "AT+GTCFG".
        if (preStr == null) {
            preStr = "";
        }
        if (suffixStr == null) {
            suffixStr = "";
        }
        String logStr = preStr.concat(suffixStr);

        BaseTrackAirMessage message;
        if ("AT+GT".equals(preStr) || "+SACK".equals(preStr) || "+SACK:GT".equals(preStr)) {
            message = MSG_MAP.get(logStr);

            if (message == null) {
                synchronized (TrackAirMessageFactory.class) {
                    message = MSG_MAP.get(logStr);

                    if (message == null) {
                        message = TrackAirMessageFactory.getMessage(logStr, preStr, suffixStr);
                        if (message == null) {
                            return null;
                        }
                        if (message.isCacheInstance()) {
                            MSG_MAP.put(logStr, message);
                        }
                    }
                }
            }
        } else {
            // Responses and ACKs are never cached and are built fresh on each call.
            message = TrackAirMessageFactory.getMessage(logStr, preStr, suffixStr);
        }

        if (message != null) {
            message.protocolType = 1;
        }
        return (T) message;
    }

    /**
     * Shortcut for "+RESP:GT" plus suffix, e.g. "SOD" gives RespQuerySOD.
     */
    public static <T extends BaseTrackAirMessage> T getResp(String suffixStr) {
        return get("+RESP:GT", suffixStr);
    }

    /**
     * Events are +RESP:GT reports too.
     */
    public static <T extends BaseTrackAirMessage> T getEvent(String suffixStr) {
        return getResp(suffixStr);
    }

    public static <T extends BaseTrackAirMessage> T getACK(String suffixStr) {
        return get("+ACK:GT", suffixStr);
    }

    /**
     * Heartbeat +ACK:GTHBD, answered by +SACK:GTHBD.
     */
    public static BaseTrackAirMessage getHBD() {
        return getACK("HBD");
    }

    public static RespPosition getDOG() {
        return getResp("DOG");
    }

    public static RespEventDSA getEventDSA(int alarmType) {
        RespEventDSA resp = getEvent("DSA");
        resp.setAlarmType(alarmType);
        return resp;
    }

    public static IRespRMD getRespRMD(byte roamingState) {
        IRespRMD resp = (IRespRMD) getResp("RMD");
        resp.setRoamingState(roamingState);
        return resp;
    }

    /**
     * cmd is IGN, IGF, VGN or VGF.
     */
    public static IResp_IGN_IGF getRespIGN_IGF(String cmd) {
        return (IResp_IGN_IGF) getResp(cmd);
    }

    /**
     * cmd is GIN or GOT.
     */
    public static IResp_GIN_GOT getRespGIN_GOT(String cmd) {
        return (IResp_GIN_GOT) getResp(cmd);
    }

    /**
     * "GIR" gives +RESP:GTGIR. Any other cmd (SOS, RTL, LBC, FRI) is the report that triggered a
     * +RESP:GTGSM and is sent as its fix type.
     */
    public static RespEventGSM getRespGIR_GSM(String cmd) {
        RespEventGSM resp = getResp("GIR".equals(cmd) ? "GIR" : "GSM");
        resp.fixType = cmd;
        return resp;
    }

    public static IRespUPD getRespUPD() {
        return (IRespUPD) getResp("UPD");
    }

    public static IRespUPC getRespUPC() {
        String suffixStr = "UPC";
        // Any extended status other than 0 selects the extended reply +RESP:GTEUC.
        if (MessageUPC.At.getExtendedStatusReport() != 0) {
            suffixStr = "EUC";
        }
        return (IRespUPC) getResp(suffixStr);
    }

    public static IRespGSS getRespGSS() {
        return (IRespGSS) getResp("GSS");
    }

    public static IRespLBC getRespLBC() {
        return (IRespLBC) getResp("LBC");
    }

    public static <T extends BaseTrackAirMessage> T getRespRTL() {
        return getResp("RTL");
    }

    public static <T extends BaseTrackAirMessage> T getRespIGL() {
        return getResp("IGL");
    }

    public static <T extends BaseTrackAirMessage> T getRespDIS() {
        return getResp("DIS");
    }

    public static <T extends BaseTrackAirMessage> T getRespSOS() {
        return getResp("SOS");
    }

    public static <T extends BaseTrackAirMessage> T getRespOSI() {
        return getResp("OSI");
    }

    public static <T extends BaseTrackAirMessage> T getRespFRI() {
        return getResp("FRI");
    }

    public static <T extends BaseTrackAirMessage> T getRespIDN() {
        return getResp("IDN");
    }

    public static <T extends BaseTrackAirMessage> T getRespBAT() {
        return getResp("BAT");
    }

    public static <T extends BaseTrackAirMessage> T getRespGPS() {
        return getResp("GPS");
    }

    public static <T extends BaseTrackAirMessage> T getRespINF() {
        return getResp("INF");
    }

    public static <T extends BaseTrackAirMessage> T getRespCID() {
        return getResp("CID");
    }

    public static <T extends BaseTrackAirMessage> T getRespCSQ() {
        return getResp("CSQ");
    }

    public static <T extends BaseTrackAirMessage> T getRespVER() {
        return getResp("VER");
    }

    public static <T extends BaseTrackAirMessage> T getRespTMZ() {
        return getResp("TMZ");
    }

    public static RespEventWFS getRespWFS() {
        return getResp("WFS");
    }

    public static RespEventIDF getRespIDF() {
        return getResp("IDF");
    }

    private TrackAirMessageFactory() {
    }
}
