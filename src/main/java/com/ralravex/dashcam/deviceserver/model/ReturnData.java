package com.ralravex.dashcam.deviceserver.model;

/**
 * Envelope of every answer of the device server. fastjson writes it through the getters and the
 * clients read it back with Gson by field name, so the field names match the getter names.
 */
public class ReturnData<T> {

    private boolean success;

    private int errorCode;

    private String errorMsg;

    private T data;

    public ReturnData() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
