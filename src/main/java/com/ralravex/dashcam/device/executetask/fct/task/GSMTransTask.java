/*
 * Streams the device's logcat output through a shell pipeline filtered to lines containing "E" and
 * forwards matching chunks over the communication channel, each followed by CRLF. execute starts
 * one background thread that reads the process output and hands chunks to triggerResp. stop
 * interrupts that thread, and the thread destroys the process when its loop ends. The task is a
 * lazily created singleton.
 */
package com.ralravex.dashcam.device.executetask.fct.task;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class GSMTransTask extends BaseTask {
    /**
     * Non-null from the time execute starts a thread until stop or an IOException clears it;
     * execute starts a thread only while this is null, so repeated calls do not start more.
     */
    private GSMTransThread mGSMTransThread;

    @Override
    protected void refreshParameter() {
    }

    @Override
    protected void execute() {
        if (mGSMTransThread == null) {
            mGSMTransThread = new GSMTransThread();
            mGSMTransThread.start();
        }
    }

    @Override
    public void stop() {
        if (mGSMTransThread != null) {
            // The thread notices the interrupt at its next interrupted() check, then its finally
            // block destroys the shell process; clearing the field lets a later execute start a
            // new thread.
            mGSMTransThread.interrupt();
            mGSMTransThread = null;
        }
    }

    @Override
    protected void triggerResp(Object... resp) {
        IProtocolSender protocolSender = CommunicationManager.getInstance(Utils.getApp());
        // resp[0] must be a String; each chunk is written as its bytes followed by a separate CRLF
        // write.
        protocolSender.sendProtocol(((String) resp[0]).getBytes());
        protocolSender.sendProtocol("\r\n".getBytes());
    }

    class GSMTransThread extends Thread {
        @Override
        public void run() {
            // Forward logcat error output that doesn't come from this app
            String[] cmds = new String[]{"sh", "-c", "logcat | grep E"};
            // Declared outside the try so the finally block can destroy the process however the
            // loop ends.
            Process exec = null;
            try {
                exec = Runtime.getRuntime().exec(cmds);
                InputStream inputStream = exec.getInputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    // Polling available() keeps read from blocking, so the interrupt check below
                    // still runs; when data is waiting, read returns at least one byte, so len is
                    // positive.
                    if (inputStream.available() > 0) {
                        int len = inputStream.read(buffer);
                        String msg = new String(buffer, 0, len, StandardCharsets.US_ASCII);
                        // Chunks are up to 1024 bytes and may hold several lines or part of one; a
                        // chunk is dropped whole if any part contains the filter token.
                        if (msg.contains("E") && !msg.contains("ralravex")) {
                            triggerResp(msg);
                        }
                    }
                    if (interrupted()) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The field is cleared only if it still points at this thread, so a newer thread
                // started after stop is not lost.
                if (mGSMTransThread == GSMTransThread.this) {
                    mGSMTransThread = null;
                }
            } finally {
                if (exec != null) {
                    exec.destroy();
                }
            }
    }
}
    public static GSMTransTask getInstance() {
        return SingleInstanceHolder.instance;
    }

    private static class SingleInstanceHolder {
        private static final GSMTransTask instance = new GSMTransTask();
    }

    private GSMTransTask() {
    }
}
