/*
 * Defines log ID codes as hex strings. Each group has a two-digit category ID, and its members
 * append a two-digit sub ID, such as "06" plus "07" giving "0607". LoggerControl matches these
 * codes by prefix with startsWith, so a group ID used as a filter covers every member of that
 * group, while a full four-digit code covers just one. Letters are uppercase and matching is
 * case-sensitive, so "060a" would not match "060A".
 */
package com.ralravex.dashcam.common.utils;

public interface LoggerID {
    //------------------------标准ID--------------------------------------

    String OTHER = "F0";
    /**
     * LoggerControl's filter drops "00" entirely, because cutting at its leading zeros leaves an
     * empty string. Passing ALL to a filter setter therefore clears that list, and a cleared valid
     * list lets every ID pass.
     */
    String ALL = "00";


    //------------------------标准ID--------------------------------------

    /**
     * 基本ID
     */
    interface TrackAir {
        String ID = "01";

        String FRI = ID + "01";
        String UDF = ID + "02";
        String SSR = ID + "03";
        String PIN = ID + "04";
        String PDS = ID + "05";
        String GEO = ID + "06";
        String PEO = ID + "07";
        String FFC = ID + "08";
        String SPD = ID + "09";
        /**
         * Sub IDs count in hex, so after "09" comes "0A", giving "010A".
         */
        String HBD = ID + "0A";
        String OSP = ID + "0B";
        String IDL = ID + "0C";
        String RTO = ID + "0D";
        String OUT = ID + "0E";
        String HMC = ID + "0F";
        /**
         * This DOG is "0110", unrelated to MCU.DOG "0904"; sharing a name does not mean sharing a
         * filter.
         */
        String DOG = ID + "10";
        String BSI = ID + "11";
        String OSD = ID + "12";
        String CAN = ID + "13";

    }

    /**
     * 录制个数保存
     */
    interface QMS {
        String ID = "02";
        String DMR = ID + "01";
    }

    /**
     * 录像
     */
    interface Recorder {
        String ID = "03";
        String MOVE_VIDEO = ID + "01";//录制
        String TAKE_PIC = ID + "02";//拍照
        String REMOTE_PREVIEW = ID + "03";//远程直播
        String REMOVE_FILE = ID + "04";//删除文件
        String UPLOAD_FILE = ID + "05";//上传文件
        String GEN_VIDEO = ID + "06";//缩略图
        String STEAMING_PUSH = ID + "07";//推流
    }

    /**
     * 升级
     */
    interface UPC {
        String ID = "04";
    }

    /**
     * 更新
     */
    interface UPD {
        String ID = "05";

        /**
         * A filter of UPD.ID "05" covers MCU, APK and FIRMWARE updates at once.
         */
        String MCU = ID + "01";
        String APK = ID + "02";
        String FIRMWARE = ID + "03";
    }


    /**
     * 设备
     */
    interface Device {
        String ID = "06";
        String GNSS = ID + "01";
        String KEY_EVENT = ID + "02";
        String POWER = ID + "03";
        String SMS = ID + "04";
        String BLE_KEY = ID + "05";
        String MILEAGE = ID + "06";
        String TF_CARD = ID + "07";
        String TIME = ID + "08";
        String ADB = ID + "09";
        String TRACK_FILE = ID + "0A";
        String COMPRESS_JPG = ID + "0B";
        String ALARM = ID + "0C";
        String WIFI = ID + "0D";
        String NFC = ID + "0E";
        String SERIAL_PORT = ID + "0F";
        String APN = ID + "10";
        String BLE = ID + "11";
        String CAN = ID + "12";
        String UPDATE = ID + "13";
        String SOUND = ID + "14";
        String AUDIO = ID + "15";
        String RECOVERY = ID + "16";
    }

    /**
     * 协议
     */
    interface Socket {
        String ID = "07";
        String UDP = ID + "01";
        String TCP = ID + "02";
    }

    /**
     * 硬件
     */
    interface FCT {
        /**
         * Sub IDs here run from "0801" to "0809", listed out of numeric order, each one distinct.
         */
        String ID = "08";
        String SFE = ID + "08";
        String DQA = ID + "09";

        String SIG = ID + "07";
        String BLE = ID + "01";
        String AUDIO = ID + "02";
        String CAMERA = ID + "03";
        String GPS = ID + "04";
        String SENSOR = ID + "05";
        String TF = ID + "06";
    }

    /**
     * MCU
     */
    interface MCU {
        String ID = "09";
        String UPGRADE_MCU = ID + "01";
        String TASK_HDB = ID + "02";
        String SLP = ID + "03";
        String DOG = ID + "04";
        /**
         * Has the same value "0904" as DOG, so a filter on either one matches both.
         */
        String TASK_RDY = ID + "04";//重复
        String DMR = ID + "05";
        String FRI = ID + "06";
        String OSI = ID + "07";
        String PWR = ID + "08";
        String IGN = ID + "09";
    }

    /**
     * 传感器
     */
    interface SNSR {
        /**
         * This group declares no sub IDs, so filtering here works on "0A" alone.
         */
        String ID = "0A";
    }

    /**
     * 前端接口
     */
    interface DeviceServer {
        String ID = "0B";
    }

    /**
     * 录像
     */
    interface Camera {
        String ID = "0C";
        String WATERMARK = ID + "01";
        String PUSH_STREAM = ID + "02";
        String MOBILE_PREVIEW = ID + "03";//移动直播
    }

    /**
     * 11P
     */
    interface Profile {
        String ID = "0D";
    }

    /**
     * TrackAirPro 特征
     */
    interface TrackAirPro {
        /**
         * Category IDs are not in declaration order: "0F" here is followed by "11" and then "10"
         * below.
         */
        String ID = "0F";
        String DATA = ID + "01";//数据处理
        String Record = ID + "02";//记录
        String Report = ID + "03";//上报
        String ITMP = ID + "04";//间距
        String DIS = ID + "05";//干扰
        String GTC = ID + "06";//超速
        String NET_TOF = ID + "07";//网络数据
        String MT_FTP = ID + "08";//网络调试信息
        String RTO = ID + "09";//超时
    }

    /**
     *《驾驶辅助》
     */
    interface DriverAssistance {
        String ID = "11";
        String ARC = ID + "01";//车道偏离
    }

    /**
     * 后台服务
     */
    interface DaemonService {
        String ID = "10";
        //关机
        String SHUTDOWN = ID + "01";
        String PROCESS = ID + "02";
    }
}
