/*
 * Takes frames from the communication layer, turns each into a registered message object and runs
 * it. Bytes arrive through onDistribution and become a String. decode strips two trailing
 * characters, and decodeInternal splits the rest into a prefix and a command name.
 * McuMessageFactory maps that pair to a shared message instance, which parses its parameters from
 * the full line and then handles itself in deal. An exception while parsing or handling is
 * answered with an ERROR reply through the injected sender.
 */
package com.ralravex.dashcam.device.executetask.mcu;

import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.communication.IProtocolDistributeListener;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuMessage;
import com.ralravex.dashcam.device.executetask.mcu.message.MessageHBD;

public class McuMessageDispatcher implements IProtocolDistributeListener {
    private final Logger logger = LoggerFactory.getLogger("09", getClass().getSimpleName());
    private final IProtocolSender mProtocolSender;


    public McuMessageDispatcher(IProtocolSender protocolSender) {
        mProtocolSender = protocolSender;
    }

    @Override
    public void onDistribution(byte[] data) {
        // The bytes are decoded with the platform default charset.
        decode(new String(data));
    }

    /**
     * 此方法默认数据是经过解析之后的，即去掉了 0x05,0x02 开始的字节 与 0x03,0x17 结束的字节；
     * 末尾的两个字符（\r\n）在此处去掉
     *
     * @return 始终返回 true；处理异常时会回复 ERROR
     */
    public boolean decode(String hex) {
        // Called for every incoming line before any parsing, so unknown or malformed lines reach
        // it too.
        MessageHBD.At.resetTimeout();

        // Removes the trailing CR LF. A string shorter than two characters throws here, outside
        // the try block, so the exception reaches the caller.
        String push = hex.substring(0, hex.length() - 2);

        try {
            BaseMcuMessage message = decodeInternal(push);
            if (message != null) {
                message.deal();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Formatting with an empty argument gives ERROR, followed by CR LF. Unknown commands come
        // back as null instead of throwing, so they get no ERROR reply.
        String send = String.format(McuProtocolConstants.CMD_ERROR_CODE + McuProtocolConstants.CR_LR_MASK, "");
        send(send);

        return true;
    }

    private void send(String state) {
        if (mProtocolSender != null) {
            mProtocolSender.sendProtocol(state.getBytes());
        }
    }

    private BaseMcuMessage decodeInternal(String push) {

        int paramsEndCount = -1;
        String prefix = "";

        // Example: AT+IGN=1 matches AT+ and the command ends at the equals sign at index 6, so cmd
        // is IGN. +ACK:STP,0 ends at the comma at index 8, giving STP. A line without its
        // separator uses the whole remainder. The prefix test ignores case, but the index is taken
        // on the original text.
        if (push.toUpperCase().startsWith(McuProtocolConstants.PREFIX_AT)) {
            prefix = McuProtocolConstants.PREFIX_AT;
            paramsEndCount = push.indexOf(McuProtocolConstants.EQUAL_MASK);
            if (paramsEndCount < 0) {
                paramsEndCount = push.length();
            }
        } else if (push.toUpperCase().startsWith(McuProtocolConstants.PREFIX_ACK)) {
            prefix = McuProtocolConstants.PREFIX_ACK;
            paramsEndCount = push.indexOf(McuProtocolConstants.PARAMS_SEPARATOR);
            if (paramsEndCount < 0) {
                paramsEndCount = push.length();
            }
        } else {
            if (push.toUpperCase().equals(McuProtocolConstants.CMD_AT)) {
                prefix = "";
                paramsEndCount = push.length();
            } else {
                logger.Log_e("---decode---other UNKNOWN cmd = " + push);
                return null;
            }
        }


        String cmd = push.substring(prefix.length(), paramsEndCount);
        BaseMcuMessage message = McuMessageFactory.get(prefix, cmd);

        if (message != null) {
            message.params = message.parseParams(push);
        }

        return message;
    }

}
