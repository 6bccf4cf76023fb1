/*
 * Handles the transfer working mode. Commands framed between "AT+GT" and "$" arrive from the
 * serial port, are decoded by TrackAirMessageDispatcher, and are answered with "OK" or "Error".
 * MessageDAT events from EventBus are either written to the port or passed to REPORT.sendDAT,
 * depending on the DAT command type. The instance registers with EventBus when built and
 * unregisters in release, which the manager calls when this listener is replaced or closed.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232;

import android.os.Message;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageDispatcher;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDAT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.vi.vioserial.BaseSerial;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class URTTransferDAT extends RS232Listener {
    private static final String TAG = "UARTTransfer";

    public URTTransferDAT(RS232ConnectionManager connectionManager) {
        super(connectionManager);

        EventBus.getDefault().register(this);
    }

    @Override
    public void release() {
        LoggerUtil.w("060F", TAG, "release");

        EventBus.getDefault().unregister(this);
    }

    @Override
    public List<String> getProtocolStartEnd() {
        return Arrays.asList("AT+GT", "$");
    }

    @Override
    public Boolean onDataReceive(byte[] data, int length) {
        String content = new String(data);
        LoggerUtil.d("060F", TAG, "receive=" + content);
        Message message = Message.obtain();
        // Tag 7 marks the dispatched message as coming from the port; sendToSerialPort skips any
        // message whose extraMessage carries it.
        message.what = 7;
        String sendContent = "OK";
        Boolean decoded = TrackAirMessageDispatcher.INSTANCE.decode(content, message);
        // A null result from decode counts as a failure, the same as false.
        if (decoded == null || !decoded) {
            sendContent = "Error";
        }

        BaseSerial serial = getSerial();
        if (serial != null) {
            LoggerUtil.d("060F", TAG, "send to serial port=" + sendContent);
            serial.send(sendContent.getBytes());
        }

        return true;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onEvent(MessageDAT message) {
        BaseSerial baseSerial = getSerial();
        if (baseSerial != null) {
            IProtocolConfig.DAT config = ProtocolControl.get(IProtocolConfig.DAT.class);
            String type = config.getCommandType();
            // Type "1" appends CRLF, "3" sends the data bare, "0" and "2" report through
            // REPORT.sendDAT with null or "1" as second argument, and any other type is ignored.
            if ("1".equals(type)) {
                sendToSerialPort(message, config.getDataStr(), "\r\n", config.hexConvert());
            } else if ("3".equals(type)){
                sendToSerialPort(message, config.getDataStr(), "", config.hexConvert());
            } else if ("0".equals(type)) {
                ProtocolControl.INSTANCE.REPORT.sendDAT(config.getDataStr(), null);
            } else if ("2".equals(type)){
                ProtocolControl.INSTANCE.REPORT.sendDAT(config.getDataStr(), "1");
            }
        }
    }

    private void sendToSerialPort(BaseTrackAirMessage message, String data, String wrap, boolean hexConvert) {
        if (message.extraMessage != null && message.extraMessage.what == 7) {
            // the message received from UART
            return;
        }
        BaseSerial baseSerial = getSerial();
        if (baseSerial == null) {
            return;
        }
        byte[] sendData;
        if (hexConvert) {
            byte[] wrapBytes = wrap.getBytes();
            // Each two hex characters become one byte and the wrap bytes go at the end. For
            // example "0A1B" with "\r\n" gives an array of 2 + 2 = 4 bytes: 0x0A, 0x1B, then CR
            // and LF copied into indices 2 and 3.
            sendData = new byte[data.length() / 2 + wrapBytes.length];
            System.arraycopy(wrapBytes, 0, sendData, sendData.length - wrapBytes.length, wrapBytes.length);
            int i = 0;
            for (int j = 0; j < data.length(); ) {
                int value = NumberUtils.parseInt(data.substring(j, j + 2), 16);
                sendData[i++] = (byte) value;
                j += 2;
            }
            LoggerUtil.w("060F", TAG, "send to serial port with Hex=" + ByteUtils.byteToHexString(sendData));
        } else {
            // In ASCII mode the text is sent as is; for example "ABC" plus "\r\n" becomes 5 bytes.
            sendData = (data + wrap).getBytes();
            LoggerUtil.w("060F", TAG, "send to serial port with ASCII=" + data + wrap);
        }
        baseSerial.send(sendData);
    }
}
