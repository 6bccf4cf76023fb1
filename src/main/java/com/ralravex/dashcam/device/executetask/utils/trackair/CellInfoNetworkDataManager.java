/*
 * Builds serving-cell and neighbouring-cell fields for outgoing reports from DeviceInformation.
 * The fields come either as strings placed at fixed positions in a String array, or as byte-sized
 * values appended to a List<Object>. The string and hex serving-cell paths apply the same gate:
 * OWH mode 0, an "SOS" event code, or OWH mode 3 inside working hours. Outside that gate the
 * fields stay null or are zero-filled. getSimStatus and getDataNetworkState map TelephonyManager
 * constants to small protocol codes, and the second one returns the DataNetworkState values.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.entity.CellEntity;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOWH;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * 获取基站信息
 *
 */
public final class CellInfoNetworkDataManager {

    private CellInfoNetworkDataManager() {
    }

    /**
     * Passes a null event code, so the "SOS" exemption in the gate never applies through this
     * overload.
     */
    public static void fillCellInfo(String[] dest, int startIndex) {
        fillCellInfo(null, dest, startIndex);
    }

    public static void fillCellInfo(String eventCode, String[] dest, int startIndex) {
        // getCellInfo always returns four elements, so dest needs at least startIndex + 4 slots.
        String[] cellInfo = getCellInfo(eventCode);
        System.arraycopy(cellInfo, 0, dest, startIndex, cellInfo.length);
    }

    /**
     * 获取基站信息
     *
     * @param eventCode event code, like "SOS"
     * @return mcc, mnc, lac and cell id
     */
    public static String[] getCellInfo(String eventCode) {
        // Any SIM state other than READY yields four nulls.
        if (getSimStatus() != 0) {
            return new String[4];
        }

        String mcc = null;
        String mnc = null;
        String lac = null;
        String cellId = null;
        // When CFG turns off cell reporting, the result is also four nulls.
        if (!MessageCFG.At.isReportCellInfoNetworkData()) {
            return new String[]{mcc, mnc, lac, cellId};
        }
        if (MessageOWH.At.getOWHMode() == 0 ||
                "SOS".equals(eventCode) || (MessageOWH.At.getOWHMode() == 3 && MessageOWH.At.isInWorkingHours())) {
            DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
            mcc = NumberUtils.strWithPrefixZero(deviceInformation.getMcc(), 4);
            mnc = NumberUtils.strWithPrefixZero(deviceInformation.getMnc(), 4);
            int lacInt = deviceInformation.getLac();
            // A negative LAC means no value and gives null; otherwise it is written as hex at
            // width 4.
            lac = lacInt < 0 ? null : NumberUtils.toHexString(lacInt, 4);
            int cellIdInt = deviceInformation.getCellId();
            // A cell id of 0 passes this check, but getCellIdStr still returns null for it.
            cellId = cellIdInt < 0 ? null : getCellIdStr(cellIdInt);
        }
        return new String[]{mcc, mnc, lac, cellId};
    }

    public static String getCellIdStr(long cellId) {
        if (cellId <= 0) {
            return null;
        }
        // Ids up to 65535 use width 4 and larger ids use width 8, so 65535 gets width 4 and 65536
        // gets width 8.
        if (cellId <= 65535) {
            return NumberUtils.toHexString(cellId, 4);
        } else {
            return NumberUtils.toHexString(cellId, 8);
        }
    }

    /**
     * Writes the first cell as the serving cell into five slots from startIndex: mcc, mnc, lac,
     * cell id and rxLevel. Each neighbour then takes five slots from allNbCellStartIndex and skips
     * allNbCellTotalCount more. With a start of 20 and a skip of 5, neighbours land at 20..24 and
     * 30..34.
     */
    public static void fillAllCellInfo(String[] dest, int startIndex, int allNbCellStartIndex, int allNbCellTotalCount, int allCount) {
        DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
        List<CellEntity> cellInfoList = deviceInformation.getAllCellInfo();
        // With no cells, dest is left unchanged.
        if (cellInfoList.isEmpty()) {
            return;
        }
        // Removing the serving cell leaves only neighbours for the loop that follows.
        CellEntity master = cellInfoList.remove(0);
        dest[startIndex++] = NumberUtils.strWithPrefixZero(String.valueOf(master.mcc), 4);
        dest[startIndex++] = NumberUtils.strWithPrefixZero(String.valueOf(master.mnc), 4);
        dest[startIndex++] = NumberUtils.toHexString(master.lac, 4);
        dest[startIndex++] = getCellIdStr(master.cellID);
        dest[startIndex++] = String.valueOf(master.rxLevel);

        for (int i = 0; i < cellInfoList.size(); i++) {
            // Stops after allCount neighbours; an allCount of 0 writes none.
            if (i == allCount) {
                return;
            }
            CellEntity cellInfo = cellInfoList.get(i);
            dest[allNbCellStartIndex++] = NumberUtils.strWithPrefixZero(String.valueOf(cellInfo.mcc), 4);
            dest[allNbCellStartIndex++] = NumberUtils.strWithPrefixZero(String.valueOf(cellInfo.mnc), 4);
            dest[allNbCellStartIndex++] = NumberUtils.toHexString(cellInfo.lac, 4);
            dest[allNbCellStartIndex++] = getCellIdStr(cellInfo.cellID);
            dest[allNbCellStartIndex++] = String.valueOf(cellInfo.rxLevel);
            allNbCellStartIndex += allNbCellTotalCount;
        }
    }

    public static void fillHexCellInfo(List<Object> data, boolean hasCellInfo) {
        fillHexCellInfo(null, data, hasCellInfo);
    }

    /**
     * No OWH gate is applied here. An empty or null list appends a single 0. Otherwise the count
     * is appended, then twelve values per cell: mcc, mnc and lac as high/low pairs, four cell-id
     * bytes, a constant 0 and rxLevel.
     */
    public static void fillAllHexCellInfo(List<Object> data, boolean hasCellInfo) {
        if (!hasCellInfo) {
            return;
        }
        DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
        List<CellEntity> cellInfoList = deviceInformation.getAllCellInfo();
        if (CollectionUtils.isEmpty(cellInfoList)) {
            data.add(0);
        } else {
            data.add(cellInfoList.size());
            for (CellEntity cellEntity : cellInfoList) {
                data.add(NumberUtils.getHigh(cellEntity.mcc));
                data.add(NumberUtils.getLow(cellEntity.mcc));
                data.add(NumberUtils.getHigh(cellEntity.mnc));
                data.add(NumberUtils.getLow(cellEntity.mnc));
                data.add(NumberUtils.getHigh(cellEntity.lac));
                data.add(NumberUtils.getLow(cellEntity.lac));
                // The cell id is cast to int and emitted through getByte indices 3 down to 0.
                data.add(NumberUtils.getByte((int) cellEntity.cellID, 3));
                data.add(NumberUtils.getByte((int) cellEntity.cellID, 2));
                data.add(NumberUtils.getByte((int) cellEntity.cellID, 1));
                data.add(NumberUtils.getByte((int) cellEntity.cellID, 0));
                data.add(0);
                data.add(cellEntity.rxLevel);
            }
        }
    }

    /**
     * Fill cell info.
     */
    public static void fillHexCellInfo(String eventCode, List<Object> data, boolean hasCellInfo) {
        if (!hasCellInfo) {
            return;
        }
        // The same gate as getCellInfo. When it fails, ten zeros replace the ten values of the
        // true branch, so the field length stays fixed.
        if (MessageOWH.At.getOWHMode() == 0 ||
                "SOS".equals(eventCode) || (MessageOWH.At.getOWHMode() == 3 && MessageOWH.At.isInWorkingHours())) {
            DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
            // MCC and MNC arrive as strings and are parsed to int before being split into high and
            // low parts.
            int mcc = NumberUtils.parseInt(deviceInformation.getMcc());
            int mnc = NumberUtils.parseInt(deviceInformation.getMnc());
            int lac = deviceInformation.getLac();
            int cellId = deviceInformation.getCellId();
            data.add(NumberUtils.getHigh(mcc));
            data.add(NumberUtils.getLow(mcc));
            data.add(NumberUtils.getHigh(mnc));
            data.add(NumberUtils.getLow(mnc));
            data.add(NumberUtils.getHigh(lac));
            data.add(NumberUtils.getLow(lac));
            data.add(NumberUtils.getByte(cellId, 3));
            data.add(NumberUtils.getByte(cellId, 2));
            data.add(NumberUtils.getByte(cellId, 1));
            data.add(NumberUtils.getByte(cellId, 0));
        } else {
            for (int i = 0; i < 10; i++) {
                data.add(0);
            }
        }
    }

    public static void fillHexICCID(List<Object> data) {
        DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
        // Widens the ICCID to 20 characters, then appends the first 20 as ten two-character
        // strings.
        String icCid = NumberUtils.strWithPrefixZero(deviceInformation.getIcCid(), 20);
        for (int i = 0; i < 20; i += 2) {
            data.add(icCid.substring(i, i + 2));
        }
    }

    public static void fillHexIMSI(List<Object> data) {
        DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
        // Widens the IMSI to 16 characters, then appends it as eight two-character strings.
        String imsi = NumberUtils.strWithPrefixZero(deviceInformation.getImsi(), 16);
        for (int i = 0; i < 16; i += 2) {
            data.add(imsi.substring(i, i + 2));
        }
    }

    /**
     * READY maps to 0, PIN_REQUIRED to 2, PUK_REQUIRED to 3 and every other state to 1.
     * getCellInfo treats any non-zero code as no SIM data.
     */
    public static byte getSimStatus() {
        switch (DeviceInformation.getInstance(Utils.getApp()).getSimState()) {
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                return 2;
            case TelephonyManager.SIM_STATE_READY:
                return 0;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * The default branch covers every other state and returns 5 while roaming or 4 otherwise,
     * matching REGISTERED_ROAMING and UNKNOWN.
     */
    public static byte getDataNetworkState() {
        switch (TelephonyAndSms.getDataNetworkState()) {
            case TelephonyManager.DATA_CONNECTED:
                return 1;
            case TelephonyManager.DATA_SUSPENDED:
                return 0;
            case TelephonyManager.DATA_DISCONNECTED:
                return 2;
            case TelephonyManager.DATA_CONNECTING:
                return 3;
            default:
                if(TelephonyAndSms.isNetworkRoaming()){
                    return 5;
                }
                return 4;
        }
    }

    /**
     * Constants for the codes returned by getDataNetworkState, kept at source level only.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DataNetworkState {
        // no registered, but not searching
        byte NO_REGISTERED_NOT_SEARCHING = 0;

        byte REGISTERED = 1;

        // not registered, searching
        byte NOT_REGISTERED_SEARCHING = 2;

        byte REGISTERING = 3;

        // unknown
        byte UNKNOWN = 4;

        // registered in roaming
        byte REGISTERED_ROAMING = 5;
    }
}
