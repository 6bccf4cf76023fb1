/*
 * Lazily created singleton that sends a resource-close request to every registered ICloseListener,
 * handing each the same CountDownLatch. Registering and iterating listeners come from
 * BaseStateManager, and adding a listener triggers nothing extra here.
 */
package com.ralravex.dashcam.device.common.data;

import com.ralravex.dashcam.common.data.BaseStateManager;

import java.util.concurrent.CountDownLatch;

public class CloseResManager extends BaseStateManager<CloseResManager.ICloseListener> {
    private CloseResManager() {
        super();
    }

    public static CloseResManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * The holder class delays construction until getInstance first runs, and JVM class
     * initialization creates the instance once.
     */
    private static class SingleHolder {
        private static final CloseResManager INSTANCE = new CloseResManager();
    }

    @Override
    protected void onAddListener(ICloseListener listener) {

    }

    /**
     * This method never awaits the latch; counting it down and waiting on it is left to the
     * listeners and the caller.
     */
    public void close(CountDownLatch countDownLatch) {
        forEach(iCloseListener -> {
            iCloseListener.closeRes(countDownLatch);
        });
    }

    public interface ICloseListener {
        /**
         * Close resource
         *
         * @param countDownLatch sign
         */
        void closeRes(CountDownLatch countDownLatch);
    }

}
