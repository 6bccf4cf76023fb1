/*
 * UDP counterpart of the TCP codec. encode wraps each outgoing byte array in a datagram addressed
 * to the ip and port fixed at construction. decode passes each received datagram's content to the
 * SocketManager for the processor's type. channelActive and channelInactive report to the
 * processor, as in the TCP codec.
 */
package com.ralravex.dashcam.device.communication.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.ByteUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageCodec;

import java.net.InetSocketAddress;
import java.util.List;

public class UdpByteToStringCodec extends MessageToMessageCodec<DatagramPacket, byte[]> {

    private String TAG = "UdpSender";

    private final SocketProtocolProcessor mProcessor;
    private final String mIp;
    private final int mPort;

    public UdpByteToStringCodec(SocketProtocolProcessor processor, String ip, int port) {
        mProcessor = processor;
        mIp = ip;
        mPort = port;
        TAG = TAG + "-" + mProcessor.mType;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // A Netty datagram channel counts as active once it is bound, so onConnected fires after
        // the local bind in initUdpChannel, not after any contact with the peer.
        mProcessor.activate(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        mProcessor.deactivate(ctx);
    }


    @Override
    protected void encode(ChannelHandlerContext ctx, byte[] msg, List<Object> out) {
        if (TcpByteToStringCodec.isBinMsg(mProcessor.mType, msg)) {
            LoggerUtil.f("0702", TAG, "send:" + ByteUtils.byteToHexString(msg, msg.length, true));
        } else {
            LoggerUtil.f("0701", TAG, "send:", msg);
        }
        ByteBuf buf = ctx.alloc().buffer();
        buf.writeBytes(msg);
        // Each call becomes one datagram to the fixed destination.
        out.add(new DatagramPacket(buf, new InetSocketAddress(mIp, mPort)));
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, DatagramPacket packet, List<Object> out) {
        // The sender address of the packet is not checked; every received datagram is handled the
        // same way.
        ByteBuf buf = packet.content();
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(0, bytes);
        LoggerUtil.f("0701", TAG, "receive:", bytes);
        // As in the TCP codec, nothing is added to out. writeToBuf must finish with the content
        // before decode returns, since the codec releases the packet afterwards.
        SocketManager.getInstance(mProcessor.mType).writeToBuf(buf);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
    }
}
