/*
 * Deprecated controller whose index action forwards to the static index.html page.
 */
package com.ralravex.dashcam.deviceserver.controller;

@Deprecated
public class PageController {

    public String index() {
        return "forward:/index.html";
    }

}
