package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 暂停数据流传输，进入到FTP模式
 */
public class MessageUPF {

    private static final String TAG = "MessageUPF";
    private static CountDownLatch countDownLatch;
    private static volatile boolean isInFTPMode;

    @Command("UPF")
    public static class Ack extends BaseMcuAckMessage {
        //0 退出命令 1 进入升级模式
        @Override
        public boolean deal() {
            LoggerUtil.i("0F08", TAG,"deal "+ Arrays.toString(params));
            //查看其中一个字段是否相等
            if (params != null && params.length >= 1 && "OK".equals(params[0])) {
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
                return true;
            }
            return false;
        }

        @Override
        public void send(Object... params) {
            super.send(params);
            LoggerUtil.i("0F08", TAG,"send "+Arrays.toString(params));
        }

        /**
         * Never resent. A missing reply is handled by the 5-second wait instead.
         */
        @Override
        protected boolean checkReSend() {
            return false;
        }

    }

    /**
     * Sends the UPF command for the requested mode once the latch is ready, then
     * blocks the caller for up to 5 seconds waiting for the UPF OK. On timeout the FTP flag is set
     * false and the method returns false. On success the flag takes the requested mode. On
     * interrupt it returns false and leaves the flag unchanged.
     */
    private static boolean startCountDownLatch(boolean isFTPMode) {

        if(countDownLatch != null && countDownLatch.getCount() > 0){
            countDownLatch.countDown();
        }
        // The local copy keeps this wait on its own latch even if a later call replaces the field.
        CountDownLatch latch = countDownLatch = new CountDownLatch(1);
        McuMessageFactory.getUPFMessage().send(isFTPMode ? CmdType.ENTER_CMD : CmdType.EXIT_CMD);
        try {
            boolean awaitResult = latch.await(5, TimeUnit.SECONDS);
            if (!awaitResult) {
                LoggerUtil.i("0F08", TAG, "await timeout");
                isInFTPMode = false;
            } else {
                isInFTPMode = isFTPMode;
            }
            LoggerUtil.i("0F08", TAG, "is in ftp mode=" + isInFTPMode);
            return awaitResult;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isInFTPMode() {
        return isInFTPMode;
    }

    /**
     * Sends ENTER once the reply latch is ready, then waits for the reply.
     */
    public static boolean enterFileTranslationMode(){
        LoggerUtil.i("0F08", TAG,"enterFileTranslationMode");
        return startCountDownLatch(true);
    }

    public static boolean exitFileTranslationMode(){
        LoggerUtil.i("0F08", TAG,"exitFileTranslationMode");
        return startCountDownLatch(false);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CmdType {
        int EXIT_CMD = 0;
        int ENTER_CMD = 1;
    }

}
