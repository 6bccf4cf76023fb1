/*
 * Answers a signal-strength query with a dBm reading taken from the cells the telephony service
 * reports. getResponse calls getSingle, which asks the TelephonyManager for all cell info and
 * walks the list. For each GSM, CDMA, WCDMA or LTE entry it reads the dBm and logs the strength
 * details. The resulting number is wrapped as "+CSQ:<value>dbm" and turned into bytes by the base
 * class.
 */
package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.util.List;

public class MessageSIG {
    public static class At extends BaseFctMessage {
        Logger logger = LoggerFactory.getLogger("0807", TAG);

        @Override
        public byte[] getResponse() {
            // For example, a reading of -85 gives "+CSQ:-85dbm", and with no usable cell the reply
            // is "+CSQ:-1dbm".
            return bytes("+CSQ:" + getSingle() + "dbm");
        }

        public int getSingle() {
            // -1 is returned whenever no usable cell is found, including when the list is empty.
            int single=-1;
            TelephonyManager telManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cellInfoList = telManager.getAllCellInfo();
            // getAllCellInfo can return null, in which case the loop is skipped and -1 stands.
            if (cellInfoList != null) {
                // Each matching entry overwrites single, so the result is the dBm of the last GSM,
                // CDMA, WCDMA or LTE entry in list order. Other cell types are skipped and leave
                // the value unchanged.
                for (CellInfo cellInfo : cellInfoList) {
                    if (cellInfo instanceof CellInfoGsm) {
                        CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                        single = cellSignalStrengthGsm.getDbm();
                        logger.Log_e("cellSignalStrengthGsm" + cellSignalStrengthGsm.toString());
                    } else if (cellInfo instanceof CellInfoCdma) {
                        CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                        single = cellSignalStrengthCdma.getDbm();
                        logger.Log_e("cellSignalStrengthCdma" + cellSignalStrengthCdma.toString());
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                        single = cellSignalStrengthWcdma.getDbm();
                        logger.Log_e("cellSignalStrengthWcdma" + cellSignalStrengthWcdma.toString());
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
                        single = cellSignalStrengthLte.getDbm();
                        // The LTE branch logs ASU level, CQI, level, RSRP, RSRQ, RSSNR and timing
                        // advance for diagnostics, but only getDbm feeds the result.
                        logger.Log_e("cellSignalStrengthLte.getAsuLevel()\t" + cellSignalStrengthLte.getAsuLevel());
                        // getCqi, getRsrp, getRsrq and getRssnr exist only from API level 26 (O),
                        // so each is logged behind an SDK check. The other getters are called on
                        // any level.
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                            logger.Log_e("cellSignalStrengthLte.getCqi()\t" + cellSignalStrengthLte.getCqi());
                        }
                        logger.Log_e("cellSignalStrengthLte.getDbm()\t " + cellSignalStrengthLte.getDbm());
                        logger.Log_e("cellSignalStrengthLte.getLevel()\t " + cellSignalStrengthLte.getLevel());
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                            logger.Log_e("cellSignalStrengthLte.getRsrp()\t " + cellSignalStrengthLte.getRsrp());
                        }
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                            logger.Log_e("cellSignalStrengthLte.getRsrq()\t " + cellSignalStrengthLte.getRsrq());
                        }
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                            logger.Log_e("cellSignalStrengthLte.getRssnr()\t " + cellSignalStrengthLte.getRssnr());
                        }
                        logger.Log_e("cellSignalStrengthLte.getTimingAdvance()\t " + cellSignalStrengthLte.getTimingAdvance());
                    }
                }
            }
            return single;
        }
    }
}
