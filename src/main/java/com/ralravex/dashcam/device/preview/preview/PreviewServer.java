/*
 * WebSocket server that streams H.264 frames of one camera, chosen by port, to connected clients.
 * Frames arrive through sendFrameData from RemotePreviewBusiness; key frames go out with the
 * stored parameter bytes in front, and other frames can be held back after a client asks for key
 * frames only. The first client on a port that is not previewing triggers
 * onLocalMobilePreviewStart, and losing the last client triggers onLocalMobilePreviewStop. A
 * main-looper task closes clients whose last message is more than 6 seconds old, so clients must
 * keep sending messages as a heartbeat.
 */
package com.ralravex.dashcam.device.preview.preview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.preview.rtmp.RealTimePushManager;
import com.ralravex.dashcam.device.preview.utils.BytesUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class PreviewServer extends WebSocketServer {
    public static final String TAG = "rtmpPreviewServer" ;
    public static final int PORT_FRONT = 13455;
    public static final int PORT_BACK = 13456;
    public static final int PORT_AUDIO = 13457;
    public static final int NAL_SPS = 7 ;
    public static final int NAL_I = 5 ;
    public static final String CMD_BEGIN_RTMP_LIVE = "c_brl" ;
    public static final String CMD_END_RTMP_LIVE = "c_erl" ;
    /**
     * Clients that receive frames; each sendData call iterates this queue while callbacks add and
     * remove sockets on other threads.
     */
    private final ConcurrentLinkedQueue<WebSocket> clientSockets = new ConcurrentLinkedQueue<>();
    protected RemotePreviewBusiness remotePreviewBusiness;
    private int selfPort = PORT_FRONT;
    /**
     * Time of the last message or open per client, read by heartCheckTask to find silent clients.
     */
    private Map<WebSocket, Long> heartUpdateMap = new ConcurrentHashMap<>();
    private Context context;
    private long lastOnMessage ;
    private static final String REQUEST_JUST_SEND_KEY_FRAME = "REQUEST_JUST_SEND_KEY_FRAME";
    /**
     * Set by a client's request and cleared only in onOpen and onClose; while set, non-key frames
     * are dropped for every client of this port.
     */
    private boolean justSendKeyFrame = false;
    /**
     * Prefixed to each key frame; replaced by a full copy of the frame whenever a NAL_SPS frame
     * arrives.
     */
    private byte[] sps_pps_buf = new byte[]{
            0x0,0x0,0x0,0x1, // start code
            (byte) 0x67,0x64,0x0,0x29,-84,0x1B,0x1A,-128,-96,0x2F,-96,0x1E,0x11,0x8,-89,0, // sps
            0x0,0x0,0x1,0x68,-22,0x43,-53, // pps
    };
    public void setRemotePreviewBusiness(RemotePreviewBusiness remotePreviewBusiness) {
        this.remotePreviewBusiness = remotePreviewBusiness;
    }

    public PreviewServer(int port, final Context context) {
        super(new InetSocketAddress(port));
        this.context = context;
        selfPort = port;
        this.context = context.getApplicationContext();
    }

    /**
     * remove same ip socket client
     * @param ip
     */
    private void removeSameIpClient(String ip){
        // Keeps one client per remote host: an older socket from the same host is removed from
        // clientSockets before being closed, so if onClose later fires for it, the contains check
        // there fails and no stop notification is sent.
        try{
            for (WebSocket socket : clientSockets) {
                InetSocketAddress socketAddress = socket.getRemoteSocketAddress();
                if(socketAddress.getHostString().equals(ip)){
                    clientSockets.remove(socket);
                    socket.close();
                    LoggerUtil.w("0C03", TAG,"removeSameIpClient "+selfPort+socket);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private final Handler handlerClientHeart ;
    // closes clients that have sent no message for more than 6 seconds, checked every second
    private Runnable heartCheckTask = new Runnable() {
        @Override
        public void run() {
            List<WebSocket> removeClientList = new ArrayList<>() ;
            for (Map.Entry<WebSocket, Long> entry : heartUpdateMap.entrySet()) {
                // Example: a client last heard at 10000 ms is closed by the check at 16001 ms, but
                // not by the one at 16000 ms.
                if(System.currentTimeMillis()- entry.getValue() > 6000) {
                    removeClientList.add(entry.getKey()) ;
                }
            }
            for (WebSocket webSocket : removeClientList) {
                heartUpdateMap.remove(webSocket) ;
                clientSockets.remove(webSocket);
                webSocket.close();
                Log.i(TAG,"heartCheckTask remove "+webSocket);
            }
            if(clientSockets.size()==0 && removeClientList.size()>0){
                if(remotePreviewBusiness != null){
                }
            }
            // Reposts itself, so the check keeps running every second on the main looper for the
            // life of the server.
            handlerClientHeart.postDelayed(this,1000);
        }
    };

    {
        // The instance initializer runs before the constructor body, so checking starts as soon as
        // a server is built, even before start is called.
        handlerClientHeart = new Handler(Looper.getMainLooper());
        handlerClientHeart.postDelayed(heartCheckTask,1000);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Any other text is treated only as a heartbeat.
        if (REQUEST_JUST_SEND_KEY_FRAME.equals(message)) {
            justSendKeyFrame = true;
        }
        heartUpdateMap.put(conn, System.currentTimeMillis());
    }

    private String getSocketList(){
        StringBuilder sb = new StringBuilder();
        sb.append("clientSockets.size():");
        sb.append(clientSockets.size());
        sb.append(";");
        for (WebSocket webSocket : clientSockets) {
            try {
                sb.append(webSocket);
                sb.append(";");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // A new client always starts with full frame delivery, which also ends any key-frame-only
        // request made by an earlier client.
        justSendKeyFrame = false;
        heartUpdateMap.put(conn, System.currentTimeMillis());
        boolean curPortPreviewing = isCurPortPreviewing();
        LoggerUtil.i("0C03", TAG, "onOpen,curr port=" + selfPort + conn+";curSize="+clientSockets.size()+" curPortPreviewing ="+curPortPreviewing);
        // Preview is started only for the first client and only if the shared state does not
        // already show this port's camera; a new thread keeps the listener call off the socket
        // callback thread.
        if(clientSockets.size() ==0 && !curPortPreviewing){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    remotePreviewBusiness.onLocalMobilePreviewStart(selfPort);
                }
            }).start();
        }
        // Runs after the size check above, so a reconnect from the same host can still count as
        // the first client if no other client is connected.
        removeSameIpClient(conn.getRemoteSocketAddress().getHostString());
        clientSockets.add(conn);
        LoggerUtil.i("0C03", TAG, "onOpened,port="+selfPort + getSocketList());
    }

    /**
     * Compares the shared previewCameraId with this server's port: the front port matches
     * ID_FRONT_CAMERA and the back port matches ID_BACK_CAMERA; any other port returns false.
     */
    protected boolean isCurPortPreviewing(){
        boolean isCurrPreviewing = false;
        int previewCameraId = remotePreviewBusiness.getCameraPreviewState().previewCameraId;
        if (selfPort == PORT_FRONT && previewCameraId == RealTimePushManager.ID_FRONT_CAMERA) {
            isCurrPreviewing = true;
        }
        if (selfPort == PORT_BACK && previewCameraId == RealTimePushManager.ID_BACK_CAMERA) {
            isCurrPreviewing = true;
        }
        return isCurrPreviewing;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        justSendKeyFrame = false;
        // Sockets already removed by removeSameIpClient or heartCheckTask fail this check, so
        // their close sends no stop notification.
        if (clientSockets.contains(conn)) {
            clientSockets.remove(conn);
            heartUpdateMap.remove(conn);
            LoggerUtil.w("0C03", TAG, "onClose "+ selfPort+conn+getSocketList());
            // Only the last client leaving stops the preview for this port.
            if (clientSockets.size() == 0) {
                remotePreviewBusiness.onLocalMobilePreviewStop(selfPort);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        LoggerUtil.e("0C03", TAG, "onError "+selfPort + conn+"___"+getSocketList() + ex.getMessage());
        // Errors follow the same rule as closes: only a tracked socket is dropped, and the stop is
        // sent when none are left.
        if (clientSockets.contains(conn)) {
            clientSockets.remove(conn);
            heartUpdateMap.remove(conn);
            if (clientSockets.size() < 1) {
                remotePreviewBusiness.onLocalMobilePreviewStop(selfPort);
            }
        }
    }

    @Override
    public void onStart() {
        Log.i(TAGUtils.getTag(this.getClass().getSimpleName()), "onStart ");
    }

    public void sendFrameData(byte[] frameData) {
        int nalType = -1;
        if (frameData != null && frameData.length > 4) {
            // The byte after the four-byte start code holds the NAL unit type in its low five
            // bits; for example 0x65 & 0x1F gives 5, a key frame. Frames of four bytes or fewer
            // keep type -1 and take the non-key path.
            nalType = frameData[4] & 0x1F;
        }
        // Parameter frames are only stored, never sent alone; they reach clients as the prefix of
        // the next key frame.
        if (nalType == NAL_SPS) {
            sps_pps_buf = Arrays.copyOfRange(frameData, 0, frameData.length);
            Log.i(TAG, "sendFrameData type NAL_SPS = " + BytesUtils.byteToHexString(sps_pps_buf, sps_pps_buf.length));
        } else {
            // Key frames are sent even while justSendKeyFrame is set.
            if (nalType == NAL_I) {
                pushLiveData(Arrays.copyOfRange(frameData, 0, frameData.length));
                byte[] frameCopy = Arrays.copyOfRange(frameData, 0, frameData.length);
                if (sps_pps_buf != null) {
                    // Example: with a 27-byte prefix and a 1000-byte key frame, clients get one
                    // 1027-byte message, the prefix at offset 0 and the frame at offset 27.
                    byte[] all = new byte[frameCopy.length + sps_pps_buf.length];
                    System.arraycopy(sps_pps_buf, 0, all, 0, sps_pps_buf.length);
                    System.arraycopy(frameCopy, 0, all, sps_pps_buf.length, frameCopy.length);
                    sendData(all);
                } else {
                    sendData(frameCopy);
                }
            } else {
                // Skips the frame for every client of this port, not just the one that asked.
                if (justSendKeyFrame) {
                    return ;
                }
                pushLiveData(Arrays.copyOfRange(frameData, 0, frameData.length));
                sendData(frameData);
            }
        }
    }

    protected void sendData(byte[] frameData) {
        for (WebSocket socket : clientSockets) {
            // A send failure on one socket is logged and does not stop delivery to the remaining
            // clients.
            try {
                socket.send(frameData);
            } catch (Exception e) {
                Log.i(TAG, " sendFrameData ex " + e.getMessage());
            }
        }
    }

    protected void pushLiveData(byte[] frameData) {

    }
}
