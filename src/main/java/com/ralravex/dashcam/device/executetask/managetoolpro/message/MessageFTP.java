/*
 * Runs a config-file transfer as a sequence of AT commands, with the step chosen by the first
 * parameter. Step "0" or "00" opens the transfer; it accepts only file type "4" and puts the
 * device into file translation mode. Step "1" records the size. Step "2" attaches a raw
 * serial-data collector and starts a 5-second inactivity watchdog. Step "3" checks a CRC16 over
 * the collected text and then validates and applies it as configuration. Each reply is
 * "+ACK:<reason>$". A FAILED, SUCCESS or REJECT reply stops the watchdog, clears the per-transfer
 * fields and leaves translation mode. The static watchdog fields are shared with the collector,
 * which refreshes the data timestamp.
 */
package com.ralravex.dashcam.device.executetask.managetoolpro.message;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.serialport.SerialPortMessageService;
import com.ralravex.dashcam.device.crc16.CRC16Utils;
import com.ralravex.dashcam.device.executetask.managetool.message.BaseManageToolMessage;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageUPF;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.update.TrackAirProConfigParse;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateCfgManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 文件传输：配置文件。
 */
public class MessageFTP {

    public static class At extends BaseManageToolMessage {
        private static final String TAG = "FileTransfer";

        private static final String ACK_SUCCESS = "SUCCESS";
        private static final String ACK_BUSY = "BUSY";
        private static final String ACK_READY = "READY";
        private static final String ACK_REJECT = "REJECT";
        private static final String ACK_FAILED = "FAILED";
        /**
         * 建立连接
         */
        private static final String STATUS_START_UPGRADE_1 = "0";
        private static final String STATUS_START_UPGRADE_2 = "00";
        /**
         * 文件大小
         */
        private static final String STATUS_FILE_SIZE = "1";
        /**
         * 总包数
         */
        private static final String STATUS_TOTAL_PACKET = "2";
        /**
         * 校验传输
         */
        private static final String STATUS_FILE_CRC = "3";

        private static final String FILE_TYPE_CONFIG = "4";

        private volatile String lastStatus = null;
        private volatile long fileSize = 0;
        private volatile String fileName = null;
        private volatile OriginalDataListener originalDataListener;

        /**
         * Static, so a single watchdog exists for all At instances. disposeTimeout locks the At
         * class, while the code that starts the watchdog locks MessageFTP.class.
         */
        private static Disposable timeoutDisposable;
        /** 记录最新数据的时间，超时取消绑定和状态置空 */
        private static long timeoutSystemClock;

        private static synchronized void disposeTimeout() {
            if (timeoutDisposable != null) {
                timeoutDisposable.dispose();
                timeoutDisposable = null;
            }
        }

        public At() {
        }

        @Override
        public byte[] getResponse() {
            LoggerUtil.i("0F08",TAG, Arrays.toString(this.params));
            // A REJECT here also resets any transfer in progress, because getACK clears state for
            // REJECT.
            if(this.params == null || this.params.length < 2 || TextUtils.isEmpty(params[0])){
                return getACK(ACK_REJECT);
            }

            // Strips the "$" terminator from the last parameter; for example ["3","1A2B$"] becomes
            // ["3","1A2B"].
            params[params.length - 1] = params[params.length - 1].replace("$", "");

            int index = 0;
            String status = this.params[index];
            if(STATUS_START_UPGRADE_1.equals(status) || STATUS_START_UPGRADE_2.equals(status)){
                // lastStatus is non-null only from step "2" onward, so a second open request
                // during a transfer is answered BUSY.
                if(lastStatus != null){
                    // 正在传输中
                    return getACK(ACK_BUSY);
                }
                String fileType = params[++index];
                if(this.params.length >= 3){
                    fileName = params[++index];
                }
                // Both conditions must hold. Any other file type, or a failure to enter
                // translation mode, returns REJECT.
                if(FILE_TYPE_CONFIG.equals(fileType) && MessageUPF.enterFileTranslationMode()){
                    return getACK(ACK_READY);
                }
                return getACK(ACK_REJECT);
            }

            if(STATUS_FILE_SIZE.equals(status)){
                // 文件大小
                fileSize = NumberUtils.parseLong(params[++index]);
                // A size of 0 is rejected. Because getACK resets state on REJECT, the client must
                // start again from the open step.
                if(0 == fileSize){
                    return getACK(ACK_REJECT);
                }
                return getACK(ACK_READY);
            }else if(STATUS_TOTAL_PACKET.equals(status)){
                // 开始传输
                final int totalPackets = NumberUtils.parseInt(params[++index]);
                // This step needs a third parameter and a non-zero packet count. It also needs a
                // size from step "1", because fileSize is cleared on every terminal reply.
                if(params.length < 3 || totalPackets == 0 || fileSize == 0){
                    return getACK(ACK_REJECT);
                }
                SerialPortMessageService serialPortMessageService = CommunicationManager.getInstance(Utils.getApp()).getSerialPortMessageService();
                if(serialPortMessageService == null){
                    return getACK(ACK_REJECT);
                }
                releaseOriginalData();
                // BUSY from here on: the timeout, the CRC step or a REJECT clears it.
                lastStatus = status;
                originalDataListener = new OriginalDataListener(fileSize);
                serialPortMessageService.setOriginalDataListener(originalDataListener);
                synchronized (MessageFTP.class) {
                    disposeTimeout();
                    timeoutSystemClock = SystemClock.elapsedRealtime();
                    // The watchdog ticks every 5000 ms and fires when the last data is more than
                    // 5000 ms old. With the last data at t=0, the tick at 5000 sees exactly 5000
                    // and does not fire; the tick at 10000 does. A stalled transfer therefore ends
                    // between 5 and 10 seconds after its last data.
                    timeoutDisposable = RxUtil.interval(5000, TimeUnit.MILLISECONDS)
                            .subscribe(aLong -> {
                                if (SystemClock.elapsedRealtime() - timeoutSystemClock > 5000) {
                                    // 5秒未收到任何数据，认为本次文件传输失败
                                    LoggerUtil.i("0F08",TAG,"FTP timeout");
                                    disposeTimeout();
                                    // 超时强制关闭FTP环境：回复失败并发送换行，解除串口数据监听
                                    CommunicationManager.getInstance(Utils.getApp()).sendProtocol(getACK(ACK_FAILED));
                                    CommunicationManager.getInstance(Utils.getApp()).sendProtocol("\r\n".getBytes());
                                    serialPortMessageService.setOriginalDataListener(null);
                                    MessageUPF.exitFileTranslationMode();
                                }
                            });
                }
                return getACK(ACK_READY);
            }else if(STATUS_FILE_CRC.equals(status)){
                // The watchdog is stopped first so it cannot fire while the CRC and parse run. A
                // failure to leave translation mode is only logged.
                disposeTimeout();
                if(!MessageUPF.exitFileTranslationMode()){
                    LoggerUtil.i("0F08",TAG,"exit FTP mode fail");
                }
                // The CRC is read as hex, for example "1A2B" becomes 6699, and -1 is returned when
                // it cannot be read. originalDataListener is null when step "2" never ran or state
                // was reset.
                int crc = NumberUtils.parseInt(params[++index], 16, -1);
                if(crc == -1 || originalDataListener == null){
                    LoggerUtil.e("0F08",TAG,"crc check fail.");
                    return getACK(ACK_FAILED);
                }
                String content = originalDataListener.getContent();
                // The CRC is computed over the decoded text rather than the raw bytes, so the
                // sender's CRC has to match that form.
                if(crc != CRC16Utils.crc16(content)){
                    LoggerUtil.e("0F08",TAG,"crc check fail, content=" + content);
                    return getACK(ACK_FAILED);
                }
                TrackAirProConfigParse parse = new TrackAirProConfigParse(content);
                short failCode = parse.checkFileValid();
                if(failCode != 0){
                    LoggerUtil.e("0F08",TAG,"update failed, code=" + failCode);
                    return getACK(ACK_FAILED);
                }
                // The UPC instance is set in UpdateCfgManager before update receives the parsed
                // file.
                UpdateCfgManager.setUpc(ProtocolControl.get(IProtocolConfig.UPC.class).getInstance(false));
                UpdateCfgManager.update(parse);
                return getACK(ACK_SUCCESS);
            }

            lastStatus = status;
            // 其他情况不处理
            return getACK(ACK_REJECT);
        }

        /**
         * READY and BUSY leave state untouched so the transfer can continue. The other reasons end
         * it, and exitFileTranslationMode runs even when the transfer never entered translation
         * mode.
         */
        private byte[] getACK(String reason){
            if(reason.equals(ACK_FAILED) || reason.equals(ACK_SUCCESS) || reason.equals(ACK_REJECT)){
                disposeTimeout();
                lastStatus = null;
                fileSize = 0;
                fileName = null;
                releaseOriginalData();
                MessageUPF.exitFileTranslationMode();
            }

            return getACKResult(reason).getBytes();
        }

        private void releaseOriginalData(){
            originalDataListener = null;
        }

        /**
         * Collects raw serial data as text. The size check runs before appending, so the last
         * chunk can overshoot: with 900 of 1000 bytes received, a 200-byte chunk makes 1100.
         * Chunks after the limit get no reply; the timer runs on until the CRC step or the timeout
         * ends the transfer.
         */
        private static class OriginalDataListener implements SerialPortMessageService.OriginalDataListener{
            private final long fileSize;
            private long receivedSize = 0;
            private final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            public OriginalDataListener(long fileSize) {
                this.fileSize = fileSize;
            }

            @Override
            public byte[] onData(byte[] data, int off, int len) {
                // The timestamp is refreshed even for chunks past the limit, so extra data keeps
                // the watchdog from firing.
                timeoutSystemClock = SystemClock.elapsedRealtime();
                // fileSize is non-zero here because step "2" refuses a zero size. For example 500
                // of 1000 logs "50.00".
                LoggerUtil.i("0F08",TAG, "fileSize=" + fileSize + ", receive=" + receivedSize + ", percent=" + String.format(Locale.getDefault(), "%.2f", (1.0 * receivedSize/fileSize) * 100));
                if(receivedSize >= fileSize){
                    return null;
                }
                // Raw bytes are kept and decoded once with the default charset.
                byteStream.write(data, off, len);
                receivedSize += len;

                // Each accepted chunk is answered with "+ACK:READY$" in UTF-8.
                return getACKResult(ACK_READY).getBytes(StandardCharsets.UTF_8);
            }

            public String getContent(){
                return new String(byteStream.toByteArray());
            }
        }

        /**
         * For example "READY" becomes "+ACK:READY$".
         */
        private static String getACKResult(String reason){
            return "+ACK:" + reason + "$";
        }
    }

}
