/*
 * Hands items to a consumer on its own background thread: the constructor starts a HandlerThread
 * and binds a handler to its looper, produce queues each item as a message, and the consumer
 * receives them one at a time in queued order. close quits that looper, which discards any items
 * not yet consumed.
 */
package com.ralravex.dashcam.common.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.core.util.Consumer;

public class ProducerConsumerModel<T> {

    private final Handler mHandler;

    public ProducerConsumerModel(String threadName, Consumer<T> consumer){
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        mHandler = new MyHandler<T>(handlerThread.getLooper(), consumer);
    }

    public void produce(T dataModel){
        Message message = Message.obtain(mHandler);
        message.obj = dataModel;
        mHandler.sendMessage(message);
    }

    public void close(){
        mHandler.getLooper().quit();
    }

    private static class MyHandler<T> extends Handler {
        private final Consumer<T> consumer;
        public MyHandler(Looper looper, Consumer<T> consumer) {
            super(looper);
            this.consumer = consumer;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Only produce posts to this handler, so obj always holds a T.
            consumer.accept((T) msg.obj);
        }
    }

}
