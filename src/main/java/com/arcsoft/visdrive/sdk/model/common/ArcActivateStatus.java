/*
 * Holds the activation status a module reports, keyed by module type; status starts at -1 until
 * set.
 */
package com.arcsoft.visdrive.sdk.model.common;

//服务端激活状态
public class ArcActivateStatus {
    //模块类型
    public int modType;
    //激活状态,-1：初值
    public int status = -1;
    @Override
    public String toString() {
        return "ArcActivateStatus{" +
                "modType=" + modType +
                ", status=" + status +
                '}';
    }
}
