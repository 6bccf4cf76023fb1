/*
 * Handles the RDY line the board sends when it connects. It stops the RDYTask resend, records the
 * boot loader, software and hardware versions, the last upgrade result, the connection reason and
 * an optional serial number, and publishes the versions to VersionInfoManager. If an upgrade
 * status is stored in DefMMKV, the upgrade outcome is reported three seconds later. It then may
 * trigger power-on handling, starts the INF, CFG and HBD tasks, and asks for the screen to turn
 * on. The connection reason and serial number are static, so getSN and isATChange read the latest
 * RDY from anywhere.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import android.provider.Settings;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.mcu.task.CFGUpdateTask;
import com.ralravex.dashcam.device.executetask.mcu.task.HBDTask;
import com.ralravex.dashcam.device.executetask.mcu.task.INFTask;
import com.ralravex.dashcam.device.executetask.mcu.task.RDYTask;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeMCU;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.command.Command;
import com.ralravex.dashcam.device.executetask.utils.trackair.PowerOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import java.util.concurrent.TimeUnit;

/**
 * 主板:1.正常初始化
 * 2.AT重启
 * 3.关闭-开启ACC
 * 4.强制复位
 *
 * AT收到不同原因重新连接：0 未知，1.正常启动,2.AT重启,3.主板异常重启后进入异常离线,4.启动模式定时器启动,5.停止模式定时器启动,6.正常状态情况下进入休眠模式，
 * 7.正常状态情况下进入停车模式,8.休眠模式收到启动或移动等消息,9.停车模式收到启动或移动或唤醒消息
 */
public class MessageRDY {

    @Command("RDY")
    public static class Ack extends BaseMcuAckMessage {
        public static final String TAG = "RDY.Ack";

        //MCU版本
        private String mSwVersion;

        //硬件版本
        private String mHwVersion;

        //Boot loader版本号 (仅查询使用
        private String mBootLoaderVersion;

        /**
         * Static, so isATChange can read the reason from the most recent RDY without an instance.
         */
        private static String mConnectionReason;

        //上次升级信息
        private int lastUpgradeState;

        /**
         * Read once from Settings.Global when the class loads, so a serial number stored by an
         * earlier run is available before any RDY arrives.
         */
        private static String SN = Settings.Global.getString(Utils.getApp().getContentResolver(),"KEY_RALRAVEX_MCU_SERIAL_NUMBER");


        @Override
        protected void internalDeal() {
            //停止RDY发送
            RDYTask.getInstance().stop();

            //记录参数
            mSwVersion = params[1];
            // The field layout is: 0 boot loader, 1 software, 2 hardware, 3 upgrade state, 4
            // reason, and an optional 5 serial number.
            mHwVersion = params[2];
            mBootLoaderVersion = params[0];
            // checkParams accepts only a single digit in this field, so a reply that passes it
            // parses to 0–9.
            lastUpgradeState = Integer.parseInt(params[3]);
            mConnectionReason = params[4];
            // Without a sixth field, the serial number from settings or from an earlier RDY is
            // kept.
            if (params.length >= 6) {
                SN = params[5];
                // Stores the new serial number under the same key that is read at class load.
                Settings.Global.putString(Utils.getApp().getContentResolver(),"KEY_RALRAVEX_MCU_SERIAL_NUMBER",SN);
            }

            //方案定制发送
            VersionInfoManager.Other.setMcuVer(mSwVersion);
            VersionInfoManager.Other.setBootLoaderVersion(mBootLoaderVersion);
            VersionInfoManager.Hardware.setHardwareVer(mHwVersion);

            LoggerUtil.f("0904", TAG,"MCU sw version="+mSwVersion
                    +", hw version="+mHwVersion
                    +", last upgrade state="+lastUpgradeState
                    +", boot loader version="+mBootLoaderVersion
                    +", reason="+mConnectionReason
                    +", SN="+SN);

            //如果MMKV有记录则说明当前系统正在升版
            String status = DefMMKV.instance().get("KEY_MCU_UPGRADE_STATUS");
            LoggerUtil.e("0904", TAG, "It's Upgrade? "+!TextUtils.isEmpty(status));
            // A non-empty stored status means an upgrade was under way. After a three-second
            // timer, state 1 reports success, state 2 reports failure, and any other value reports
            // nothing.
            if (!TextUtils.isEmpty(status)) {
                RxUtil.timer(3, TimeUnit.SECONDS).subscribe(aLong -> {
                    //升版成功
                    if (lastUpgradeState == 1) {
                        UpgradeMCU.getInstance().notifyUpdateSuccessfully();
                    }else if(lastUpgradeState == 2){//升版失败
                        UpgradeMCU.getInstance().notifyUpdateFail();
                    }
                });

            }

            //配置本地执行
            if (SaveStateManager.getInstance().isLastStateBoot()) {
                // Power-on handling runs only when the saved last state says the device was
                // booted.
                PowerOnOffManager.getInstance().onPowerOn();
            }
            //主板初始化完成后即开启INF检测
            new INFTask().runTask();
            //开启CFG定时任务
            CFGUpdateTask.getInstance().runTask();
            //HBD定时任务
            HBDTask.getInstance().runTask();
            //屏幕处理逻辑
            ScreenOnOffManager.getInstance().tryScreenOn();

        }

        /**
         * For example, ["BL1","SW2","HW3","1","11"] passes. A state of "12" fails the
         * exact-length-1 rule, and a reason of "100" fails the at-most-2 rule. An empty reason
         * also passes, because isDigitsOnly is true for an empty string.
         */
        @Override
        public boolean checkParams() {
            //长度是否有正确判断
            return params != null && params.length >= 5
                    && !TextUtils.isEmpty(params[0]) && params[0].length() <= 32
                    && !TextUtils.isEmpty(params[1]) && params[1].length() <= 32
                    && !TextUtils.isEmpty(params[2]) && params[2].length() <= 32
                    && TextUtils.isDigitsOnly(params[3]) && params[3].length() == 1
                    && TextUtils.isDigitsOnly(params[4]) && params[4].length() <= 2;
        }

        /**
         * Returns an empty separator string to the base class for the RDY request.
         */
        @Override
        protected String getRequestCmdSeparator() {
            return "";
        }

        /**
         * Gives "" when no serial number is stored or received.
         */
        public static String getSN() {
            return SN == null ? "" : SN;
        }

        public static boolean isATChange() {
            // True only when the last reason parses to 11, for example "11". Any other reason
            // gives false.
            return NumberUtils.parseByte(mConnectionReason) == ConnectionReason.AT_WAKEUP_BY_SLEEP;
        }

    }

    /**
     * Names the values of lastUpgradeState. internalDeal compares against the literals 1 and 2,
     * not against these names.
     */
    private @interface McuUpgradeStatus{
        //此次跳升：无升级
        int NA = 0;
        //此次跳升：升级成功
        int SUCCESS = 1;
        //此次跳升：升级失败
        int FAILED = 2;
    }

    /**
     * Codes that the board sends in field 4. Of these, the shown code reads only
     * AT_WAKEUP_BY_SLEEP (11).
     */
    private @interface ConnectionReason {

        byte UNKNOWN = 0;//未知
        byte NORMAL = 1; //正常启动
        byte MTK_REBOOT = 2; //AT正常重启模式
        byte MTK_REBOOT_BUT_ERROR = 3; //AT异常重启后导致MCU休眠
        byte MTK_AUTO_WAKEUP_BY_SLEEP = 4; //休眠模式定时器启动
        byte MTK_AUTO_WAKEUP_BY_STOP = 5; //停车模式定时器启动
        byte STATUS_SWITCH_BY_SLEEP = 6;//正常模式进入休眠模式
        byte STATUS_SWITCH_BY_STOP = 7; //正常模式进入停车模式
        byte MCU_WAKEUP_BY_SLEEP = 8; //休眠模式收到启动或移动消息
        byte MCU_WAKEUP_BY_STOP = 9; //停车模式收到启动或移动或唤醒消息
        byte POWER_WAKEUP_BY_STOP = 10; //通过断电重启进入停车模式
        byte AT_WAKEUP_BY_SLEEP = 11; //通过远程唤醒指令启动AT，进入全通电休眠
    }

}
