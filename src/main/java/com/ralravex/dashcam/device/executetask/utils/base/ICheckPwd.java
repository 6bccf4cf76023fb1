/*
 * One boolean check, checkPwd, run over a string parameter array.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

public interface  ICheckPwd {
    boolean checkPwd(String[] params);
}
