/*
 * Routes each incoming protocol line to a handler and answers on the same sender. Lines starting
 * with "AT@" go to the pro dispatcher, FCT and MCU lines go to their decoders, and all other lines
 * are echoed back and handled here. AT+GT commands are parsed into TrackAir messages, checked, and
 * dispatched on an IO thread. While MTLogUtil reports that a command is being sent, multi-package
 * messages are instead held in a static cache until onExitESLP runs. All other commands go through
 * decode and the manage-tool factory. A path that does not return early ends with OK or Password
 * error.
 */
package com.ralravex.dashcam.device.executetask.managetool;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.communication.IProtocolDistributeListener;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.communication.utils.MTLogUtil;
import com.ralravex.dashcam.device.executetask.fct.FctMessageDispatcher;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.managetool.message.BaseManageToolMessage;
import com.ralravex.dashcam.device.executetask.managetoolpro.ManageToolProMessageDispatcher;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageDispatcher;
import com.ralravex.dashcam.device.executetask.mcu.McuUtil;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageDispatcher;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseInMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ManageToolMessageDispatcher implements IProtocolDistributeListener {
    private static final String TAG = "MTMessage";

    private final IProtocolSender mProtocolSender;

    private final McuMessageDispatcher mMcuMessageDispatcher;
    private final FctMessageDispatcher mFctMessageDispatcher;
    private final ManageToolProMessageDispatcher mManageToolProMessageDispatcher;

    public ManageToolMessageDispatcher(IProtocolSender protocolSender) {
        this.mProtocolSender = protocolSender;
        this.mMcuMessageDispatcher = new McuMessageDispatcher(protocolSender);
        this.mFctMessageDispatcher = new FctMessageDispatcher(protocolSender);
        this.mManageToolProMessageDispatcher = new ManageToolProMessageDispatcher(protocolSender);
        // The most recently built dispatcher is kept in a static field so that onExitESLP can
        // build messages that carry its sender.
        dispatcherForMultiPackage = this;
    }

    @Override
    public void onDistribution(byte[] protocol) {
        String msg = new String(protocol);

        // "AT@" is tested first, so those lines never reach the FCT or MCU checks.
        if (!TextUtils.isEmpty(msg) && msg.startsWith("AT@")) {
            mManageToolProMessageDispatcher.onDistribution(protocol);
            return;
        }

        if (FctUtil.isProtocolFromFCT(msg)) {
            LoggerUtil.e("08", TAG, "dispatch to FCT=" + msg);
            mFctMessageDispatcher.decode(msg);
            return;
        }
        if (McuUtil.isProtocolFromMCU(msg)) {
            mMcuMessageDispatcher.decode(msg);
            return;
        }

        LoggerUtil.e("08", "ManageToolMessageDispatcher", "receive -> " + msg, false);
        // Every remaining line except AT+QPI ones is echoed before any reply is sent.
        if (!msg.startsWith("AT+QPI")) {
       send(msg);
        }
        // Drops the last two characters, the line ending; for example "AT+GTABC=1\r\n" becomes
        // "AT+GTABC=1". Input shorter than two characters gives an empty cmd.
        String cmd = msg.length() >= 2 ? msg.substring(0, msg.length() - 2) : "";
        int index = cmd.indexOf("?");
        // AT+GT commands take the TrackAir path only when '?' is absent or lies past position 10;
        // "AT+GTABC?x" has '?' at 8, so it goes to decode() below instead.
        if (cmd.toUpperCase().startsWith("AT+GT") && !(index >= 0 && index <= 10)) {
            // The type 2 parse is kept only if it has more than one param and its first param
            // passes the QmsDMS password check; otherwise the command is parsed again with type 1.
            BaseTrackAirMessage message = MessageParser.decode(2, cmd);
            if (message != null) {
                if (message.params != null && message.params.length > 1 && QmsDMS.At.checkPwd(message.params[0])) {
                    // password matched, keep the AT-format message
                } else {
                    message = MessageParser.decode(1, cmd);
                }
            } else {
                message = MessageParser.decode(1, cmd);
            }


            if (message instanceof BaseInMessage) {
                BaseInMessage inMessage = (BaseInMessage) message;
                boolean isMultiPackageAtMessage = false;
                if(inMessage instanceof BaseAtMessage) {
                    BaseAtMessage atMessage = (BaseAtMessage) inMessage;
                    // Params are normalised before checkParams runs and before isMultiPackage is
                    // read.
                    atMessage.ensureParamsLengthCorrect(inMessage.params);
                    isMultiPackageAtMessage = atMessage.isMultiPackage();
                }
                if (inMessage.checkParams(inMessage.params)) {
                    boolean needCache = false;

                    if (MTLogUtil.isSendingCommand()) {
                        // while a command is being sent, cache multi-package instances and dispatch them in onExitESLP()
                        if(isMultiPackageAtMessage) {
                            needCache = true;
                            if (inMessage.isCacheInstance()) {
                                LoggerUtil.e("08", TAG, "if isMultiPackage() is true, then isCacheInstance() must be false. cmd=" + inMessage.cmd);
                            }
                            LoggerUtil.e("08", TAG, "cache instance");
                            synchronized (ManageToolMessageDispatcher.class) {
                                cacheInstanceForMultiPackage.add((BaseAtMessage) inMessage);
                            }
                        }
                    }
                    if (!needCache) {
                        Message androidMsg = obtainMessage();
                        // The dispatch runs on an IO thread with a pooled Message whose arg1 is
                        // left at 0.
                        RxUtil.runOnIo(o -> TrackAirMessageDispatcher.INSTANCE.dispatcher(inMessage, androidMsg));
                    }

                } else {
                    LoggerUtil.e("08", TAG, "protocol type=" + inMessage.protocolType + ", params error " + Arrays.toString(inMessage.params), false);
                    send("ERROR\r\n");
                    // Bad params get only ERROR; no OK follows.
                    return;
                }
            } else {
                send("ERROR\r\n");
                return;
            }
        } else {
            if (index > 0) {
                // Only a '?' after position 0 runs the password check; its result is read back
                // later through isPasswordError().
                ManageToolUtil.checkMessagePassword(cmd);
            }
            // Decoding is skipped only when a '?' is present and the password check reported an
            // error.
            if (!(index >= 0 && ManageToolUtil.isPasswordError())) {
                BaseManageToolMessage message = decode(cmd);
                if (message != null) {
                    message.send();
                    LoggerUtil.e("08", "ManageToolMessageDispatcher", "send result -> " + message.prefix + message.cmd, false);
                }
            }
        }

        // The status line depends on whatever isPasswordError() currently reports whenever cmd
        // contains a '?'.
        if (index >= 0 && ManageToolUtil.isPasswordError()) {
            send("Password error\r\n");
        } else {
            LoggerUtil.e("08", "ManageToolMessageDispatcher", cmd + " -> send -> Ok", false);
            send("OK\r\n");
        }
    }

    /**
     * Takes a Message from the pool with what=3 and obj=sender; arg1 stays 0 unless the caller
     * changes it.
     */
    private Message obtainMessage() {
        Message androidMsg = Message.obtain();
        androidMsg.what = 3;
        androidMsg.obj = mProtocolSender;
        return androidMsg;
    }

    /**
     * Shared by all instances and guarded by the class lock; filled in onDistribution and drained
     * by onExitESLP.
     */
    private static final List<BaseAtMessage> cacheInstanceForMultiPackage = new ArrayList<>();
    private static ManageToolMessageDispatcher dispatcherForMultiPackage;

    public static void onExitESLP() {
        // Emptiness is checked before the lock is taken, so a message added after this check waits
        // for the next call.
        boolean isEmpty = cacheInstanceForMultiPackage.isEmpty();
        if (!isEmpty && dispatcherForMultiPackage != null) {
            synchronized (ManageToolMessageDispatcher.class) {
                Set<String> paramSet = new HashSet<>();
                for (BaseAtMessage inMessage : cacheInstanceForMultiPackage) {
                    int paramIndex = inMessage.getParamIndexForMultiPackage();
                    String param;
                    // An out-of-range index falls back to Integer.MIN_VALUE as text, so all such
                    // messages share one key. Example: keys A, A, B give arg1 values 0, 1000, 0.
                    if (paramIndex >= 0 && paramIndex < inMessage.params.length) {
                        param = inMessage.params[paramIndex];
                    } else {
                        param = String.valueOf(Integer.MIN_VALUE);
                    }

                    Message androidMsg = dispatcherForMultiPackage.obtainMessage();
                    if (paramSet.contains(param)) {
                        androidMsg.arg1 = 1000; // only the first message with this param gets an ack
                        LoggerUtil.e("08", TAG, "don't need ack");
                    } else {
                        LoggerUtil.e("08", TAG, "need ack");
                    }
                    // Runs on the caller's thread while holding the class lock, unlike the
                    // IO-thread dispatch in onDistribution.
                    TrackAirMessageDispatcher.INSTANCE.dispatcher(inMessage, androidMsg);
                    paramSet.add(param);
                }
                // The cache is cleared only after every entry has been dispatched, while the lock
                // is still held.
                cacheInstanceForMultiPackage.clear();
            }
        }
    }

    private void send(String msg) {
        LoggerUtil.e("08", "ManageToolMessageDispatcher", "send -> " + msg, false);
        if (mProtocolSender != null) {
            mProtocolSender.sendProtocol(msg.getBytes());
        }
    }

    /**
     * Splits a command into prefix, name and params. AT+GT is tested before the broader AT+, so GT
     * commands split at '?', other AT+ commands split at '=', and log commands split at the first
     * space. Matching ignores case, but the stored prefix is the fixed form.
     */
    public static BaseManageToolMessage decode(String msg) {
        String prefix;
        int cmdEndIndex;

        if (msg != null && msg.toUpperCase().startsWith("AT+GT")) {
            prefix = "AT+GT";
            cmdEndIndex = msg.indexOf("?");
            if (cmdEndIndex < 0) {
                cmdEndIndex = msg.length();
            }
        } else if (msg != null && msg.toUpperCase().startsWith("AT+")) {
            prefix = "AT+";
            cmdEndIndex = msg.indexOf("=");
            if (cmdEndIndex < 0) {
                cmdEndIndex = msg.length();
            }
        } else if (msg != null && msg.toLowerCase().startsWith("log")) {
            prefix = "log";
            cmdEndIndex = msg.indexOf(" ");
            if (cmdEndIndex < 0) {
                cmdEndIndex = msg.length();
            }
        } else {
            Log.e(TAG, "---decode---other UNKNOWN cmd = " + msg);
            return null;
        }

        // For example "AT+CFG=a,,b" gives cmd "CFG" and params "a,,b". With no separator,
        // cmdEndIndex is the length and params is empty.
        String cmd = msg.substring(prefix.length(), cmdEndIndex);
        String params;
        if (msg.length() > cmdEndIndex) {
            params = msg.substring(cmdEndIndex + 1);
        } else {
            params = "";
        }
        // Null is returned unchanged when the factory has no message for this prefix and cmd.
        BaseManageToolMessage message = ManageToolMessageFactory.get(prefix, cmd);
        if (message != null) {
            if (message.isKeepSource()) {
                message.source = msg;
            }
            // params "a,,b" later splits into "a", "", "b", and an empty params string yields one
            // empty param.
            message.prefix = prefix;
            message.cmd = cmd;
            // limit -1 keeps trailing empty params
            message.params = params.split(",", -1);
        }

        return message;
    }

}
