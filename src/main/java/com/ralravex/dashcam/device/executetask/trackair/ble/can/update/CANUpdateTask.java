/*
 * Pushes a firmware or configuration file to the CAN accessory through the CAN100Communication
 * commands and reports progress through the UpdateAccessoryManager as CFUCode values. update reads
 * the file once through a single BufferedReader. It pulls header values in a fixed order, then
 * every data line that starts with the @FRM or @CFG marker, checks the line count, and streams the
 * lines as start, one upgrade per line, then completed. checkUpdate later queries the device again
 * and compares its reported version with the one recorded from the file.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can.update;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.CAN100Communication;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANOtherData;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFU;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateAccessoryManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateAccessoryTask;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CANUpdateTask extends UpdateAccessoryTask {

    private static final String TAG = "CANUpdateTask";

    /**
     * Holds the version read from the firmware file's V header during update; it stays null until
     * a firmware file has been parsed.
     */
    private String lastFirmwareVersion;

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public Boolean update(byte type, int key, String fileName) {
        super.update(type, key, fileName);
        UpdateAccessoryManager manager = getUpdateAccessoryManager();

        if (MessageCFU.isCANBUSError(type, manager)) return null;

        CFUCode code = (CFUCode) manager.getUpdateAccessoryCode();
        String bleSn = CANOtherData.getInstance().getSn();
        // SN 为空时需要阻止逻辑继续执行
        if (TextUtils.isEmpty(bleSn)) {
            LoggerUtil.e("0613", TAG, "SN is empty");
            manager.setUpdateStatus((byte) 1);
            manager.send(code.responseAbnormal(type));
            // null marks an abort after a code has already been sent, as distinct from false for a
            // failed parse or transfer.
            return null;
        }
        // Type 0 uses the @FRM marker and any other type uses @CFG, though only types 0 and 1 get
        // past the header checks below.
        boolean isFrm = type == 0;
        String dataStart = isFrm ? "@FRM" : "@CFG";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)))) {
            int numberOfFrames;
            // All header lookups share one reader, and each scans forward past lines that don't
            // match. A firmware file must therefore list D, V, N and C in that order; a header
            // placed before the one being sought is consumed and then reported as not found.
            if (type == 0) {
                // The file's D header must equal the serial the accessory reported; a mismatch
                // sends the snNotMatch code and returns null.
                if (!Objects.equals(bleSn, getFrmSN(reader))) {
                    LoggerUtil.e("0613", TAG, "SN error");
                    manager.send(code.snNotMatch(type));
                    return null;
                }
                lastFirmwareVersion = getFrmVersion(reader);
                if (lastFirmwareVersion == null) {
                    LoggerUtil.e("0613", TAG, "not found version");
                    return false;
                }
                String numberOfFramesStr = getNumberOfFrames(reader);
                if (numberOfFramesStr == null) {
                    LoggerUtil.e("0613", TAG, "not found numberOfFrames");
                    return false;
                }
                // Only the presence of the C header is checked; its value is not used further in
                // this method.
                String checkSumStr = getFrmCheckSum(reader);
                if (checkSumStr == null) {
                    LoggerUtil.e("0613", TAG, "not found checkSum");
                    return false;
                }
                numberOfFrames = NumberUtils.parseInt(numberOfFramesStr);

            } else if (type == 1) {
                // Configuration files need only N and then S, in that order, before the data
                // lines.
                String numberOfFramesStr = getNumberOfFrames(reader);
                if (numberOfFramesStr == null) {
                    LoggerUtil.e("0613", TAG, "not found numberOfFrames");
                    return false;
                }
                String checkSumStr = getCfgCheckSum(reader);
                if (checkSumStr == null) {
                    LoggerUtil.e("0613", TAG, "not found checkSum");
                    return false;
                }
                numberOfFrames = NumberUtils.parseInt(numberOfFramesStr);

            } else {
                LoggerUtil.e("0613", TAG, "unsupported type=" + type);
                return false;
            }
            // Keeps each trimmed line that begins with the marker, with the marker included, so
            // each element is the whole line passed to upgrade.
            List<String> data = readData(dataStart, reader);
            if (data.isEmpty()) {
                LoggerUtil.e("0613", TAG, "not found data");
                return false;
            }
            // For example, a file whose N header says 3 but which holds two @FRM lines fails here,
            // before anything is sent to the device.
            if (data.size() != numberOfFrames) {
                LoggerUtil.e("0613", TAG, "data size=" + data.size() + ", numberOfFrames=" + numberOfFrames);
                return false;
            }
            // Cancellation is checked only here, after parsing and before the transfer; once
            // frames are being sent, the loop runs until it finishes or a frame fails.
            if (isCancel()) return null;

            // The start code goes to the manager before the device command, so it is sent even if
            // startUpgrade then fails.
            manager.send(code.startUpdate(type));
            if (!CAN100Communication.Command.startUpgrade(dataStart)) {
                LoggerUtil.e("0613", TAG, "start " + dataStart + " failed");
                return false;
            }
            // Frames are sent in file order, and the first rejected frame returns false without
            // upgradeCompleted being called.
            for (String hex : data) {
                if (!CAN100Communication.Command.upgrade(hex)) {
                    LoggerUtil.e("0613", TAG, "send " + hex + " failed");
                    return false;
                }
            }
            if (!CAN100Communication.Command.upgradeCompleted(dataStart)) {
                LoggerUtil.e("0613", TAG, "upgrade " + dataStart + " failed");
                return false;
            }
            return true;
        } catch (IOException e) {
            // A missing or unreadable file falls through to false after the stack trace is
            // printed.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected boolean checkUpdate(byte type) {
        // Fails unless the version and serial query succeeds and CANOtherData then holds a
        // non-empty serial.
        if (!CAN100Communication.Command.queryVersionAndSN() || TextUtils.isEmpty(CANOtherData.getInstance().getSn()))
            return false;

        // A configuration update counts as done as soon as the device answers the query. Firmware
        // also needs the reported version to equal lastFirmwareVersion, so a file with "V 2.1"
        // succeeds only once the device reports 2.1.
        if (type == 1) {
            updateSuccess(type);
            return true;
        } else if(type == 0 && Objects.equals(lastFirmwareVersion, CANOtherData.getInstance().getVersion())){
            updateSuccess(type);
            return true;
        }
        return false;
    }

    private void updateSuccess(byte type) {
        // 升级成功
        UpdateAccessoryManager manager = getUpdateAccessoryManager();
        CFUCode code = (CFUCode) manager.getUpdateAccessoryCode();
        manager.send(code.updateSuccessfully(type));
    }

    @Override
    protected void updateFailed(byte type) {
        UpdateAccessoryManager manager = getUpdateAccessoryManager();
        CFUCode code = (CFUCode) manager.getUpdateAccessoryCode();
        manager.send(code.updateFail(type));
    }

    private static String getFrmSN(BufferedReader reader) throws IOException {
        return getHeader("D ", reader);
    }

    private static String getFrmVersion(BufferedReader reader) throws IOException {
        return getHeader("V ", reader);
    }

    private static String getFrmCheckSum(BufferedReader reader) throws IOException {
        return getHeader("C ", reader);
    }

    private static String getCfgCheckSum(BufferedReader reader) throws IOException {
        return getHeader("S ", reader);
    }

    private static String getNumberOfFrames(BufferedReader reader) throws IOException {
        return getHeader("N ", reader);
    }

    /**
     * Returns the first trimmed line that starts with the prefix, with the prefix removed, so "N
     * 120" gives "120"; returns null at end of file. Any lines skipped on the way are gone for
     * later lookups.
     */
    private static String getHeader(String target, BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith(target)) {
                line = line.replace(target, "");
                return line;
            }
        }
        return null;
    }

    /**
     * Reads to the end of the file, so the reader is exhausted afterwards; an empty list means no
     * line carried the marker.
     */
    private static List<String> readData(String target, BufferedReader reader) throws IOException {
        List<String> data = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith(target)) {
                data.add(line);
            }
        }
        return data;
    }
}
