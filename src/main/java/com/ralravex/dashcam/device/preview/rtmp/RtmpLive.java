/*
 * Streams queued RTMP packets to a server through native connect, send and disconnect calls on a
 * dedicated worker thread. Producers fill a blocking queue through setSps and addPackage. run
 * connects to the url and reports the outcome to the OnConnectListener. It then takes and sends
 * packages until isLiving turns false, and finally clears the queue and disconnects. isLiving is
 * shared between caller threads and the worker, and setLiving(false) must also wake a worker
 * blocked in take.
 */
package com.ralravex.dashcam.device.preview.rtmp;

import android.util.Log;

import com.ralravex.dashcam.device.preview.utils.BytesUtils;

import java.util.concurrent.LinkedBlockingQueue;

public class RtmpLive implements Runnable {

    private static final String TAG = "rtmpLive";
    private String url;
    private long startTime;
    private Thread thread;
    private OnConnectListener onConnectListener;
    public int cameraId;
    /**
     * Written by setLiving on caller threads and by run on the worker. It is volatile so the loop
     * in run sees a change made elsewhere.
     */
    private volatile boolean isLiving = false;
    private boolean needUpdateUrl = false;
    private boolean sendResult = false;

    private RTMPPackage sps;

    private LinkedBlockingQueue<RTMPPackage> queue = new LinkedBlockingQueue<>();

    /**
     * Packages offered while not live are dropped, so nothing piles up before streaming starts or
     * after it stops.
     */
    public void addPackage(RTMPPackage rtmpPackage) {
        if (!isLiving) return;
        queue.add(rtmpPackage);
    }

    /**
     * Queues the header package only when its bytes differ from the stored one, so repeated
     * identical headers are sent once. Unlike addPackage, this queues even while not live, and the
     * argument must be non-null because its buffer is read.
     */
    public void setSps(RTMPPackage sps) {
        if (this.sps == null || (this.sps != null && !BytesUtils.isEqual(this.sps.getBuffer(), sps.getBuffer()))) {
            this.sps = sps;
            queue.add(sps);
        }
    }

    public RTMPPackage getSps() {
        return sps;
    }

    public boolean isLiving() {
        return isLiving;
    }

    /**
     * Stopping needs the worker to leave queue.take. If a header package exists, it is queued
     * again as a wake-up item, which run skips because isLiving is now false. Otherwise the thread
     * is interrupted, take throws, and the loop re-checks the flag.
     */
    public void setLiving(boolean living) {
        isLiving = living;
        if (!isLiving && thread != null) {
            if (sps != null) {
                queue.add(sps);
            } else {
                thread.interrupt();
            }
            thread = null;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Does not set isLiving. Because run only loops while it is true, setLiving(true) is expected
     * first; otherwise the thread connects and then disconnects straight away.
     */
    public void startLive(String url) {
        this.url = url;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * If streaming has not started, returns the clock time of the first call. run replaces it with
     * the time of a successful connect.
     */
    public long getStartTime() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        return startTime;
    }

    @Override
    public void run() {
        boolean result = connect(url);
        if (!result) {
            Log.i(TAG, "run: ----------->连接直播间失败");
            isLiving = false;
            needUpdateUrl = true;
            if (onConnectListener != null)
                onConnectListener.onConnectFailure(url);
            return;
        } else {
            if (onConnectListener != null)
                onConnectListener.onConnectSuccess(url);
        }
        startTime = System.currentTimeMillis();
        while (isLiving) {
            RTMPPackage rtmpPackage = null;
            try {
                rtmpPackage = queue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (rtmpPackage != null){
                if (rtmpPackage.getBuffer() != null && rtmpPackage.getBuffer().length != 0 && isLiving) {
                    sendResult = sendData(rtmpPackage.getBuffer(), rtmpPackage.getBuffer().length, rtmpPackage.getTms(), rtmpPackage.getType());
                    // A failed send ends streaming only when the native side also reports it
                    // cannot write. Otherwise that package is lost and the loop goes on.
                    if (!sendResult && !isEnableWrite()){
                        Log.i(TAG, "sendData result = " + sendResult);
                        isLiving = false;
                        if (onConnectListener != null) {
                            onConnectListener.onSendDataFailure();
                        }
                    }
                }
            }
        }
        // Leftover packages are dropped so the queue, which outlives this thread, starts empty for
        // the next startLive.
        queue.clear();
        disConnect();
        Log.i(TAG, "Live disconnect");
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    private native boolean connect(String url);

    private native boolean disConnect();

    private native boolean sendData(byte[] data, int len, long tms, int type);

    private native boolean isEnableWrite();

    static {
        // Runs when the class is initialised, before any of the native methods above can be
        // called.
        System.loadLibrary("native-lib");
    }

    public interface OnConnectListener {
        void onConnectSuccess(String rtmpUrl);

        void onConnectFailure(String rtmpUrl);

        void onSendDataFailure();
    }
}
