/*
 * Holds the route bodies that the generated handler classes call after they have pulled and
 * checked each argument from the request, so these methods do no parsing of their own. The login
 * method shares state with LoginInterceptor through the session attribute LOGIN_ATTRIBUTE. The
 * account cookie it sets is the value TestControllerUserInfoHandler requires before it calls
 * userInfo.
 */
package com.ralravex.dashcam.deviceserver.controller;

import com.ralravex.dashcam.deviceserver.DeviceServerService;
import com.ralravex.dashcam.deviceserver.component.LoginInterceptor;
import com.ralravex.dashcam.deviceserver.model.UserInfo;
import com.ralravex.dashcam.deviceserver.utils.JsonUtils;
import com.ralravex.dashcam.deviceserver.utils.Logger;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.cookie.Cookie;
import com.yanzhenjie.andserver.http.multipart.MultipartFile;
import com.yanzhenjie.andserver.http.session.Session;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The /user routes (TestControllerAdapter maps them to the TestController*Handler classes).
 */
public class TestController {

    /**
     * Reports both ends of the connection as the server sees them, keyed by the name of the
     * accessor that produced each value, and logs the same map as JSON.
     */
    public Object getConnection(HttpRequest request) {
        Map<String, Object> map = new HashMap<>();
        map.put("getLocalAddr", request.getLocalAddr());
        map.put("getLocalName", request.getLocalName());
        map.put("getLocalPort", request.getLocalPort());
        map.put("getRemoteAddr", request.getRemoteAddr());
        map.put("getRemoteHost", request.getRemoteHost());
        map.put("getRemotePort", request.getRemotePort());
        Logger.i(JsonUtils.toJsonString(map));
        return map;
    }

    public String info(String userId, HttpRequest request) {
        return userId;
    }

    /**
     * %1$s, %2$s and %3$d pick arguments by position, and Locale.US keeps the age in ASCII digits:
     * modify("7", "m", 30) gives "The userId is 7, and the sex is m, and the age is 30."
     */
    public String modify(String userId, String sex, int age) {
        String message = "The userId is %1$s, and the sex is %2$s, and the age is %3$d.";
        return String.format(Locale.US, message, userId, sex, age);
    }

    public String login(HttpRequest request, HttpResponse response, String account, String password) {
        // getValidSession creates a session when the request has none, so the flag is stored where
        // later requests carrying the same session can find it.
        Session session = request.getValidSession();
        session.setAttribute(LoginInterceptor.LOGIN_ATTRIBUTE, true);

        // The cookie sends the account name back to the client; TestControllerUserInfoHandler
        // rejects requests that lack it.
        Cookie cookie = new Cookie("account", account);
        response.addCookie(cookie);
        return "Login successful.";
    }

    public UserInfo userInfo(String account) {
        Logger.i("Account: " + account);
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId("123");
        userInfo.setUserName("AndServer");
        return userInfo;
    }

    public String upload(MultipartFile file) throws IOException {
        // The random UUID prefix keeps two uploads with the same file name from overwriting each
        // other in the root folder.
        File localFile = new File(DeviceServerService.getRootDir(), UUID.randomUUID().toString() + "_" + file.getFilename());
        file.transferTo(localFile);
        return localFile.getAbsolutePath();
    }

    public String consume() {
        return "Consume is successful";
    }

    public String produce() {
        return "Produce is successful";
    }

    public String include(String name) {
        return name;
    }

    public String exclude() {
        return "Exclude is successful.";
    }

    public String getMustKey(String name) {
        return name;
    }

    public String postMustKey(String name) {
        return name;
    }

    public String noName() {
        return "NoName is successful.";
    }

    public UserInfo forPart(UserInfo userInfo) {
        return userInfo;
    }

    public UserInfo jsonBody(UserInfo userInfo) {
        return userInfo;
    }

    /**
     * Java chooses between the two jsonBody overloads by the argument's static type, either a
     * single UserInfo or a List of them.
     */
    public List<UserInfo> jsonBody(List<UserInfo> infoList) {
        return infoList;
    }
}
