/*
 * Handles control 1 of command 9003, the storage check. deal() schedules busTest() on an IO task
 * and returns at once. busTest() writes a fixed string to a file under the SD card path, reads it
 * back, and compares the two. The IO task then replies dqa_flash_ok on a match or sends an error
 * otherwise.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import android.util.Log;

import com.ralravex.dashcam.common.utils.SDCardUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <pre>
 *      desc   : 内存卡检测 -- 9003
 * </pre>
 */
@Handler(control = "1", value = "9003")
public class FlashVerificationHandler extends DQAHandler {
    /**
     * MCU：Busy
     * Task: 将该工作放异步执行
     */
    @Override
    public boolean deal() {
        // The reply comes from the IO task, so deal() returns true before the test result is
        // known.
        RxUtil.runOnIo(c -> {
            if (busTest()) {
                send(bytes("dqa_flash_ok"), true);
            } else {
                sendError();
            }
        });
        return true;
    }

    public synchronized boolean busTest() {
        // The file is created, and made readable and writable, only when it does not already
        // exist. A failed creation is only printed; the open below then reports any real failure.
        File file = new File(SDCardUtils.getSDCardPathByEnvironment() + "/1.txt");
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    logger.Log_e("create file success");
                }
                if (file.setWritable(true)) {
                    logger.Log_e(" file setWritable success");
                }
                if (file.setReadable(true)) {
                    logger.Log_e(" file setReadable success");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Starts as false so that any IOException, including a failed open, reports a failed
        // check.
        boolean result = false;
        // Opening the output stream truncates the file, so the input stream only sees bytes
        // written in this call. Try-with-resources closes both streams before finally deletes the
        // file.
        try (FileOutputStream fos = new FileOutputStream(file); FileInputStream fis = new FileInputStream(file)) {
            String content = "hello world!";
            fos.write(content.getBytes());
            // The buffer is sized to the content: 12 bytes for "hello world!". The check passes
            // only if those same 12 characters are read back.
            byte[] buffer = new byte[content.length()];
            fis.read(buffer);
            String str = new String(buffer);
            logger.Log_e("result -- > " + str);
            result = content.equals(str);
        } catch (IOException e) {
            logger.Log_e(Log.getStackTraceString(e));
        } finally {
            // The file is deleted whatever the outcome, so each run starts by creating it again.
            if (file.exists()) {
                file.delete();
            }
        }

        return result;
    }
}
