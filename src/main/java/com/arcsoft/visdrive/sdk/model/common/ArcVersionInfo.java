package com.arcsoft.visdrive.sdk.model.common;

//VisDrive 算法版本信息
public class ArcVersionInfo {
    //程序的版本号
    public String version;
    //算法库的版本号
    public String algoVersion;
    //SDK 的版权
    public String copyRight;

    /**
     * Each string is quoted in the output. An unset field prints as 'null'.
     */
    @Override
    public String toString() {
        return "ArcVersionInfo{" +
                "version='" + version + '\'' +
                ", algoVersion='" + algoVersion + '\'' +
                ", copyRight='" + copyRight + '\'' +
                '}';
    }
}
