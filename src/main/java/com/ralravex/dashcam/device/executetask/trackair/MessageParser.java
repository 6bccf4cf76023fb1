/*
 * Converts tracker messages between objects and their wire form for the TrackAir, TrackAirPro and
 * Qms families. Binary messages are encoded from generateData and shown as space-separated hex.
 * Text messages are built as prefix plus cmd, then comma-separated fixed start parameters, body
 * parameters and fixed end parameters, ending in "$". Every decode overload ends in the String
 * decode. It detects the prefix, cuts out cmd and params, picks a factory and password, save and
 * ack helpers by protocol type, and injects them into the new message.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import android.os.Message;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.communication.trackair.TrackAirConstants;
import com.ralravex.dashcam.device.executetask.qms.QmsCheckPwd;
import com.ralravex.dashcam.device.executetask.qms.QmsFixedEndParams;
import com.ralravex.dashcam.device.executetask.qms.QmsFixedStartParams;
import com.ralravex.dashcam.device.executetask.qms.QmsGetAck;
import com.ralravex.dashcam.device.executetask.qms.QmsMessageFactory;
import com.ralravex.dashcam.device.executetask.qms.QmsSaveParam;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseInMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.SmsDataMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProCheckPwd;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProFactory;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProFixedEndParams;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProFixedStartParams;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProGetAck;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProSaveParam;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.base.ICheckPwd;
import com.ralravex.dashcam.device.executetask.utils.base.IGetAck;
import com.ralravex.dashcam.device.executetask.utils.base.ISaveParam;

public final class MessageParser {
    private static final String TAG = "MessageParser";

    /**
     * Binary messages become space-separated hex of their generated bytes. Text messages start
     * with prefix, cmd and a comma, and only a BaseOutMessage adds fields, so any other message
     * encodes as prefix+cmd+",$". Example: start ["p"], params ["1", ""] and end ["e1", "e2"] give
     * prefix+cmd+",p,1,,e1,e2$".
     */
    public static String encodeMessageToString(BaseTrackAirMessage msg) {
        String result;
        if (msg instanceof BaseBinMessage) {
            result = hexBytesToString(encodeHexMessageToBytes((BaseBinMessage) msg));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(msg.prefix);
            sb.append(msg.cmd);
            sb.append(",");
            if (msg instanceof BaseOutMessage) {
                BaseOutMessage message = (BaseOutMessage) msg;
                // Stores the shared fixed start and end parameter sets for the message's protocol
                // type on the message itself: 2 uses the Qms sets, 1 the TrackAir sets and 4 the
                // TrackAirPro sets. Any other type keeps whatever sets the message already holds.
                switch (message.protocolType) {
                    case 2:
                        message.fixedStartParams = QmsFixedStartParams.INSTANCE;
                        message.fixedEndParams = QmsFixedEndParams.INSTANCE;
                        break;
                    case 1:
                        message.fixedStartParams = TrackAirFixedStartParams.INSTANCE;
                        message.fixedEndParams = TrackAirFixedEndParams.INSTANCE;
                        break;
                    case 4:
                        message.fixedStartParams = TrackAirProFixedStartParams.INSTANCE;
                        message.fixedEndParams = TrackAirProFixedEndParams.INSTANCE;
                        break;
                }
                String[] fixedStartParam = message.getFixedStartParams();
                if (fixedStartParam != null) {
                    for (int i = 0; i < fixedStartParam.length; i++) {
                        String param = fixedStartParam[i];
                        // A null fixed parameter still takes its slot and writes nothing before
                        // its comma, so the positions of later fields stay the same.
                        if (param != null) {
                            sb.append(param);
                        }
                        sb.append(",");
                    }
                }
                String[] params = message.encodeParams();
                if (params != null) {
                    for (int j = 0; j < params.length; j++) {
                        String param = params[j];
                        // A null or empty body value leaves an empty field but keeps its comma, so
                        // later fields keep their positions.
                        if (!StringUtils.isEmpty(param)) {
                            sb.append(param);
                        }
                        sb.append(",");
                    }
                }
                String[] fixedEndParams = message.getFixedEndParams();
                if (fixedEndParams != null) {
                    for (int i = 0; i < fixedEndParams.length; i++) {
                        String param = fixedEndParams[i];
                        if (param != null) {
                            sb.append(param);
                        }
                        // Fixed end parameters are joined without a trailing comma, so the last
                        // one sits right before "$". When there are none, the string ends in ",$".
                        if (i != fixedEndParams.length - 1) {
                            sb.append(",");
                        }
                    }
                }
            }
            sb.append("$");
            result = sb.toString();
        }
        return result;
    }

    public static byte[] encodeMessageToBytes(BaseTrackAirMessage msg) {
        byte[] result;
        if (msg instanceof BaseBinMessage) {
            result = encodeHexMessageToBytes((BaseBinMessage) msg);
        } else {
            // The text form is turned into bytes with the platform default charset.
            result = encodeMessageToString(msg).getBytes();
        }
        return result;
    }

    /**
     * Builds readable text for a message. SMS messages return their raw data; any other message
     * uses its stored content bytes if present and otherwise encodes now. Binary messages are then
     * shown as hex, and text messages as a string in the default charset.
     */
    public static String convertMessageDataToString(BaseTrackAirMessage msg) {
        String result;
        if (msg instanceof SmsDataMessage) {
            result = ((SmsDataMessage) msg).data;
        } else {
            byte[] byteContent;
            if (msg.content == null) {
                byteContent = encodeMessageToBytes(msg);
            } else {
                byteContent = msg.content;
            }
            if (msg instanceof BaseBinMessage) {
                result = hexBytesToString(byteContent);
            } else {
                result = new String(byteContent);
            }
        }
        return result;
    }

    public static String hexBytesToString(byte[] array) {
        String result;
        if (array == null) {
            result = "";
        } else {
            StringBuilder builder = new StringBuilder();
            for (byte b : array) {
                // Masking with 0xFF maps negative bytes into 0..255, so (byte) 0xFF is formatted
                // as 255 in two hex digits rather than as a sign-extended value. The final trim
                // removes the trailing space.
                builder.append(NumberUtils.toHexString(b & 0xFF, 2)).append(" ");
            }
            result = builder.toString().trim();
        }
        return result;
    }

    public static byte[] hexStringToBytes(String hexString) {
        // Splits on single spaces, and the array keeps one slot per token, so an empty token from
        // a double space leaves a 0 byte: "0A  0B" gives {0x0A, 0, 0x0B}. Each token is parsed in
        // base 16 and narrowed to a byte, so "FF" becomes -1.
        String[] split = hexString.trim().split(" ");
        byte[] array = new byte[split.length];
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            if (!TextUtils.isEmpty(s)) {
                array[i] = (byte) NumberUtils.parseInt(s, 16);
            }
        }
        return array;
    }

    /**
     * Flattens the byte list that the binary message builds in generateData.
     */
    private static byte[] encodeHexMessageToBytes(BaseBinMessage msg) {
        return ByteUtils.byteList2ByteArr(msg.generateData());
    }


    public static BaseTrackAirMessage decode(int messageProtocolType, byte[] data) {
        return decode(messageProtocolType, data, null);
    }

    /**
     * 生成对象
     *
     * @param data               消息字节
     * @param messageProtocolType 消息协议类型
     * @return 具体实例
     */
    public static BaseTrackAirMessage decode(int messageProtocolType, byte[] data, Message extraMessage) {
        // Trimming first matters because the String decode drops the last character. Without it, a
        // trailing newline or space would be dropped instead of the "$".
        String strData = new String(data).trim();
        return decode(messageProtocolType, strData, extraMessage);
    }

    public static <T extends BaseTrackAirMessage> T decode(int messageProtocolType, String data) {
        return decode(messageProtocolType, data, null);
    }

    public static <T extends BaseTrackAirMessage> T decode(int messageProtocolType, String data,
                                                           Message extraMessage) {
        String prefix;
        int equalIndex;
        boolean isQueryMessage = false;
        // Picks the prefix to strip and where the command name ends. For AT+GT and AT@ the name
        // ends at "=". For +SACK:GT, +SACK, +SHBD, +ACK:GT and +RESP:GT or buffer lines it ends at
        // the first comma. Any other text yields null.
        if (TrackAirConstants.isAT(data)) {
            equalIndex = data.indexOf("=");
            prefix = "AT+GT";
        } else if (TrackAirConstants.isProAT(data)) {
            equalIndex = data.indexOf("=");
            int questionIndex = data.indexOf("?");
            // With neither "=" nor "?" the command name has no end, so null is returned. If "=" is
            // missing or a "?" comes before it, the message is a query: "AT@ABC?$" gives cmd
            // "ABC".
            if (equalIndex == -1 && questionIndex == -1) {
                return null;
            } else if (equalIndex == -1 || questionIndex != -1 && equalIndex >= questionIndex) {
                // the command name ends at "?" for queries
                equalIndex = questionIndex;
                isQueryMessage = true;
            }
            prefix = "AT@";
        } else {
            equalIndex = data.indexOf(",");
            if (TrackAirConstants.isSAckGT(data)) {
                prefix = "+SACK:GT";
            } else if (TrackAirConstants.isSACK(data)) {
                prefix = "+SACK";
            } else if (TrackAirConstants.isSHBD(data)) {
                prefix = "+SHBD";
            } else if (TrackAirConstants.isACK(data)) {
                prefix = "+ACK:GT";
            } else if (TrackAirConstants.isResp(data) || TrackAirConstants.isBuffer(data)) {
                prefix = "+RESP:GT";
            } else {
                return null;
            }
            // Without a comma the command name is empty, and the parameters start one character
            // after the prefix.
            if (equalIndex == -1) {
                equalIndex = prefix.length();
            }
        }
        int startIndex = prefix.length();
        String cmd;
        String strParams;
        try {
            // cmd is the text between the prefix and the separator. The params run from just after
            // the separator up to but not including the last character, which mirrors the single
            // "$" that the encoder appends. Index errors from short or malformed input are logged
            // and turned into null.
            cmd = data.substring(startIndex, equalIndex);
            strParams = data.substring(equalIndex + 1, data.length() - 1);
        } catch (Exception e) {
            LoggerUtil.e("07", TAG, "data=" + data + ", prefix=" + prefix + ", cmd start index=" + startIndex + ", cmd end index=" + equalIndex
                    + ", " + LoggerUtil.getStackTraceString(e));
            return null;
        }
        BaseTrackAirMessage msg;
        ICheckPwd checkPwd;
        ISaveParam saveParam;
        IGetAck getAck;
        // Protocol type 1 selects the TrackAir factory and helpers, 4 selects the TrackAirPro
        // ones, and any other value falls back to Qms.
        if (messageProtocolType == 1) {
            msg = TrackAirMessageFactory.get(prefix, cmd);
            checkPwd = TrackAirCheckPwd.getInstance();
            saveParam = TrackAirSaveParam.getInstance();
            getAck = TrackAirGetAck.getInstance();
        } else if (messageProtocolType == 4) {
            msg = TrackAirProFactory.get(prefix, cmd);
            checkPwd = TrackAirProCheckPwd.getInstance();
            saveParam = TrackAirProSaveParam.getInstance();
            getAck = TrackAirProGetAck.getInstance();
        } else {
            msg = QmsMessageFactory.get(prefix, cmd);
            checkPwd = QmsCheckPwd.getInstance();
            saveParam = QmsSaveParam.getInstance();
            getAck = QmsGetAck.getInstance();
        }
        // When the extra message's what is 6, password checking and parameter saving switch to the
        // Qms helpers. The factory and ack helper chosen above stay as they are.
        if (extraMessage != null && extraMessage.what == 6) {
            checkPwd = QmsCheckPwd.getInstance();
            saveParam = QmsSaveParam.getInstance();
        }
        // Helpers are injected by message type: AT messages get the ack helper, and incoming
        // messages get the password check, parameter saving and the query flag.
        if (msg instanceof BaseAtMessage) {
            ((BaseAtMessage) msg).getAck = getAck;
        }
        if (msg instanceof BaseInMessage) {
            ((BaseInMessage) msg).checkPwd = checkPwd;
            ((BaseInMessage) msg).saveParam = saveParam;
            ((BaseInMessage) msg).isQuery = isQueryMessage;
        }
        // An unknown cmd leaves msg null, and null is returned unchanged.
        if (msg != null) {
            msg.extraMessage = extraMessage;
            msg.prefix = prefix;
            msg.cmd = cmd;
            // A limit of -1 keeps trailing empty fields, so "a,,b," splits into four values: a,
            // empty, b, empty.
            msg.params = strParams.split(",", -1);
        }
        // The cast to T is unchecked, so a caller expecting the wrong subtype gets a
        // ClassCastException at its own assignment.
        return (T) msg;
    }
}
