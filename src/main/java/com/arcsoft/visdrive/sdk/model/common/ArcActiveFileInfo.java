/*
 * Holds online-activation file content as a string together with a separate size field, and prints
 * both in toString.
 */
package com.arcsoft.visdrive.sdk.model.common;

/**
 * 在线激活信息
 */
public class ArcActiveFileInfo {
    //激活：获取：普通字符串 APPID，比如 <APP_ID>
    public String fileInfo;
    /**
     * Set separately from fileInfo; nothing in this class keeps the two in agreement.
     */
    public int fileInfoSize;

    @Override
    public String toString() {
        return "ArcActiveFileInfo{" +
                "fileInfo='" + fileInfo + '\'' +
                ", fileInfoSize=" + fileInfoSize +
                '}';
    }
}
