/*
 * Sits in the TCP pipeline, converting between the byte arrays written by SocketManager.send and
 * Netty buffers. Encoding copies each array into an allocated buffer and logs it, as hex when
 * isBinMsg classifies it as binary. Decoding logs the received bytes and hands the buffer to the
 * SocketManager for the same type. channelActive and channelInactive notify the processor, which
 * produces the connected and disconnected events.
 */
package com.ralravex.dashcam.device.communication.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.ByteUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

public class TcpByteToStringCodec extends MessageToMessageCodec<ByteBuf, byte[]> {

    private String TAG = "TcpSender";

    private final SocketProtocolProcessor mProcessor;

    public TcpByteToStringCodec(SocketProtocolProcessor processor) {
        mProcessor = processor;
        TAG = TAG + "-" + mProcessor.mType;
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
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
        LoggerUtil.i("0702", TAG, "channelRegistered");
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
        // This is how onConnected reaches SocketManager for TCP. The initializer's channelActive
        // only logs.
        mProcessor.activate(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        LoggerUtil.i("0702", TAG, "channelInactive");
        mProcessor.deactivate(ctx);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, byte[] msg, List<Object> out) {
        ByteBuf buf = ctx.alloc().buffer();
        buf.writeBytes(msg);
        out.add(buf);
        // Logging happens after the buffer is queued; the classification only changes the log
        // format, not what is sent.
        if (isBinMsg(mProcessor.mType, msg)) {
            LoggerUtil.f("0702", TAG, "send:" + ByteUtils.byteToHexString(msg, msg.length, true));
        } else {
            LoggerUtil.f("0702", TAG, "send:", msg);
        }
    }

    /**
     * Only type 4 can be binary. Example: bytes {'+', 0x10, 0x05} are binary, while "+OK" is not
     * because 'O' is neither 0x00 nor 0x10. Arrays of length 2 or less are never binary.
     */
    public static boolean isBinMsg(int gid, byte[] bytes) {
        /*
          判断这个类型的msg是不是二进制：部分发到trackair的消息
         */
        return bytes.length > 2 && gid == 4 && (bytes[0] == '+' || bytes[0] == '-') && (bytes[1] == 0x00 || bytes[1] == 0x10);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        byte[] bytes = new byte[buf.readableBytes()];
        // Copies a readable-length slice starting at absolute index 0 for the log, without moving
        // the reader index.
        buf.getBytes(0, bytes);
        LoggerUtil.f("0702", TAG, "receive:", bytes);
        // Nothing is added to out, so no decoded message travels further down the pipeline. The
        // data leaves only through writeToBuf, which must finish with the buffer before decode
        // returns, since the codec releases it afterwards.
        SocketManager.getInstance(mProcessor.mType).writeToBuf(buf);
    }

}
