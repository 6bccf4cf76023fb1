/*
 * Manages one serial port and one RS232Listener through a single shared instance. open needs a
 * listener already set and no port open. It configures and opens a BaseSerial and, if the listener
 * returns start/end markers, starts a ReceiverThread that frames raw bytes and calls onReceiver
 * with each packet. Without markers, raw chunks go straight to the listener. close shuts the port,
 * stops the thread and releases the listener, and must run before the next open.
 */
package com.ralravex.dashcam.device.executetask.trackair.rs232;

import android.util.Log;

import com.ralravex.bluetooth.protocol.ProtocolInfo;
import com.ralravex.bluetooth.protocol.ReceiverThread;
import com.ralravex.dashcam.common.data.BaseListenerManager;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.vi.vioserial.BaseSerial;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class RS232ConnectionManager extends BaseListenerManager<RS232Listener>
        implements ReceiverThread.OnReceiverListener {

    /**
     * These source-only annotations just mark which int values open's parameters take; the values
     * are passed unchanged to the BaseSerial setters.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DataBits {
        int FIVE = 5;
        int SIX = 6;
        int SEVEN = 7;
        int EIGHT = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface StopBits {
        int ONE = 1;
        int TWO = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ParityBits {
        int NONE = 0;
        int ODD = 1;
        int EVEN = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FlowControl {
        int NONE = 0;
        int HARDWARE_RTS_CTS = 1;
        int SOFTWARE_XON_XOFF = 2;
    }

    private static final String TAG = "RS232Connection";
    public static final RS232ConnectionManager INSTANCE = new RS232ConnectionManager();
    private BaseSerial serial;
    public ReceiverThread protocolThread;

    @Override
    public void setListener(RS232Listener listener) {
        // The old listener is released before it is replaced, so close's setListener(null) also
        // triggers release on the current one.
        if (getListener() != null) {
            getListener().release();
        }

        super.setListener(listener);
    }

    private RS232ConnectionManager() {
    }

    public BaseSerial getSerial() {
        return serial;
    }

    public synchronized boolean open(String path,
                                     int baudRate, @StopBits int stopBits, @DataBits int dataBits, @ParityBits int parity, @FlowControl int flowControl) {
        // The listener is needed here because its getProtocolStartEnd decides framing right after
        // the port opens.
        if (getListener() == null) {
            throw new IllegalStateException("listener must be not null");
        }
        // Only one port may be open; a second open without close throws instead of leaking the
        // first BaseSerial.
        if (serial != null) {
            throw new IllegalStateException("must call close first");
        }
        serial = new BaseSerial() {
            @Override
            protected void onDataReceived(byte[] data, int length) {
                Log.d(RS232ConnectionManager.TAG, "[060F onDataReceived: " + new String(data, 0, length));
                // The field is read on every callback because close can null it. When a framing
                // thread exists, bytes are buffered there; otherwise each raw chunk goes to the
                // listener with its real length.
                ReceiverThread thread = RS232ConnectionManager.this.protocolThread;
                if (thread != null) {
                    thread.writeBytes(data, 0, length);
                } else if (RS232ConnectionManager.this.getListener() != null) {
                    RS232ConnectionManager.this.getListener().onDataReceive(data, length);
                }
            }
        };
        serial.setPort(path);
        serial.setBaudRate(baudRate);
        serial.setStopBits(stopBits);
        serial.setDataBits(dataBits);
        serial.setParity(parity);
        serial.setFlowCon(flowControl);
        try {
            serial.open();
            LoggerUtil.w("060F", TAG, "open");

            List<String> protocolStartAndEnd = getListener().getProtocolStartEnd();
            // A null or empty marker list means no framing, so received data takes the direct path
            // in onDataReceived.
            if (CollectionUtils.isEmpty(protocolStartAndEnd)) {
                return true;
            }
            // Markers come in pairs. For example {"AT+GT", "$"} gives startList ["AT+GT"] and
            // endList ["$"]; an odd count leaves the last start without an end.
            if (protocolStartAndEnd.size() % 2 != 0) {
                throw new InvalidParameterException("The length of the list returned by the getProtocolStartAndEnd() method must be an even number");
            }
            List<byte[]> startList = new ArrayList<>();
            List<byte[]> endList = new ArrayList<>();
            for (int i = 0; i < protocolStartAndEnd.size(); i += 2) {
                startList.add(protocolStartAndEnd.get(i).getBytes());
                endList.add(protocolStartAndEnd.get(i + 1).getBytes());
            }
            protocolThread = ReceiverThread.start(new ProtocolInfo(startList, endList));
            protocolThread.setOnReceiverListener(this);

            return true;
        } catch (IOException e) {
            // On failure serial stays assigned, so close must still be called before another open
            // attempt.
            LoggerUtil.e("060F", TAG, "open error=" + LoggerUtil.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Order matters: the port stops producing data first, then the framing thread is interrupted,
     * then the listener is released and cleared.
     */
    public synchronized void close() {
        if (serial != null) {
            serial.close();
            serial = null;
            LoggerUtil.w("060F", TAG, "close");
        }
        if (protocolThread != null) {
            protocolThread.interrupt();
            protocolThread = null;
        }
        setListener(null);
    }

    @Override
    public Boolean onReceiver(byte[] data) {
        if (getListener() != null) {
            return getListener().onDataReceive(data, data.length);
        }
        return true;
    }
}
