package com.ralravex.dashcam.deviceserver.model;

/**
 * User of the /user routes; fastjson reads and writes it through the getters and setters.
 */
public class UserInfo {

    private String userId;

    private String userName;

    public UserInfo() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
