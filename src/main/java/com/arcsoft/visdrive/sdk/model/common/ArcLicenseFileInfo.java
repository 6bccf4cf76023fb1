/*
 * Holds licence file content as a string with a separate size field, and prints both in toString
 * for logging.
 */
package com.arcsoft.visdrive.sdk.model.common;

//VisDrive 算法授权 License 信息
public class ArcLicenseFileInfo {
    //激活：获取：普通字符串 APPID，比如 <APP_ID>
    public String fileInfo;
    /**
     * Set independently of fileInfo; nothing in this class checks that the two agree.
     */
    public int fileInfoSize;

    @Override
    public String toString() {
        return "ArcLicenseFileInfo{" +
                "fileInfo='" + fileInfo + '\'' +
                ", fileInfoSize=" + fileInfoSize +
                '}';
    }
}
