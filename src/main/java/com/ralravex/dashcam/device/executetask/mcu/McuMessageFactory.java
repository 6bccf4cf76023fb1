/*
 * Maps a prefix-plus-command key, such as +ACK:STP, to a message class and hands out one cached
 * instance per key. The static block reads each listed class's @Command and optional
 * @CommandPrefix annotations into MSG_CLAZZ_MAP. get upper-cases the key and returns the object
 * cached in MSG_MAP. On first use it builds that object by reflection instead, and it stamps the
 * requested prefix and cmd onto the instance. The named getters are shortcuts that pass fixed
 * constants to get or getAckMessage.
 */
package com.ralravex.dashcam.device.executetask.mcu;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuMessage;
import com.ralravex.dashcam.device.executetask.mcu.message.MessageAT;
import com.ralravex.dashcam.device.executetask.mcu.message.MessageHBD;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessageABT;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessageIGN;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessageIOC;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessageLED;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessagePWR;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageCFG;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageCLS;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageFDA;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageIGC;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageINF;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageOFF;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageOUT;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessagePOF;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageRDY;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageRST;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageSLP;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageSTP;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageUPF;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageUPR;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageUPS;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageVGN;
import com.ralravex.dashcam.device.executetask.utils.command.Command;
import com.ralravex.dashcam.device.executetask.utils.command.CommandPrefix;

import java.util.concurrent.ConcurrentHashMap;

public class McuMessageFactory {


    /**
     * One shared instance per key: every caller asking for the same key receives the same object.
     */
    private static final ConcurrentHashMap<String, BaseMcuMessage> MSG_MAP = new ConcurrentHashMap<>();
    /**
     * Keys are the annotation prefix plus command value, stored exactly as written. Lookups
     * upper-case their key, so a registration containing lowercase letters is never found. A later
     * registration with an equal key replaces the earlier class name.
     */
    private static final ConcurrentHashMap<String, String> MSG_CLAZZ_MAP = new ConcurrentHashMap<>();

    static {
        //---receive---//
        addMessage(MessageIGN.At.class);
        addMessage(MessagePWR.At.class);
        addMessage(MessageLED.At.class);
        addMessage(MessageHBD.At.class);
        addMessage(MessageABT.At.class);
        addMessage(MessageAT.At.class);
        addMessage(MessagePOF.AT.class);
        addMessage(MessageIOC.At.class);

        //---send ack part---//
        addMessage(MessageSLP.Ack.class);
        // Fully qualified because the MessageLED of the received package is already imported under
        // this simple name.
        addMessage(com.ralravex.dashcam.device.executetask.mcu.message.send.MessageLED.Ack.class);
        addMessage(MessageCFG.Ack.class);
        addMessage(MessageSTP.Ack.class);
        addMessage(MessageINF.Ack.class);
        addMessage(MessageOFF.Ack.class);
        addMessage(MessageUPS.Ack.class);
        addMessage(MessageUPR.Ack.class);
        addMessage(MessageUPF.Ack.class);
        addMessage(MessageFDA.Ack.class);
        addMessage(MessageRDY.Ack.class);
        addMessage(MessageHBD.Ack.class);
        addMessage(MessageRST.Ack.class);
        addMessage(MessageOUT.Ack.class);
        // Fully qualified because the MessageIOC of the received package is already imported under
        // this simple name.
        addMessage(com.ralravex.dashcam.device.executetask.mcu.message.send.MessageIOC.Ack.class);
        addMessage(MessageVGN.Ack.class);
        addMessage(MessageCLS.Ack.class);
        addMessage(MessageIGC.Ack.class);
    }

    private static void addMessage(Class<?> clazz) {
        Command cmd = clazz.getAnnotation(Command.class);

        if (cmd == null || TextUtils.isEmpty(cmd.value())) {
            throw new IllegalArgumentException(String.format("The %s miss @Command Annotation !", clazz));
        }

        CommandPrefix cp = clazz.getAnnotation(CommandPrefix.class);
        String prefix = cp != null ? cp.value() : "";

        MSG_CLAZZ_MAP.put(prefix + cmd.value(), clazz.getName());
    }



    public static BaseMcuMessage getSTPMessage() {
        return getAckMessage(McuProtocolConstants.Ack.STP);
    }

    public static BaseMcuMessage getSLPMessage() {
        return getAckMessage(McuProtocolConstants.Ack.SLP);
    }

    public static BaseMcuMessage getUPSMessage() {
        return getAckMessage(McuProtocolConstants.Ack.UPS);
    }

    public static BaseMcuMessage getUPRMessage() {
        return getAckMessage(McuProtocolConstants.Ack.UPR);
    }

    public static BaseMcuMessage getUPFMessage() {
        return getAckMessage(McuProtocolConstants.Ack.UPF);
    }

    public static BaseMcuMessage getINFMessage() {
        return getAckMessage(McuProtocolConstants.Ack.INF);
    }

    public static BaseMcuMessage getRDYMessage() {
        return getAckMessage(McuProtocolConstants.Ack.RDY);
    }

    /**
     * Uses the bare plus sign as prefix, so the key is +HBD rather than an AT+ or +ACK: key.
     */
    public static BaseMcuMessage getHBDMessage() {
        return get(McuProtocolConstants.PLUS_MASK, McuProtocolConstants.CMD_HBD);
    }

    /**
     * Bare plus-sign prefix, giving key +LED.
     */
    public static BaseMcuMessage getLEDMessage() {
        return get(McuProtocolConstants.PLUS_MASK, McuProtocolConstants.CMD_LED);
    }

    /**
     * Key is AT+ABT, the same prefix the dispatcher uses for incoming AT lines.
     */
    public static BaseMcuMessage getABTMessage() {
        return get(McuProtocolConstants.PREFIX_AT, McuProtocolConstants.CMD_ABT);
    }



    public static BaseMcuMessage getCFGMessage() {
        return getAckMessage(McuProtocolConstants.Ack.CFG);
    }

    public static BaseMcuMessage getRSTMessage() {
        return getAckMessage(McuProtocolConstants.Ack.RST);
    }

    public static BaseMcuMessage getOFFMessage() {
        return getAckMessage(McuProtocolConstants.Ack.OFF);
    }

    public static BaseMcuMessage getOUTMessage() {
        return getAckMessage(McuProtocolConstants.Ack.OUT);
    }

    public static BaseMcuMessage getIOCMessage() {
        return getAckMessage(McuProtocolConstants.Ack.IOC);
    }

    public static BaseMcuMessage getVGNMessage() {
        return getAckMessage(McuProtocolConstants.Ack.VGN);
    }

    public static BaseMcuMessage getCLSMessage() {
        return getAckMessage(McuProtocolConstants.Ack.CLS);
    }

    public static BaseMcuMessage getIGCMessage() {
        return getAckMessage(McuProtocolConstants.Ack.IGC);
    }

    /**
     * Get ack McuMessage from message cache with prefix +ACK:
     * @param prefixWithCmd eg. +ACK:STP 或 STP
     * @param <T> 返回值类型
     * @return 对应的消息，如果没有则返回为null
     */
    public static <T extends BaseMcuMessage> T getAckMessage(String prefixWithCmd) {
        // replace removes the ack prefix wherever it occurs, so both +ACK:STP and STP resolve to
        // key +ACK:STP. A null argument throws here, before get could substitute an empty string.
        return get(McuProtocolConstants.PREFIX_ACK, prefixWithCmd.replace(McuProtocolConstants.PREFIX_ACK, ""));
    }


    /**
     * Get McuMessage from message cache
     * @param prefix prefix string for message
     * @param cmd command string for message
     * @param <T> 返回值类型
     * @return 对应的消息，如果没有则返回为null
     */
    public static <T extends BaseMcuMessage> T get(String prefix, String cmd) {

        // Null parts become empty and both are upper-cased, so get(null, "stp") looks up the key
        // STP.
        cmd = (cmd == null ? "" : cmd);
        prefix = prefix == null ? "" : prefix;
        prefix = prefix.toUpperCase();
        cmd = cmd.toUpperCase();

        String prefixWithCmd = prefix.concat(cmd);

        BaseMcuMessage message = MSG_MAP.get(prefixWithCmd);

        // On a miss an instance is built. A failed build returns null and is not cached, so the
        // next call for that key tries again.
        if (message == null) {
            message = getMessage(prefixWithCmd);
            // ConcurrentHashMap does not accept null values
            if (message != null) {
                MSG_MAP.put(prefixWithCmd, message);
            }
        }

        // These assignments change the shared cached instance, so every holder of that key sees
        // the new prefix and cmd.
        if (message != null) {
            message.prefix = prefix;
            message.cmd = cmd;
        }

        // Unchecked cast: if T does not match the registered class, ClassCastException surfaces at
        // the caller's assignment.
        return (T) message;
    }

    /**
     * Checks registration only, not whether the class can be instantiated. A null argument throws.
     */
    public static boolean isMcuMessage(String prefixWithCmd) {
        prefixWithCmd = prefixWithCmd.toUpperCase();
        return McuMessageFactory.MSG_CLAZZ_MAP.containsKey(prefixWithCmd);
    }

    private static BaseMcuMessage getMessage(String prefixWithCmd) {
        prefixWithCmd = prefixWithCmd.toUpperCase();
        String clazzName = McuMessageFactory.MSG_CLAZZ_MAP.get(prefixWithCmd);
        if (!TextUtils.isEmpty(clazzName)) {
            try {
                // Requires a public no-argument constructor. Any reflection failure is printed and
                // yields null.
                Class<?> clazz = Class.forName(clazzName);
                return (BaseMcuMessage) clazz.getConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
