/*
 * Drives the UPR exchange that puts the board into upgrade mode or takes it out. send first
 * cancels any earlier send that is still pending. On an io-thread task it sends an HBD heartbeat,
 * waits 500 ms, then makes the base send and records a lone Integer argument as the command type.
 * When a reply arrives, deal accepts it outright after an EXIT command. After any other command,
 * an OK reply goes on to the base deal, and anything else reports an upgrade failure. internalDeal
 * starts UpgradeMCU.performUpgrade.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.mcu.task.HBDTask;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeMCU;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class MessageUPR {

    @Command("UPR")
    public static class Ack extends BaseMcuAckMessage {
        private static final String TAG = "MessageUPR.Ack";
        /**
         * Written in the send subscriber on an io thread and read in deal, which is why it is
         * volatile.
         */
        private volatile int mUPRCmdType;
        /**
         * Keeps the pending heartbeat-then-send chain, so a newer send can cancel one whose 500 ms
         * wait has not finished.
         */
        private Disposable mDisposable;

        @Override
        public boolean deal() {
            LoggerUtil.f("05", TAG,"params:"+Arrays.toString(params)+",CmdType = "+mUPRCmdType);
            // Replies to an exit command are accepted without checking their parameters.
            if (mUPRCmdType == UPRCmdType.EXIT_CMD) {
                return true;
            }

            if (checkParams()) {
                return super.deal();
            } else {
                // After an enter command, a missing or non-OK reply is reported as an upgrade
                // failure and deal returns false.
                UpgradeMCU.getInstance().notifyUpdateFail();
            }
            return false;
        }

        /**
         * Answers false to the base resend check for UPR.
         */
        @Override
        protected boolean checkReSend() {

            return false;
        }

        @Override
        protected void internalDeal() {
            UpgradeMCU.getInstance().performUpgrade();
        }

        @Override
        public void send(Object... params) {
            // Disposing cancels an earlier send whose heartbeat delay has not ended, so only the
            // latest send goes out.
            if (mDisposable != null && !mDisposable.isDisposed()) {
                mDisposable.dispose();
                mDisposable = null;
            }
            mDisposable = Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
                // A failure in sendHBD or in the sleep is caught and logged, so the item is still
                // emitted and the UPR line is still sent.
                try {
                    //唤醒MCU 发送HBD心跳
                    LoggerUtil.f("05", TAG,"sendHBD");
                    HBDTask.getInstance().sendHBD();
                    TimeUnit.MILLISECONDS.sleep(500);
                    LoggerUtil.f("05", TAG,"sendHBD end");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                emitter.onNext(true);
                emitter.onComplete();
            }).subscribeOn(Schedulers.io())
                    .subscribe(aBoolean -> {
                        LoggerUtil.f("05", TAG,"send upr,params="+params);
                        // The lambda's super refers to BaseMcuAckMessage.send, so this is the real
                        // transmission, made on the io thread.
                        super.send(params);
                        LoggerUtil.f("05", TAG,"send data:"+Arrays.toString(params));

                        // Only a single Integer argument updates the type. For example,
                        // send(UPRCmdType.ENTER_CMD) sets it to 1, while a call with two arguments
                        // leaves the previous type in place. The type is set after the base send
                        // returns.
                        if(params.length == 1){
                            Object obj = params[0];
                            if (obj != null && obj instanceof Integer) {
                                mUPRCmdType = (int)obj;
                            }
                        }

                    });
        }

        /**
         * Accepts a reply only when its first field is exactly "OK". A null or empty params array
         * fails.
         */
        @Override
        public boolean checkParams() {
            //查看其中一个字段是否相等
            return params != null && params.length >= 1 && "OK".equals(params[0]);
        }


    }

    /**
     * Command values sent as UPR's single argument and remembered in mUPRCmdType: 0 exits and 1
     * enters.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UPRCmdType{
        int EXIT_CMD = 0;
        int ENTER_CMD = 1;
    }

}
