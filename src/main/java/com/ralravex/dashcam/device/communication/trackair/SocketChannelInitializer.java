/*
 * Builds the Netty pipeline for each new channel. initChannel reads the processor's role and
 * installs the matching codec: the UDP codec, pointed at the processor's ip and port, or the TCP
 * codec. It then hands the channel to the bind listener so the owner can keep a reference to it.
 * The other overrides call the superclass and log the event.
 */
package com.ralravex.dashcam.device.communication.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

public class SocketChannelInitializer extends ChannelInitializer<Channel> {

    private static final String TAG = "SocketChannelInitializer";

    private final SocketProtocolProcessor mProcessor;
    private final SocketUtil.SocketBindListener mListener;

    public SocketChannelInitializer(SocketProtocolProcessor processor, SocketUtil.SocketBindListener listener) {
        mProcessor = processor;
        mListener = listener;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        LoggerUtil.e("0702", TAG, "exception " + LoggerUtil.getStackTraceString(cause));
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        LoggerUtil.i("0702", TAG, "handlerAdded");
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
        LoggerUtil.i("0702", TAG, "handlerRemoved");
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
        LoggerUtil.i("0702", TAG, "channelUnregistered");
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        LoggerUtil.i("0702", TAG, "channelActive");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        LoggerUtil.i("0702", TAG, "channelInactive");
    }

    @Override
    protected void initChannel(Channel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        // Any role other than ROLE_OF_UDP_CLIENT, including ROLE_OF_TCP_CLIENT, gets the TCP
        // codec.
        if (mProcessor.mTcpUdpRole == SocketProtocolProcessor.ROLE_OF_UDP_CLIENT) {
            pipeline.addLast(new UdpByteToStringCodec(mProcessor, mProcessor.mIp, mProcessor.mPort));
        } else {
            pipeline.addLast(new TcpByteToStringCodec(mProcessor));
        }
        // The listener is called after the codec is in place, while the channel is being
        // initialised and before any TCP connect result. SocketManager stores the channel here,
        // and that stored reference is what isTcpConnected and isUdpConnected check.
        if (mListener != null) {
            mListener.onBind(ch);
        }
    }

}
