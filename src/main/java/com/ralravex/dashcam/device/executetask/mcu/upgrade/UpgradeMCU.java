/*
 * Transfers an encrypted MCU firmware file to the microcontroller in 1024-byte packets and reports
 * how the upgrade ends. A caller finds a candidate file with checkUpdate, asks the MCU to prepare
 * with checkAndNotifyMCU, then calls performUpgrade, which schedules an UpgradeTask on a worker
 * executor and stores a status marker and the file path in DefMMKV. The task sends one framed
 * packet, then waits on LOCK until sendNext or stopInternal wakes it, so packet pacing is driven
 * from outside the task. notifyUpdateSuccessfully and notifyUpdateFail clear the marker, drop the
 * upgrading flag and tell UpdateManager and its listeners.
 */
package com.ralravex.dashcam.device.executetask.mcu.upgrade;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.mcu.McuUtil;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessageABT;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPD;
import com.ralravex.dashcam.device.executetask.trackair.UPDCode;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpgradeUtils;
import com.ralravex.qlpwd.QLPWD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class UpgradeMCU extends AbsUpgrade {

    private static final String TAG = "UpgradeMCU";

    public static final String KEY_MCU_UPGRADE_STATUS = "KEY_MCU_UPGRADE_STATUS";
    public static final String KEY_MCU_UPGRADE_SUCCESSFUL_FILE_PATH = "KEY_MCU_UPGRADE_SUCCESSFUL_FILE_PATH";
    private static final String MCU_UPGRADING = "MCU_UPGRADING";

    /**
     * Monitor shared by the transfer loop and by sendNext and stopInternal; the loop waits on it
     * after each packet and either of those calls wakes it with notify.
     */
    public static final Object LOCK = new Object();
    /**
     * Payload bytes per packet; the last packet carries the remainder.
     */
    public static final int PAC_SIZE = 1024;
    /**
     * Read under LOCK at the top of each loop pass: true reads the next chunk, false leaves
     * readBuf and the counters unchanged.
     */
    private volatile boolean next = true;
    /**
     * Future of the last scheduled UpgradeTask, cancelled without interrupting in stopInternal.
     */
    private ScheduledFuture<?> schedule;
    /**
     * True only while UpgradeTask is transmitting; it is set inside the task, so it is still false
     * right after performUpgrade schedules it.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set when checkAndNotifyMCU sends the UPR request and cleared on success, failure or stop, so
     * it covers the gap before the task starts.
     */
    private final AtomicBoolean isUpgrading = new AtomicBoolean(false);
    private static final int DEFAULT_ABT = -1;
    /**
     * Reset to DEFAULT_ABT before each attempt and read by notifyUpdateFail to pick the sub code.
     */
    private int ABTStatus = DEFAULT_ABT;


    public int getABTStatus() {
        return ABTStatus;
    }

    public void setABTStatus(int ABTStatus) {
        this.ABTStatus = ABTStatus;
    }

    private UpgradeMCU() {
    }

    private static class SingleInstanceHolder {
        private static final UpgradeMCU instance = new UpgradeMCU();
    }

    public static UpgradeMCU getInstance() {
        return SingleInstanceHolder.instance;
    }

    @Override
    public String getTag() {
        return TAG;
    }


    @Override
    public void notifyUpdateSuccessfully() {
        logger.Log_f("notifyUpdateSuccess");

        clearStatusCache();


        // With an update in progress the base class reports success; otherwise success goes out
        // through MessageABT and an UPD success code with update type 1, the same type value used
        // throughout this class.
        if (UpdateManager.isUpdating()) {
            super.notifyUpdateSuccessfully();
        } else {
            MessageABT.At.updateSuccess();

            UpdateManager.setUpdateType((byte) 1);
            UpdateManager.send(UPDCode.updateSuccessfully((byte) 1));
        }

        isUpgrading.set(false);
        UpdateManager.notifyUpdateSuccess(KEY_MCU_UPGRADE_SUCCESSFUL_FILE_PATH, 1);
    }

    @Override
    public void notifyUpdateFail() {
        logger.Log_f("notifyUpdateFail");

        clearStatusCache();

        // With an update in progress, TrackAir Pro devices first turn the ABT status into the
        // QmsUPD sub code before the base class reports; any other ABT value, including
        // DEFAULT_ABT, leaves the previous sub code in place.
        if (UpdateManager.isUpdating()) {

            if (ProtocolControl.INSTANCE.isTrackAirPro()) {
                int abtStatus = UpgradeMCU.getInstance().getABTStatus();

                // map the ABT status reported by the MCU to the update sub code
                if (abtStatus == MessageABT.UpgradeStatus.VERSION_CODE_INCORRECT) {
                    QmsUPD.At.lastUpdateSubCode = 0x34;
                } else if (abtStatus == MessageABT.UpgradeStatus.CRC_CHECK_FAIL) {
                    QmsUPD.At.lastUpdateSubCode = 0x31;
                } else if (abtStatus == MessageABT.UpgradeStatus.PACKAGE_ERROR) {
                    QmsUPD.At.lastUpdateSubCode = 0x33;
                }
            }

            super.notifyUpdateFail();
        } else {

            UpdateManager.setUpdateType((byte) 1);
            UpdateManager.send(UPDCode.updateFail((byte) 1));
        }


        // Runs on both branches, after the failure has been reported.
        UpdateManager.restoreMcuUpgradeInfo();

        isUpgrading.set(false);
        UpdateManager.UpdateNotify.getInstance().forEach(listener -> listener.onUpdateFailed(1));
    }


    private void clearStatusCache() {
        DefMMKV.instance().remove(KEY_MCU_UPGRADE_STATUS);
    }

    public boolean isUpgradeStatus() {
        // True from performUpgrade until success or failure removes the marker; the state is kept
        // in DefMMKV rather than in a field.
        return !TextUtils.isEmpty(DefMMKV.instance().get(KEY_MCU_UPGRADE_STATUS));
    }

    @Override
    public String checkUpdate() {
        // Returns null while a transfer runs; otherwise the path chosen by getUpdateMcuPath, or
        // null if it finds nothing.
        if (isRunning()) {
            return null;
        }

        return getUpdateMcuPath(Utils.getApp(), "update.enc");
    }

    @Override
    public boolean checkAndNotifyMCU(String filePath) {
        // Returns false with no side effects if an upgrade is under way or the file is missing;
        // otherwise stores the path for performUpgrade, resets the ABT status and sends the UPR
        // message with argument 1.
        if (isUpgrading()) {
            logger.Log_f("it's upgrading!");
            return false;
        }

        mFilePath = filePath;
        if (!FileUtils.isFileExists(mFilePath)) return false;

        setABTStatus(DEFAULT_ABT);

        isUpgrading.set(true);
        McuMessageFactory.getUPRMessage().send(Integer.valueOf(1));
        return true;
    }


    @Override
    public void stopUpgrade() {
        logger.Log_f("call stop " + mFilePath);

        // Failure is reported only if a transfer had been started and not finished; the task is
        // stopped and the flag cleared either way.
        if (isUpgradeStatus()) {
            notifyUpdateFail();
        }


        stopInternal();
        isUpgrading.set(false);
    }

    private void stopInternal() {
        isRunning.set(false);
        ScheduledFuture<?> schedule = this.schedule;
        if (schedule != null) {
            // cancel(false) does not interrupt a running task; the notify below wakes a task
            // blocked in LOCK.wait, and with isRunning now false its loop ends after that pass.
            schedule.cancel(false);
        }
        synchronized (LOCK) {
            LOCK.notify();
        }
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    public boolean isUpgrading() {
        // True from the UPR request until the end, whether or not the transfer thread has started
        // yet.
        return isRunning() || isUpgrading.get();
    }

    public void sendNext() {
        // Does nothing unless the task is running; otherwise sets next and wakes the task so it
        // reads and sends the following packet.
        if (isRunning()) {
            setNext(true);
            synchronized (LOCK) {
                LOCK.notify();
            }
        }
    }

    public void setNext(boolean next) {
        this.next = next;
    }

    public boolean getNext() {
        return next;
    }


    @Override
    public void performUpgrade() {
        // Needs checkAndNotifyMCU to have set mFilePath first.
        if (TextUtils.isEmpty(mFilePath)) {
            logger.Log_f("call startUpgrade no update file=" + mFilePath);
            return;
        }

        logger.Log_f("call startUpgrade " + mFilePath);

        if (isRunning()) {
            logger.Log_f("call startUpgrade isRunning=" + isRunning());
            return;
        }

        // isRunning is already false here, so this mainly cancels any earlier future before the
        // new task is scheduled.
        stopInternal();
        schedule = DispatchExecutor.getWORK().schedule(
                new UpgradeTask(mFilePath),
                0,
                TimeUnit.SECONDS
        );

        // Marker read by isUpgradeStatus and removed by clearStatusCache when the upgrade ends.
        DefMMKV.instance().save(KEY_MCU_UPGRADE_STATUS, MCU_UPGRADING);

        DefMMKV.instance().save(KEY_MCU_UPGRADE_SUCCESSFUL_FILE_PATH, mFilePath);


        UpdateManager.UpdateNotify.getInstance().forEach(listener -> listener.onStartUpdate(1));
    }

    /**
     * @param mcuEncPath path of the enc file
     * @param length     length of the header to check
     * @param version    full MCU version
     * @return whether the enc file header is valid for the version
     */
    public boolean isEncFileValid(String mcuEncPath, int length, String version) {
        boolean valid;
        File file = new File(mcuEncPath);
        // Only one read is made; if it returns fewer than length bytes the file counts as too
        // short. Any IOException, such as a missing file, yields false.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] data = new byte[length];
            if (inputStream.read(data) != length) {
                logger.Log_f("enc file size too short");
                return false;
            }
            valid = QLPWD.checkEncFile(data, version);
            logger.Log_f("data=" + Arrays.toString(data) + ",valid=" + valid);
        } catch (IOException e) {
            valid = false;
            e.printStackTrace();
        }
        return valid;
    }

    private static Pattern PATTERN_MCU = Pattern.compile("(?s)^CV200_MCU_R(\\d{2})A(\\d{2})V(\\d{2}).enc$");

    public String getUpdateMcuPath(Context context, String fileName) {
        File binFile = FileUtils.getFileByPath(FileUtils.getBinPath(context));
        if (binFile == null) return null;
        // The filter runs per directory entry, so each candidate .enc file is opened and its
        // 128-byte header checked during listing.
        File[] files = binFile.listFiles((dir, name) -> {
            if (Objects.equals(name, fileName)) {
                return true;
            }
            // other enc files are accepted only if not ignored and their header is valid
            if (name.endsWith(".enc")) {
                String path = new File(dir, name).getAbsolutePath();
                if (UpgradeUtils.isIgnoreUpgradeFile(path, 1)) return false;
                return isEncFileValid(path, 128, VersionInfoManager.Other.getFullMcuVersion());
            }
            return false;
        });
        // listFiles gives no ordering guarantee, so with several matches the one returned depends
        // on the listing; null if the directory can't be listed or nothing matches.
        return files != null && files.length > 0 ? files[0].getAbsolutePath() : null;
    }

    /**
     * Runs once on the worker executor; all reading and sending happen on that thread while
     * holding LOCK.
     */
    private class UpgradeTask implements Runnable {
        private final String fileName;

        private UpgradeTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            upgrade();
        }

        private void upgrade() {
            logger.Log_f("call upgrade: " + fileName);


            CommunicationManager manager = CommunicationManager.getInstance(Utils.getApp());

            // Returns before isRunning is set, and no failure is reported in this case.
            if (manager == null || TextUtils.isEmpty(fileName)) return;

            File file = new File(fileName);
            isRunning.set(true);

            if (file.canRead()) {
                long total = file.length();
                // Ceiling division: a 2500-byte file gives 2500/1024 = 2 with remainder 452, so 3
                // packets, two of 1024 bytes and one of 452.
                long totalPackage = total % PAC_SIZE == 0 ? (total / PAC_SIZE) : (total / PAC_SIZE + 1);

                logger.Log_f("ready to transmit the enc file to mcu,total=" + total + ",totalPackage=" + totalPackage);

                long firmwareFileNum = 0;
                // offset holds the byte count of the current chunk, not a file position; it fills
                // the header's third field.
                int offset = 0;
                byte[] readBuf = new byte[PAC_SIZE];


                try (FileInputStream inputStream = new FileInputStream(file)) {
                    int len;
                    while (isRunning.get()) {

                        synchronized (LOCK) {
                            // without next, the previous packet is sent again
                            if (getNext()) {
                                firmwareFileNum++;
                                len = inputStream.read(readBuf);
                                offset = len;
                                if (len <= 0) {
                                    break;
                                }
                            }

                            // On the last packet the stream is closed early and the path saved
                            // before that packet goes out; the try block's own close afterwards
                            // has no further effect.
                            if (totalPackage == firmwareFileNum) {
                                inputStream.close();
                                DefMMKV.instance().save(KEY_MCU_UPGRADE_SUCCESSFUL_FILE_PATH, fileName);
                            }

                            // For the 2500-byte example the headers are +FDA:1,3,1024, then
                            // +FDA:2,3,1024, then +FDA:3,3,452, each in ASCII.
                            byte[] UPDHead = String.format(Locale.getDefault(),
                                    "+FDA:%s,%s,%s,",
                                    firmwareFileNum,
                                    totalPackage,
                                    offset).getBytes(StandardCharsets.US_ASCII);

                            // The header with its length and readBuf with offset as its length go
                            // to McuUtil.arraycopy, and the result is framed by
                            // McuUtil.recombineData before sending.
                            byte[] packet = McuUtil.arraycopy(UPDHead, UPDHead.length, readBuf, offset);

                            byte[] recombineData = McuUtil.recombineData(packet);


                            logger.Log_e("current=" + firmwareFileNum + ",total=" + totalPackage + ",size=" + recombineData.length);
                            manager.sendProtocol(recombineData);
                            // Releases LOCK and blocks until sendNext or stopInternal calls
                            // notify; since both must take LOCK, a notify can't slip in between
                            // sending and waiting and be lost.
                            LOCK.wait();

                            // After the last packet's wake-up the loop ends regardless of next.
                            if (totalPackage == firmwareFileNum) {
                                logger.Log_f("file ok");
                                break;
                            }
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // Only a read failure sends the MCU the error frame; an interrupt just reports
                    // failure.
                    if (e instanceof IOException) {
                        //异常结束
                        manager.sendProtocol("+FDA:ERROR,4\r\n".getBytes());
                    }
                    notifyUpdateFail();

                    logger.Log_e("error: " + Log.getStackTraceString(e));
                } finally {
                    logger.Log_f("it's over,the enc file:" + fileName);
                    // Cleared on every exit path, including normal completion, which reports
                    // neither success nor failure from here.
                    isRunning.set(false);

                    DefMMKV.instance().save(KEY_MCU_UPGRADE_SUCCESSFUL_FILE_PATH, fileName);
                }
            } else {
                // An unreadable file reports failure at once without sending anything.
                isRunning.set(false);

                notifyUpdateFail();
                logger.Log_f("file can not read,name=" + fileName);
            }
        }
    }
}
