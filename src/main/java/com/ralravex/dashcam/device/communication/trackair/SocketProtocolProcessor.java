/*
 * Holds the target address, type and role of one connection. It turns the codecs' activate and
 * deactivate calls into connected and disconnected events for the registered listener. The two
 * role constants are distinct negative values, compared against mTcpUdpRole in
 * SocketChannelInitializer.
 */
package com.ralravex.dashcam.device.communication.trackair;

import io.netty.channel.ChannelHandlerContext;

public class SocketProtocolProcessor {

    public static final int ROLE_OF_TCP_CLIENT = -1000;
    public static final int ROLE_OF_UDP_CLIENT = -2000;

    private SocketConnectedListener mConnectedListener;
    final String mIp;
    final int mPort;
    final int mType;
    final int mTcpUdpRole;

    public SocketProtocolProcessor(int tcpUdpRole, int type, String ip, int port) {
        mTcpUdpRole = tcpUdpRole;
        mIp = ip;
        mPort = port;
        mType = type;
    }

    public void setConnectedListener(SocketConnectedListener connectedListener) {
        mConnectedListener = connectedListener;
    }

    /**
     * The listener must be set before the channel becomes active, because activate and deactivate
     * call it without a null check. The context argument is unused.
     */
    public void activate(ChannelHandlerContext cxt) {
        mConnectedListener.onConnected(mIp, mPort);
    }

    public void deactivate(ChannelHandlerContext cxt) {
        mConnectedListener.onDisconnected(mIp, mPort);
    }

    public interface SocketConnectedListener {

        /**
         * Empty default, so implementations only need the other three events.
         */
        default void onConnecting(String ip, int port) {
        }

        void onConnected(String ip, int port);

        void onDisconnected(String ip, int port);

        void onConnectFailed(String ip, int port);
    }

}
