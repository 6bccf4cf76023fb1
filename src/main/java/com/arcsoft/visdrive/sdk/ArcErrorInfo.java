/*
 * Defines the integer result codes the SDK reports, plus a holder object for one such code. Zero
 * means success and every other code is negative. Apart from the generic -1 to -3 and -10000,
 * codes sit in blocks below a base value: -4000 activation, -4100 network, -4200 server, -5000
 * engine, -5100 face recognition, -5200 BSD, -5300 ADAS, -5400 OMS and -6000 customer interfaces.
 * Each code in a block is its base minus a small offset, so the value alone shows its block. An
 * instance carries one public errorCode, which getErrorCode reads back unchanged.
 */
package com.arcsoft.visdrive.sdk;

/**
 * 错误码定义
 */
public class ArcErrorInfo {

    /**
     * 成功
     */
    public static final int ARC_ERROR_OK = 0;

    /**
     * 操作失败
     */
    public static final int ARC_ERROR_FAILED = -1;

    /**
     * Its value lies below every block base in this class, so a range check against the bases
     * places it in no block; it is grouped with the generic codes -1 to -3 instead.
     */
    public static final int ARC_ERROR_BAD_STATE = -10000;

    /**
     * 参数无效
     */
    public static final int ARC_ERROR_INVALID_PARAMETER = -2;

    /**
     * 内存不足
     */
    public static final int ARC_ERROR_NO_MEMORY = -3;

    /**
     * 模块未初始化
     */
    public static final int ARC_ERROR_MODULE_IS_NOT_INTIALIZED = -5001;

    /**
     * 没有激活
     */
    public static final int ARC_ERROR_NOT_ACTIVATED = -4001;

    /**
     * 部分激活
     */
    public static final int ARC_ERROR_PART_ACTIVATED = -4002;

    /**
     * APP ID或APP SECRET无效
     */
    public static final int ARC_ERROR_INVALID_APPID_OR_APPSECRET = -4003;

    /**
     * 依赖库不匹配
     */
    public static final int ARC_ERROR_DEPENDENT_LIBRARY_MISMATCH = -4004;

    /**
     * 无效的存储路径
     */
    public static final int ARC_ERROR_INVALID_STORAGE_PATH = -4005;

    /**
     * 无权限读写存储路径
     */
    public static final int ARC_ERROR_STORAGE_PATH_READ_WRITE_DENIED = -4006;

    /**
     * 无效的设备指纹
     */
    public static final int ARC_ERROR_INVALID_DEVICE_FINGER_PRINT = -4007;

    /**
     * 激活文件保存的数据已被破坏
     */
    public static final int ARC_ERROR_ACTIVE_FILE_DATA_DESTROYED = -4008;

    /**
     * 设备不匹配
     */
    public static final int ARC_ERROR_DEVICE_MISMATCH = -4009;

    /**
     * 激活信息写入文件失败
     */
    public static final int ARC_ERROR_ACTIVE_FILE_WRITTEN_FAILED = -4010;

    /**
     * SDK已过期
     */
    public static final int ARC_ERROR_SDK_EXPIRED = -4011;

    /**
     * 传入的license文件路径无效
     */
    public static final int ARC_ERROR_INVALID_LICENSE_FILE_PATH = -4012;

    /**
     * 无效的license数据
     */
    public static final int ARC_ERROR_INVALID_LICENSE_DATA = -4013;

    /**
     * 激活文件不存在
     */
    public static final int ARC_ERROR_ACTIVE_FILE_NOT_EXIST = -4014;

    /**
     * APPID 与 APPSECRET 不匹配
     */
    public static final int ARC_ERROR_APPID_APPSECRET_MISMATCH = -4015;

    /**
     * APPID、APPSECRET 超出每月限制
     */
    public static final int ARC_ERROR_MONTHLY_APPID_APPSECRET_LIMIT = -4016;


    /* 服务端错误码基值 */
    public static final int ARC_ERROR_SERVER_BASE = -4200;

    /**
     * 服务器请求失败
     */
    public static final int ARC_ERROR_SERVER_REQUEST_FAILED = -4201;

    /**
     * 本地时间未校准
     */
    public static final int ARC_ERROR_LOCAL_TIME_NOT_CALIBRATED = -4202;

    /**
     * 激活码已过期
     */
    public static final int ARC_ERROR_LICENCE_EXPIRED = -4203;

    /**
     * 该引擎没有授权
     */
    public static final int ARC_ERROR_UNAUTHORIZED_COMPONENT = -4204;

    /**
     * 设备激活次数超出限制
     */
    public static final int ARC_ERROR_DEVICE_ACTIVATION_LIMIT_EXCEED = -4205;


    /**
     * 设备上组件的使用超出限制
     */
    public static final int ARC_ERROR_DEVICE_COMPONENT_USED_OUT_OF_LIMIT = -4206;

    /**
     * 服务端未知错误
     */
    public static final int ARC_ERROR_SERVER_UNKNOWN_ERROR = -4207;

    /**
     * 该APPID已被禁用
     */
    public static final int ARC_ERROR_SERVER_APPID_HAVE_BEEN_DISABLED = -4214;


    /* 联网错误码基值 */
    public static final int ARC_ERROR_NETWORK_BASE = -4100;

    /* 联网解析 DNS 失败 */
    public static final int ARC_ERROR_NETWORK_COULDNT_RESOLVE_HOST = -4101;

    /* 联网无法连接到服务器 */
    public static final int ARC_ERROR_NETWORK_COULDNT_CONNECT_SERVER = -4102;

    /* 服务器请求超时 */
    public static final int ARC_ERROR_NETWORK_SERVER_REQUEST_TIME_OUT = -4103;

    /* 联网未知错误 */
    public static final int ARC_ERROR_NETWORK_UNKONWN_ERROR = -4104;

    /* 激活错误码基值 */
    public static final int ARC_ERROR_ACTIVE_BASE = -4000;

    /* 识别引擎基值 */
    public static final int ARC_ERROR_FUNC_BASE = -5000;          //基值
    /**
     * Continues the engine block after -5001, which is declared near the top among the activation
     * codes. New engine codes should take the next free offset below -5009 so they stay under the
     * -5000 base and above -5100.
     */
    public static final int ARC_ERROR_MODULE_INTIALIZE_MULTI_TIMES = -5002; //引擎模块初始化多次
    public static final int ARC_ERROR_MODULE_NOT_SUPPORT_FEATURE = -5003;   //引擎不支持的功能
    public static final int ARC_ERROR_IMAGE_FORMAT_IS_NOT_SUPPORT = -5004;  //输入图像格式不支持
    public static final int ARC_ERROR_IMAGE_WIDTH_HEIGHT_IS_NOT_SUPPORT = -5005;    //输入图像宽高尺寸不支持
    public static final int ARC_ERROR_INVALID_IMAGE_DATA = -5006;   //非法图像数据
    public static final int ARC_ERROR_INVALID_MODEL_PATH = -5007;   //输入模型目录不正确
    public static final int ARC_ERROR_ALARM_PARAM_INTERVAL_EXCEED = -5008;//报警参数超出时间间隔
    /**
     * The engine block ends here at -5009, leaving -5010 to -5099 unused before the face
     * recognition base.
     */
    public static final int ARC_ERROR_INVALID_TIME_PTS = -5009;           //无效的时间戳

    /* 人脸识别引擎错误码 */
    public static final int ARC_ERROR_FR_BASE = -5100;//基值
    /**
     * Face recognition failures count down from the -5100 base; for example -5100 minus 7 gives
     * -5107 for a face that is not live.
     */
    public static final int ARC_ERROR_FR_NO_FACE = -5101;//没有检测到人脸
    public static final int ARC_ERROR_FR_MULTIFACE = -5102;//出现了多张人脸
    public static final int ARC_ERROR_FR_NOT_FRONTAL_FACE = -5103;//不是正脸
    public static final int ARC_ERROR_FR_PART_FACE = -5104;//人脸出现残缺
    public static final int ARC_ERROR_FR_WEAR_MASK = -5105;//人脸佩戴口罩
    public static final int ARC_ERROR_FR_LOW_QUALITY_FACE = -5106;//人脸质量低
    public static final int ARC_ERROR_FR_NOT_ALIVE = -5107; //当前人脸不是活体
    public static final int ARC_ERROR_FR_BAD_FACE = -5108;   //未检测到有效人脸
    /**
     * Last used face code; -5110 to -5199 stay free before the BSD base.
     */
    public static final int ARC_ERROR_FR_NOT_SUPPORT_RGB_LIVENESS = -5109;   //RGB活体模块不支持

    /* BSD */
    public static final int ARC_ERROR_BSD_BASE = -5200;  //基值
    /**
     * BSD codes run from base minus 1 to base minus 4, that is -5201 to -5204.
     */
    public static final int ARC_ERROR_BSD_TYPE_MOD_ACTIVATE_MORE_THAN_ONCE = -5201;  //BSD类型模块激活多次
    public static final int ARC_ERROR_BSD_INIT_COUNT_EXCEED = -5202;  //初始化次数超出限制
    public static final int ARC_ERROR_BSD_CAM_COUNT_EXCEED = -5203;  //相机数量超出限制
    public static final int ARC_ERROR_BSD_CAM_PLACE_MISMATCH = -5204;  //相机安装位置不匹配

    /* ADAS */
    public static final int ARC_ERROR_ADAS_BASE = -5300;//基值
    /**
     * ADAS codes follow the same pattern, -5300 minus 1 through minus 5.
     */
    public static final int ARC_ERROR_ADAS_IMAGE_WIDTH_OR_HEIGHT_MISMATCH = -5301;//图像宽高不匹配
    public static final int ARC_ERROR_ADAS_IMAGE_FORMAT_MISMATCH = -5302;//图像格式不匹配
    public static final int ARC_ERROR_ADAS_INVALID_INTRINSIC_PARAMS = -5303;//不合法的内参值
    public static final int ARC_ERROR_ADAS_INVALID_SENSI_PARAM = -5304;//不合法的SENSI参数
    public static final int ARC_ERROR_ADAS_INVALID_LINE_PARAM = -5305;//不合法的拟合线参数

    /* OMS */
    public static final int ARC_ERROR_OMS_BASE = -5400;
    /**
     * The only code in the OMS block, one below its base.
     */
    public static final int ARC_ERROR_OMS_INVALID_ALARM_PARAM = -5401;

    /* 定制接口 */
    public static final int ARC_ERROR_CUSTOMER_BASE = -6000;
    /**
     * The only code in the customer block, one below -6000.
     */
    public static final int ARC_ERROR_DSP_UNLOAD = -6001;

    /**
     * 获取错误号
     *
     * @return 错误代码
     */
    public int getErrorCode() {
        // Returns the public field as it stands, so any value written straight into errorCode is
        // what this reports. A new instance reads 0, which equals ARC_ERROR_OK, until the field is
        // set.
        return this.errorCode;
    }

    /**
     * 错误码
     */
    public int errorCode;

}
