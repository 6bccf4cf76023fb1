/*
 * Handles command 0804. It clears the TrackAir and QMS buffer managers on an IO thread, then
 * switches to the main thread to reply and power the device down. The reply is sent before
 * RebootManager.shutdown() so the requester receives it before the device goes down.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.ralravex.dashcam.device.executetask.qms.QmsBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * <pre>
 *      desc   : 清缓存并关机 -- 0804
 * </pre>
 */
@Handler(value = "0804")
public class ClearAndShutdownHandler extends DQAHandler {
    @Override
    public boolean deal() {
        clearAndShutdown();
        return true;
    }

    private void clearAndShutdown() {
        // Buffer clearing runs on Schedulers.io() so the caller's thread is not blocked. The
        // subscriber runs only after both clears complete and onNext(true) is emitted.
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {

            // 清除所有缓存
            TrackAirBufferManager.getInstance().clearAllBuf();
            QmsBufferManager.getInstance().clearAllBuf();

            logger.Log_f("clear mmkv completely!!! shutdown now");

            // The emitted value is ignored downstream; it only signals that clearing finished. If
            // a clear throws, onNext is never reached, so no reply or shutdown follows.
            emitter.onNext(true);
            emitter.onComplete();

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {

                    // 赶紧回复
                    send("+MCU:4,Power Down ...", true);
                    // 执行关机
                    RebootManager.shutdown();

                });
    }
}
