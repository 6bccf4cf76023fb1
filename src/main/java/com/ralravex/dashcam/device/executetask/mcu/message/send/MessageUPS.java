/*
 * Handles the MCU's "UPS" acknowledgement that gates an upgrade, and sends the UPS command itself
 * after a heartbeat. deal() accepts an ack only when its first parameter is "OK". Any other ack
 * reports failure to the Android system upgrade if that upgrade is waiting for this ack, and to
 * the APK upgrade otherwise. On success, internalDeal either starts the Android upgrade or, 100 ms
 * later on the shared work executor, runs the APK upgrade if its file exists. The command type
 * sent last is held in mUPSCmdType and changes only after a send whose sole argument is an
 * Integer.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.mcu.task.HBDTask;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeApk;
import com.ralravex.dashcam.device.executetask.task.UpgradeAndroid;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MessageUPS {

    @Command("UPS")
    public static class Ack extends BaseMcuAckMessage {

        /**
         * Written on the RxJava io thread once a send completes and read by deal() on whatever
         * thread delivers the ack, hence volatile. As an int it starts at 0, which equals
         * EXIT_CMD, so deal() returns true at once until a send(1) has gone out.
         */
        private volatile int mUPSCmdType;
        protected Logger logger = LoggerFactory.getLogger("05", "MessageUPS");
        /**
         * Kept so that a repeated ack cancels the earlier pending APK check instead of running
         * two.
         */
        private ScheduledFuture<?> scheduler;

        /**
         * Subscription of the heartbeat-then-UPS chain still in flight, if any.
         */
        private Disposable mDisposable;

        @Override
        public boolean deal() {
            logger.Log_f("params:" + Arrays.toString(params) + ",CmdType = " + mUPSCmdType);
            // Once an exit command has been sent, acks are taken as handled without checking them
            // or touching either upgrade.
            if (mUPSCmdType == UPSCmdType.EXIT_CMD) return true;
            if (checkParams()) {
                return super.deal();
            } else {
                if (UpgradeAndroid.getInstance(getContext()).isWaitingACK()) {
                    UpgradeAndroid.getInstance(getContext()).notifyUpgradeFailed();
                } else {
                    UpgradeApk.getInstance().notifyUpdateFail();
                }
                return false;
            }
        }

        @Override
        protected void internalDeal() {
            if (UpgradeAndroid.getInstance(getContext()).isWaitingACK()) {
                UpgradeAndroid.getInstance(getContext()).startUpgradeAndroid();
            } else {
                if (scheduler != null) {
                    scheduler.cancel(true);
                }
                // Runs on the work executor after 100 ms, so deal() returns without waiting for
                // the file check or the upgrade.
                scheduler = DispatchExecutor.getWORK().schedule(() -> {
                    String filePath = UpgradeApk.getInstance().getFilePath();
                    logger.Log_f("search upgrade apk file:" + filePath);
                    if (FileUtils.isFileExists(filePath)) {
                        UpgradeApk.getInstance().performUpgrade();
                    } else {
                        logger.Log_f("not found the apk file:" + filePath);
                        // Sends UPS with 0 (EXIT_CMD); once that send completes, later UPS acks
                        // are ignored by deal().
                        send(0);
                        UpgradeApk.getInstance().notifyUpdateFail();
                    }
                }, 100, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void send(Object... params) {
            // Only the latest call goes out: send(1) followed by send(0) within the 500 ms wait
            // transmits only 0.
            if (this.mDisposable != null && !this.mDisposable.isDisposed()) {
                this.mDisposable.dispose();
                this.mDisposable = null;
            }

            // 先发送一次HBD，等待500ms后再发送UPS
            Observable<Boolean> observable = io.reactivex.rxjava3.core.Observable.create(emitter -> {
                // Failures of the heartbeat or of the sleep are printed and swallowed, so the UPS
                // send below still happens.
                try {
                    logger.Log_f("sendHBD");
                    HBDTask.getInstance().sendHBD();
                    TimeUnit.MILLISECONDS.sleep(500);
                    logger.Log_f("sendHBD end");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                emitter.onNext(true);
                emitter.onComplete();
            });

            this.mDisposable = observable.subscribeOn(Schedulers.io()).subscribe(i -> {

                logger.Log_f("send data=" + Arrays.toString(params));
                super.send(params);

                // Only a single Integer argument records the type: send(1) stores ENTER_CMD, while
                // send("x") or send(1, 2) leaves it unchanged.
                if (params.length == 1 && params[0] != null && params[0] instanceof Integer) {
                    mUPSCmdType = (int) params[0];
                }

            });

        }

        @Override
        public boolean checkParams() {
            // Null or empty params fail, and so does any first value other than the exact string
            // "OK".
            if (params != null && params.length >= 1) {
                Object info = params[0];
                return "OK".equals(info);
            }
            return false;
        }

        @Override
        protected boolean checkReSend() {
            return false;
        }

    }

    /**
     * Source-only values for mUPSCmdType, passed as the single send argument.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UPSCmdType{
        int EXIT_CMD = 0;
        int ENTER_CMD = 1;
    }

}
