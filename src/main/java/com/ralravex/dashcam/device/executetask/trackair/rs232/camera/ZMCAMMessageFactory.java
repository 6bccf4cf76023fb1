/*
 * Maps ZMCAM frame type bytes to message objects in both directions. parserToZMCAMMessage turns a
 * received frame into an inbound message filled from the whole frame. getMessageToSend creates an
 * outbound command stamped with the target camera id. Both return null for types they do not
 * build.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232.camera;

import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMInMessage;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.BaseZMCAMOutMessage;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received.MessageAckD;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received.MessageAckI;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received.MessageAckQ;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received.MessageAckUnknown;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received.MessageDataF;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.received.MessageDataR;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send.MessageD;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send.MessageE;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send.MessageH;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send.MessageI;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.message.send.MessageQ;

public class ZMCAMMessageFactory {
    private final static String TAG = "";

    /***
     *  0x3F:ACK Unknown(*?)
     *  0x48:ACK (*H)
     *  0x52:DATA-R
     *  0x46:DATA-F
     *  0x45:ACK (*E)
     *  0x44:ACK (*D)
     *  0x51:ACK (*Q)
     *  0x49:ACK (*I)
     */
    public static BaseZMCAMInMessage parserToZMCAMMessage(byte[] protocol) {
        BaseZMCAMInMessage message = null;
        // The type is read from the second byte, so a frame shorter than two bytes throws
        // ArrayIndexOutOfBoundsException.
        switch (protocol[1]) {
            case 0x3F:
                message = new MessageAckUnknown();
                break;
            // Acknowledgements of H and, below, E are only logged and yield null, so the
            // communicator dispatches nothing for them.
            case 0x48://H
                Log.d(TAG, "ACK MessageH");
                break;
            case 0x52://R
                message = new MessageDataR();
                break;
            case 0x46://F
                message = new MessageDataF();
                break;
            case 0x45://E
                Log.d(TAG, "ACK MessageE");
                break;
            case 0x44://D
                message = new MessageAckD();
                break;
            case 0x51://Q
                message = new MessageAckQ();
                break;
            case 0x49://I
                message = new MessageAckI();
                break;
            default:
                // Unknown types are logged with the signed decimal value of the byte, and null is
                // returned.
                LoggerUtil.e("", TAG, "Unknown ZMCAM Message Type : " + Byte.toString(protocol[1]));
                break;
        }
        if (message != null) {
            // fillData receives the complete frame, type byte included.
            message.fillData(protocol);
        }
        return message;
    }

    /***
     *  0x45:(*E)
     *  0x48:(*H)
     *  0x44:(*D)
     *  0x51:(*Q)
     *  0x49:(*I)
     */
    public static BaseZMCAMOutMessage getMessageToSend(byte messageType, byte id) {
        BaseZMCAMOutMessage message = null;
        switch (messageType) {
            case 0x45://E
                message = new MessageE();
                break;
            case 0x48://H
                message = new MessageH();
                break;
            case 0x44://D
                message = new MessageD();
                break;
            case 0x51://Q
                message = new MessageQ();
                break;
            case 0x49://I
                message = new MessageI();
                break;
            default:
                break;
        }
        if (message != null) {
            // Set here so every outbound command carries the camera address chosen by the caller.
            message.id = id;
        }
        return message;
    }

}
