package com.ralravex.dashcam.device.carrecorder.camera;

/**
 * driver assistant's licence server answer: a status ("200" when the query succeeded) and its
 * data.
 */
public class BaseDssResponse<T> {
    private String status;
    private T data;

    public String getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }
}
