/*
 * Starts the Netty transports for SocketManager. Each transport runs on a new NIO event loop
 * group, which is returned for the caller to shut down later. connect is asynchronous: it returns
 * the group immediately and reports only failure, through the listener, once the connect future
 * completes. initUdpChannel binds a datagram channel and blocks until the bind finishes. If the
 * bind fails, it shuts the group down and returns null.
 */
package com.ralravex.dashcam.device.communication.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

public class SocketUtil {

    private static final String TAG = "SocketUtil";

    public static EventLoopGroup connect(String ip, int port, Integer bindPort, int connTimeout,
                                         ChannelInitializer<Channel> channelChannelInitializer,
                                         SocketProtocolProcessor.SocketConnectedListener connectedListener) {
        LoggerUtil.f("0702", TAG, "connect " + ip + ":" + port + ", local port=" + bindPort);
        EventLoopGroup trackAirGroup = new NioEventLoopGroup();
        Bootstrap b = new Bootstrap();
        b.group(trackAirGroup);
        b.channel(NioSocketChannel.class);
        b.handler(channelChannelInitializer);
        b.option(ChannelOption.SO_REUSEADDR, true);
        b.option(ChannelOption.SO_KEEPALIVE, true);
        b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connTimeout);
        ChannelFuture connect;
        // A null or zero bind port lets the operating system pick the local port. Otherwise the
        // socket binds to that local port on all interfaces.
        if (bindPort == null || bindPort == 0) {
            connect = b.connect(ip, port);
        } else {
            connect = b.connect(new InetSocketAddress(ip, port), new InetSocketAddress(bindPort));
        }
        // Only failure is reported here, including a connect that exceeds connTimeout
        // milliseconds. Success is signalled from the pipeline's channelActive instead.
        connect.addListener(future -> {
            if (connectedListener != null && !future.isSuccess()) {
                connectedListener.onConnectFailed(ip, port);
            }
        });
        return trackAirGroup;
    }

    public static EventLoopGroup initUdpChannel(ChannelInitializer<Channel> channelChannelInitializer, Integer bindPort) {
        LoggerUtil.f("0701", TAG, "initUdpChannel: bind port=" + bindPort);
        EventLoopGroup trackAirGroup = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(trackAirGroup).channel(NioDatagramChannel.class)
                    .handler(channelChannelInitializer);
            // Port 0 asks the operating system for an ephemeral port.
            if (bindPort == null) {
                bindPort = 0;
            }
            b.option(ChannelOption.SO_REUSEADDR, true);
            // sync() rethrows a bind failure into the catch below. The returned channel is
            // discarded because the initializer's bind listener has already received it.
            b.bind(bindPort).sync().channel();
        } catch (Exception e) {
            LoggerUtil.e("0701", TAG, "initUdpChannel: " + LoggerUtil.getStackTraceString(e));
            trackAirGroup.shutdownGracefully();
            return null;
        }
        return trackAirGroup;
    }

    public interface SocketBindListener {
        void onBind(Channel channel);
    }

}
