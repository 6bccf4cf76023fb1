/*
 * Tracks the MCU firmware transfer status reported by ABT lines. A status that differs from
 * UpgradeMCU's current one is stored there. SUCCESS saves the current MCU version and time under
 * temporary keys, and any other status stops the upgrade. updateSuccess later promotes those
 * temporary values to the permanent keys that getLastMCUVersion and getMCUUpdateTime read, so the
 * stored record changes only through that call.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.received;

import androidx.annotation.IntDef;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAtMessage;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeMCU;
import com.ralravex.dashcam.device.executetask.utils.command.Command;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import java.util.Objects;
import java.util.regex.Pattern;

public class MessageABT {
    public static final String TAG = "MessageABT";

    @Command("ABT")
    public static class At extends BaseMcuAtMessage {

        /**
         * Permanent and temporary keys come in pairs: the _TMP pair is written on transfer success
         * and copied into the other pair by updateSuccess.
         */
        private static final String KEY_LAST_MCU_VERSION = "KEY_UPD_LAST_MCU_VERSION";

        private static final String KEY_MCU_UPDATE_TIME = "KEY_UPD_MCU_UPDATE_TIME";

        private static final String KEY_LAST_MCU_VERSION_TMP = "KEY_UPD_LAST_MCU_VERSION_TMP";

        private static final String KEY_MCU_UPDATE_TIME_TMP = "KEY_UPD_MCU_UPDATE_TIME_TMP";

        @Override
        protected void internalDeal() {
            int currentStatus = UpgradeMCU.getInstance().getABTStatus();
            int statusValue = Integer.parseInt(params[0]);

            LoggerUtil.f("05",TAG,"the ABT status is " + statusValue);
            // A repeated status is ignored apart from the OK reply, so the version save or
            // stopUpgrade runs once per change.
            if (currentStatus != statusValue) {//当前状态更新
                UpgradeMCU.getInstance().setABTStatus(statusValue);
                switch (statusValue) {
                    case UpgradeStatus.SUCCESS://传输成功
                        // The version stored is whatever VersionInfoManager reports at the moment
                        // the transfer finishes.
                        DefMMKV.instance().save(KEY_LAST_MCU_VERSION_TMP,VersionInfoManager.Other.getMcuVersion());
                        DefMMKV.instance().saveLong(KEY_MCU_UPDATE_TIME_TMP,System.currentTimeMillis());
                        LoggerUtil.f("05",TAG,"the enc file has been transmitted to mcu completely!!!");
                        break;
                    // checkParams accepts 0 to 6, so the undeclared values 4 and 6 also land here
                    // and stop the upgrade, as the error codes do.
                    default:
                        LoggerUtil.f("05",TAG,"the enc file that transmit to mcu has been terminated!!! reason ---> " + statusValue);
                        UpgradeMCU.getInstance().stopUpgrade();
                        break;
                }
            }
            resultOk();
        }

        @Override
        public boolean checkParams() {
            return params != null
                    && params.length >= 1
                    && Pattern.compile("^[0-6]$")
                    .matcher(Objects.requireNonNull(params[0])).matches();
        }

        public static void updateSuccess(){
            String mcuVersion = DefMMKV.instance().get(KEY_LAST_MCU_VERSION_TMP);
            // -1 marks a missing time; the log line below runs before the check, so it can format
            // -1.
            long mcuUpdateTime = DefMMKV.instance().getLong(KEY_MCU_UPDATE_TIME_TMP,-1);
            LoggerUtil.f("05",MessageABT.TAG,"last version="+mcuVersion+
                    ", time="+ DateTimeUtil.getYyyyMMddHHmmss(mcuUpdateTime));
            // Both temporary values must be present; otherwise nothing is promoted and the
            // temporary keys are kept.
            if (mcuVersion==null||mcuUpdateTime==-1){
                return;
            }

            DefMMKV.instance().save(KEY_LAST_MCU_VERSION,mcuVersion);
            DefMMKV.instance().saveLong(KEY_MCU_UPDATE_TIME,mcuUpdateTime);

            // The temporary keys are removed after promotion, so a second call finds them missing
            // and returns early.
            DefMMKV.instance().remove(KEY_LAST_MCU_VERSION_TMP);
            DefMMKV.instance().remove(KEY_MCU_UPDATE_TIME_TMP);

        }

        public static String getLastMCUVersion(){
            return DefMMKV.instance().get(KEY_LAST_MCU_VERSION);
        }

        public static Long getMCUUpdateTime(){
            long mcuUpdateTime = DefMMKV.instance().getLong(KEY_MCU_UPDATE_TIME,-1L);
            // A stored -1 or an absent key maps to null rather than to a time.
            if (mcuUpdateTime==-1){
                return null;
            }
            return mcuUpdateTime;
        }

    }

    @SuppressWarnings({"unused", "MismatchedQueryAndUpdateOfCollection"})
    @IntDef(
            {
                    // Of these codes, only SUCCESS gets its own branch in internalDeal; every
                    // other status stops the upgrade.
                    UpgradeStatus.SUCCESS,
                    UpgradeStatus.VERSION_CODE_INCORRECT,
                    UpgradeStatus.CRC_CHECK_FAIL,
                    UpgradeStatus.TIMEOUT,
                    UpgradeStatus.PACKAGE_ERROR,
            }
    )
    public @interface UpgradeStatus {
        int SUCCESS = 0x0;
        /**
         * 版本号不正确
         */
        int VERSION_CODE_INCORRECT = 0x1;
        /**
         * crc检验失败
         */
        int CRC_CHECK_FAIL = 0x2;
        /**
         * 接收升级包超时
         */
        int TIMEOUT = 0x3;
        /**
         * 升级包错误
         */
        int PACKAGE_ERROR = 0x5;
    }
}
