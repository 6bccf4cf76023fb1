/*
 * Maps full command strings such as AT+QFWOP to handler classes, and creates, caches and hands out
 * one handler instance per command. The static block fills MSG_CLAZZ_MAP with class names. get
 * normalizes prefix and command, checks the MSG_MAP cache, and otherwise falls back to getMessage,
 * which builds the class by reflection. isFctMessage answers membership from the same class-name
 * table, so FctUtil and the dispatcher agree on which commands exist.
 */
package com.ralravex.dashcam.device.executetask.fct;

import static com.ralravex.dashcam.device.executetask.fct.FctProtocolConstants.*;

import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import java.util.Locale;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.fct.message.MessageAT;
import com.ralravex.dashcam.device.executetask.fct.message.MessageMIC;
import com.ralravex.dashcam.device.executetask.fct.message.MessageTEM;
import com.ralravex.dashcam.device.executetask.fct.message.MessageUARTLOG;
import com.ralravex.dashcam.device.executetask.fct.message.MessageWAP;
import com.ralravex.dashcam.device.executetask.fct.message.audio.MessageLON;
import com.ralravex.dashcam.device.executetask.fct.message.audio.MessageSPF;
import com.ralravex.dashcam.device.executetask.fct.message.audio.MessageSPN;
import com.ralravex.dashcam.device.executetask.fct.message.audio.MessageSPP;
import com.ralravex.dashcam.device.executetask.fct.message.ble.MessageBIS;
import com.ralravex.dashcam.device.executetask.fct.message.ble.MessageBOP;
import com.ralravex.dashcam.device.executetask.fct.message.ble.MessageBRM;
import com.ralravex.dashcam.device.executetask.fct.message.ble.MessageBRS;
import com.ralravex.dashcam.device.executetask.fct.message.ble.MessageBST;
import com.ralravex.dashcam.device.executetask.fct.message.camera.MessageCLO;
import com.ralravex.dashcam.device.executetask.fct.message.camera.MessageCST;
import com.ralravex.dashcam.device.executetask.fct.message.camera.MessageMOT;
import com.ralravex.dashcam.device.executetask.fct.message.camera.MessageVDO;
import com.ralravex.dashcam.device.executetask.fct.message.config.MessageMEI;
import com.ralravex.dashcam.device.executetask.fct.message.config.MessageRRT;
import com.ralravex.dashcam.device.executetask.fct.message.config.MessageRSF;
import com.ralravex.dashcam.device.executetask.fct.message.config.MessageRTC;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.MessageQFCT;
import com.ralravex.dashcam.device.executetask.fct.message.gps.MessageGCS;
import com.ralravex.dashcam.device.executetask.fct.message.gps.MessageGHS;
import com.ralravex.dashcam.device.executetask.fct.message.gps.MessageGOF;
import com.ralravex.dashcam.device.executetask.fct.message.gps.MessageGOP;
import com.ralravex.dashcam.device.executetask.fct.message.gps.MessageGST;
import com.ralravex.dashcam.device.executetask.fct.message.gps.MessageGTR;
import com.ralravex.dashcam.device.executetask.fct.message.gps.MessageGWS;
import com.ralravex.dashcam.device.executetask.fct.message.gsensor.MessageGTN;
import com.ralravex.dashcam.device.executetask.fct.message.gsensor.MessageSOF;
import com.ralravex.dashcam.device.executetask.fct.message.io.MessageGIO;
import com.ralravex.dashcam.device.executetask.fct.message.io.MessageSER;
import com.ralravex.dashcam.device.executetask.fct.message.io.MessageSIO;
import com.ralravex.dashcam.device.executetask.fct.message.keypad.MessageSTR;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageACL;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageCAL;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageCFU;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageCOP;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageECL;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageGSM;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageGTF;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageGTO;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageHBD;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageICC;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessagePIN;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageREG;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageSIG;
import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageVER;
import com.ralravex.dashcam.device.executetask.fct.message.tf.MessageSFB;
import com.ralravex.dashcam.device.executetask.fct.message.tf.MessageSFE;
import com.ralravex.dashcam.device.executetask.fct.message.tf.MessageTFT;
import com.ralravex.dashcam.device.executetask.fct.message.wifi.MessageCCO;
import com.ralravex.dashcam.device.executetask.fct.message.wifi.MessageFIM;
import com.ralravex.dashcam.device.executetask.fct.message.wifi.MessageRSS;
import com.ralravex.dashcam.device.executetask.fct.message.wifi.MessageTCP;
import com.ralravex.dashcam.device.executetask.fct.message.wifi.MessageTSE;
import com.ralravex.dashcam.device.executetask.fct.message.wifi.MessageWOP;
import com.ralravex.dashcam.device.executetask.fct.message.wifi.MessageWST;

public class FctMessageFactory {
    /**
     * Cache of created handlers, keyed by the uppercased full command, whose entries are reused on
     * every later call. The dispatcher writes prefix, cmd and params onto these shared instances.
     * A failed creation stores null, which get treats as a miss, so an unknown command is looked
     * up and tried again on every call.
     */
    private static final SimpleArrayMap<String, BaseFctMessage> MSG_MAP = new SimpleArrayMap();
    /**
     * Keys are complete command strings from FctProtocolConstants and values are class names
     * resolved with Class.forName. Storing names instead of instances means no handler object is
     * built until get first asks for that command.
     */
    public static final SimpleArrayMap<String, String> MSG_CLAZZ_MAP = new SimpleArrayMap();

    static {
        // Config

        MSG_CLAZZ_MAP.put(CMD_RSF, MessageRSF.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_MEI, MessageMEI.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_RTC, MessageRTC.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_RRT, MessageRRT.At.class.getName());


        MSG_CLAZZ_MAP.put(CMD_VER, MessageVER.At.class.getName());


        // KeyPad

        MSG_CLAZZ_MAP.put(CMD_STR, MessageSTR.At.class.getName());
        // STO maps to the same handler class as STR, and get makes the two commands share one
        // cached instance.
        MSG_CLAZZ_MAP.put(CMD_STO, MessageSTR.At.class.getName());

        // WIFI
        // =========================================================================================
        MSG_CLAZZ_MAP.put(CMD_WOP, MessageWOP.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_WST, MessageWST.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_CCO, MessageCCO.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_RSS, MessageRSS.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_TCP, MessageTCP.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_TSE, MessageTSE.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_FIM, MessageFIM.At.class.getName());


        MSG_CLAZZ_MAP.put(CMD_WAP, MessageWAP.At.class.getName());


        // BT
        // =========================================================================================
        MSG_CLAZZ_MAP.put(CMD_BOP, MessageBOP.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_BST, MessageBST.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_BIS, MessageBIS.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_BRS, MessageBRS.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_BRM, MessageBRM.At.class.getName());


        // G-SENSOR
        // =========================================================================================
        MSG_CLAZZ_MAP.put(CMD_GTN, MessageGTN.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_SOF, MessageSOF.At.class.getName());


        // GPS
        // =========================================================================================
        MSG_CLAZZ_MAP.put(CMD_GOP, MessageGOP.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_GST, MessageGST.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_GTR, MessageGTR.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_GOF, MessageGOF.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_GCS, MessageGCS.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_GWS, MessageGWS.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_GHS, MessageGHS.At.class.getName());


        // STORAGE
        // =========================================================================================
        MSG_CLAZZ_MAP.put(CMD_SFE, MessageSFE.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_SFB, MessageSFB.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_TFT, MessageTFT.At.class.getName());


        // GSM
        // =========================================================================================
        MSG_CLAZZ_MAP.put(CMD_GTO, MessageGTO.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_GTF, MessageGTF.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_CAL, MessageCAL.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_ECL, MessageECL.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_ACL, MessageACL.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_SIG, MessageSIG.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_COP, MessageCOP.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_REG, MessageREG.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_ICC, MessageICC.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_CFU, MessageCFU.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_GSM, MessageGSM.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_PIN, MessagePIN.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_HBD, MessageHBD.At.class.getName());


        // CAMERA
        // =========================================================================================
        MSG_CLAZZ_MAP.put(CMD_VDO, MessageVDO.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_CST, MessageCST.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_MOT, MessageMOT.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_CLO, MessageCLO.At.class.getName());


        // AUDIO
        // =========================================================================================
        MSG_CLAZZ_MAP.put(CMD_LON, MessageLON.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_SPP, MessageSPP.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_SPF, MessageSPF.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_SPN, MessageSPN.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_MIC, MessageMIC.At.class.getName());


        // OTHERS
        // =========================================================================================
        MSG_CLAZZ_MAP.put(CMD_GIO, MessageGIO.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_SIO, MessageSIO.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_TEM, MessageTEM.At.class.getName());
        MSG_CLAZZ_MAP.put(CMD_SER, MessageSER.At.class.getName());


        // LOG CONTROL
        // =========================================================================================
        MSG_CLAZZ_MAP.put(CMD_LOG, MessageUARTLOG.At.class.getName());
        // AT+QFCT is registered here like any other key. FctUtil still counts it as a test command
        // only when its parameters pass DQAHandlerFactory.isDQACmd.
        MSG_CLAZZ_MAP.put(CMD_QFCT, MessageQFCT.At.class.getName());


        // The bare AT key matches the dispatcher's empty prefix joined with command AT.
        MSG_CLAZZ_MAP.put(AT, MessageAT.At.class.getName());


        // QFCT
        initQFCTCmdHandler();
    }

    private static void initQFCTCmdHandler() {

    }

    /**
     * Needs the full command with prefix, for example AT+QFWOP rather than WOP. Uppercases with
     * the default locale, while get uses Locale.ROOT.
     */
    public static boolean isFctMessage(String cmd) {
        String upperCase = cmd.toUpperCase();
        return MSG_CLAZZ_MAP.containsKey(upperCase);
    }

    /**
     * Joins PREFIX_AT_QF and BRM into AT+QFBRM, so it returns the same cached instance the
     * dispatcher gets for that command.
     */
    public static BaseFctMessage getBRMMessage() {
        return get(PREFIX_AT_QF, BRM);
    }

    /**
     * Same pattern, rebuilding AT+QFFIM.
     */
    public static BaseFctMessage getFIMMessage() {
        return get(PREFIX_AT_QF, FIM);
    }

    /**
     * Only fullCommand is used for the lookup. The class needs a public no-argument constructor
     * and must extend BaseFctMessage. A missing class, a failing constructor or a failed cast is
     * printed and gives null.
     */
    private static BaseFctMessage getMessage(String fullCommand, String prefix, String cmd) {
        String upperCase = fullCommand.toUpperCase();
        String className = MSG_CLAZZ_MAP.get(upperCase);
        // TextUtils.isEmpty covers both a key that is absent, where the map returns null, and an
        // empty class name.
        if (!TextUtils.isEmpty(className)) {
            try {
                Class<?> clazz = Class.forName(className);
                return (BaseFctMessage) clazz.getConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The result type is inferred by the caller and cast unchecked, so assigning it to the wrong
     * subclass throws ClassCastException at the call site, not inside this method.
     */
    public static <T extends BaseFctMessage> T get(String prefix, String cmd) {
        // Null parts become empty strings, so get(null, "AT") still builds the key AT.
        cmd = cmd == null ? "" : cmd;
        prefix = prefix == null ? "" : prefix;

        // Locale.ROOT keeps the case mapping independent of the device locale, so keys still match
        // the ASCII constants.
        prefix = prefix.toUpperCase(Locale.ROOT);
        cmd = cmd.toUpperCase(Locale.ROOT);

        String fullCmd = prefix.concat(cmd);

        // Example: get("at+qf", "wop") builds AT+QFWOP and returns the cached handler if one was
        // created earlier.
        T msg = (T) MSG_MAP.get(fullCmd);
        if (msg == null) {
            // STR and STO share one handler instance
            if (CMD_STR.equals(fullCmd)) {
                // Whichever of the pair was created first is reused for the other, so both
                // commands see the same field values.
                msg = (T) MSG_MAP.get(CMD_STO);
            } else if (CMD_STO.equals(fullCmd)) {
                msg = (T) MSG_MAP.get(CMD_STR);
            }
        }

        if (msg == null) {
            // Stored even when null. Once the STR or STO instance is stored under the second key,
            // both keys point at one object.
            msg = (T) getMessage(fullCmd, prefix, cmd);
            MSG_MAP.put(fullCmd, msg);
        }

        return msg;
    }
}
