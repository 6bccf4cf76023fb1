package com.arcsoft.visdrive.sdk.model.common;

//激活环境参数
public class ArcActiveEnvParam {
    //最大长度：40 字节
    public static final int IMEI_LENGTH_MAX = 40;
    //最大长度：256 字节
    public static final int STORAGE_PATH_LENGTH_MAX = 256;
    //IMEI: IMEI 号
    public String IMEI;
    //storagePath:存储路径，在此路径将存放激活后的返回文件
    public String storagePath;
}
