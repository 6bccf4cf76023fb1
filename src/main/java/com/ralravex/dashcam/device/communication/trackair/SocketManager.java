/*
 * Keeps one connection manager per type number. Each manager owns at most one event loop group
 * plus a TCP or UDP client channel. connectTcp or initUdp closes the previous channels and group,
 * builds a fresh SocketProtocolProcessor through createInitializer, and starts the transport via
 * SocketUtil; the channel itself is stored later by the initializer's bind callback. Connection
 * events from the processor come back through this class, which clears its state on disconnect or
 * failure and forwards each event to the caller's listener. Outgoing bytes go through send, which
 * prefers TCP, and the codecs pass received buffers to writeToBuf, which hands them to the
 * registered service.
 */
package com.ralravex.dashcam.device.communication.trackair;

import androidx.collection.SimpleArrayMap;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.communication.AbstractMessageService;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;

public class SocketManager implements SocketProtocolProcessor.SocketConnectedListener {

    /**
     * Registry keyed by type; entries are only ever added, so a type keeps the same instance once
     * created.
     */
    private static final SimpleArrayMap<Integer, SocketManager> mMap = new SimpleArrayMap<>();

    private String TAG = "SocketManager";
    private AbstractMessageService mService;
    private volatile EventLoopGroup mTrackAirGroup;
    private volatile Channel mTcpClientChannel;
    private volatile Channel mUdpClientChannel;
    private int mType; //用gid
    private String mLogId = "";

    private volatile SocketProtocolProcessor.SocketConnectedListener mConnectListener;
    /**
     * Incremented by connectTcp and initUdp. Each processor captures the current value when it is
     * created, so disconnect and failure events from an older connection are ignored once a newer
     * one has started. onConnected is not filtered this way.
     */
    private volatile int mConnectionId;

    private SocketManager() {
    }

    /**
     * The synchronized method and the inner block lock the same class monitor, so the inner lock
     * is simply reentrant. Example: type 4 gets TAG "SocketManager-4" and log id "0F". Types other
     * than 1, 2 and 4 keep an empty log id.
     */
    public static synchronized SocketManager getInstance(int type) {
        SocketManager instance = null;
        if ((instance = mMap.get(type)) == null) {
            synchronized (SocketManager.class) {
                if ((instance = mMap.get(type)) == null) {
                    instance = new SocketManager();
                    instance.TAG += "-" + type;
                    instance.mType = type;
                    if (type == 2) {
                        instance.mLogId = "02";
                    } else if (type == 1) {
                        instance.mLogId = "01";
                    } else if (type == 4) {
                        instance.mLogId = "0F";
                    }
                    mMap.put(type, instance);
                }
            }
        }
        return instance;
    }

    private String getLogId() {
        return mLogId;
    }

    public void setService(AbstractMessageService abstractMessageService) {
        mService = abstractMessageService;
    }

    /**
     * Closes the old channels and the previous group before connecting, so each instance has
     * only one live group. onConnecting fires before the attempt; a failure arrives later through
     * onConnectFailed.
     */
    public synchronized void connectTcp(String ip, int port, Integer bindPort, int connTimeout, SocketProtocolProcessor.SocketConnectedListener listener) {
        LoggerUtil.i(getLogId(), TAG, "connectTcp " + ip + ":" + port + ", timeout=" + connTimeout);
        mConnectionId++;
        closeTcp();
        closeUdp();
        mConnectListener = listener;
        listener.onConnecting(ip, port);
        // The bind callback stores the TCP channel as soon as the pipeline is initialised, so
        // isTcpConnected turns true before the connect outcome is known.
        SocketChannelInitializer initializer = createInitializer(
                SocketProtocolProcessor.ROLE_OF_TCP_CLIENT, mType, ip, port, ch -> {
                    mTcpClientChannel = ch;
                });
        closeGroup();
        // Returns at once with the new group. Success arrives later via the codec's channelActive
        // and the processor. A connect failure is reported by the connect future directly to this
        // object's onConnectFailed, without the connection id check.
        mTrackAirGroup = SocketUtil.connect(ip, port, bindPort, connTimeout, initializer, this);
    }

    private synchronized void closeGroup() {
        if (mTrackAirGroup != null) {
            mTrackAirGroup.shutdownGracefully();
            mTrackAirGroup = null;
        }
    }

    /**
     * Unlike connectTcp this method is not synchronized. The UDP bind completes, or fails, before
     * SocketUtil returns.
     */
    public void initUdp(String ip, int port, Integer bindPort, SocketProtocolProcessor.SocketConnectedListener listener) {
        mConnectionId++;
        closeUdp();
        closeTcp();
        mConnectListener = listener;
        listener.onConnecting(ip, port);
        SocketChannelInitializer initializer = createInitializer(SocketProtocolProcessor.ROLE_OF_UDP_CLIENT,
                mType, ip, port, ch -> {
                    mUdpClientChannel = ch;
                });
        closeGroup();
        EventLoopGroup init = SocketUtil.initUdpChannel(initializer, bindPort);
        // A null group means the bind failed and SocketUtil already shut that group down. The
        // caller's listener is told directly rather than through this class's onConnectFailed.
        if (init == null) {
            closeUdp();
            listener.onConnectFailed(ip, port);
            return;
        }
        mTrackAirGroup = init;
    }

    @Override
    public void onConnected(String ip, int port) {
        LoggerUtil.f(getLogId(), TAG, "onConnected " + ip + ":" + port);
        if (mConnectListener != null) {
            mConnectListener.onConnected(ip, port);

        }
    }

    @Override
    public void onDisconnected(String ip, int port) {
        // Channels and the group are closed before the caller's listener runs, so the listener
        // observes no remaining connection.
        disconnected();
        closeGroup();
        LoggerUtil.f(getLogId(), TAG, "onDisconnected " + ip + ":" + port);
        if (mConnectListener != null) {
            mConnectListener.onDisconnected(ip, port);
        }
    }

    @Override
    public void onConnectFailed(String ip, int port) {
        disconnected();
        closeGroup();
        LoggerUtil.f(getLogId(), TAG, "onConnectFailed " + ip + ":" + port);
        if (mConnectListener != null) {
            mConnectListener.onConnectFailed(ip, port);
        }
    }

    /**
     * Returns false for null input or when no channel is stored. If the TCP write throws, the code
     * falls through and tries UDP. True means the bytes were handed to Netty, not that they were
     * delivered.
     */
    public boolean send(byte[] bs) {
        if (bs == null) {
            return false;
        }
        //先tcp
        if (isTcpConnected()) { //直接由netty线程切换
            try {
                mTcpClientChannel.writeAndFlush(bs);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isUdpConnected()) {
            mUdpClientChannel.writeAndFlush(bs);
            return true;
        }
        return false;
    }

    /**
     * Called from the codecs' decode on the event loop thread. mService must already be set by
     * setService, since it is used without a null check.
     */
    public void writeToBuf(ByteBuf data) {
        int size = data.readableBytes();
        int trailingCrLfSize = 0;
        try { //以"$\r\n"结尾时只写到"$"，末尾的"\r\n"丢弃
            // Buffers shorter than three bytes can make getByte throw an index error. The catch
            // logs it and leaves trailingCrLfSize at 0, so the whole buffer is passed on. Example:
            // a 10-byte buffer ending in "$\r\n" passes 8 bytes to the service, and the loop below
            // then reads past the 2 trailing bytes.
            if ((data.getByte(size - 1) == (byte) '\n') && (data.getByte(size - 2) == (byte) '\r')
                    && (data.getByte(size - 3) == (byte) '$')) {
                trailingCrLfSize = 2;
            }
        } catch (Throwable throwable) {
            LoggerUtil.f(getLogId(), TAG, "write to buf error "
                    + LoggerUtil.getStackTraceString(throwable));
        }
        mService.writeRawMsgToCircleBuff(data, size - trailingCrLfSize);
        if (trailingCrLfSize != 0) {
            for (int i = 0; i < trailingCrLfSize; i++) {
                data.readByte();
            }
        }
    }

    /**
     * Only checks that a channel reference is stored; the channel's active state is not examined.
     */
    public boolean isTcpConnected() {
        return mTcpClientChannel != null;
    }

    public boolean isUdpConnected() {
        return mUdpClientChannel != null;
    }

    public void disconnected() {
        LoggerUtil.i(getLogId(), TAG, "disconnected");
        closeTcp();
        closeUdp();
    }

    /**
     * Synchronized together with connectTcp and closeGroup. The local copy means the volatile
     * field is read once before closing.
     */
    public synchronized void closeTcp() {
        Channel channel = mTcpClientChannel;
        if (channel == null) {
            return;
        }
        LoggerUtil.i(getLogId(), TAG, "closeTcp");
        channel.close();
        mTcpClientChannel = null;
    }

    public synchronized void closeUdp() {
        Channel channel = mUdpClientChannel;
        if (channel == null) {
            return;
        }
        LoggerUtil.i(getLogId(), TAG, "closeUdp");
        channel.close();
        mUdpClientChannel = null;
    }

    private SocketChannelInitializer createInitializer(
            int tcpUdpRole, int type, String ip, int port, SocketUtil.SocketBindListener socketBindListener) {
        SocketProtocolProcessor processor = new SocketProtocolProcessor(
                tcpUdpRole, type, ip, port);
        // Captured per processor so its callbacks can be compared with the manager's current id
        // when they fire.
        final int connectionId = mConnectionId;
        processor.setConnectedListener(new SocketProtocolProcessor.SocketConnectedListener() {
            @Override
            public void onConnected(String ip, int port) {
                SocketManager.this.onConnected(ip, port);
            }

            @Override
            public void onDisconnected(String ip, int port) {
                if (connectionId == mConnectionId) {
                    SocketManager.this.onDisconnected(ip, port);
                }
            }

            @Override
            public void onConnectFailed(String ip, int port) {
                if (connectionId == mConnectionId) {
                    SocketManager.this.onConnectFailed(ip, port);
                }
            }
        });
        return new SocketChannelInitializer(processor, socketBindListener);
    }
}
