/*
 * Guards routes that are marked as needing login. For each method handler it reads the route's
 * Addition and the request's session. When the route needs login and the session lacks the login
 * flag, it throws an HttpException with status 401, which AppExceptionResolver turns into the
 * failure envelope. Otherwise it returns false and dispatch goes on.
 */
package com.ralravex.dashcam.deviceserver.component;

import com.yanzhenjie.andserver.error.HttpException;
import com.yanzhenjie.andserver.framework.HandlerInterceptor;
import com.yanzhenjie.andserver.framework.handler.MethodHandler;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.session.Session;

/**
 * Rejects with 401 a route whose Addition pairs "login" with true when the session has not logged
 * in (TestController.login marks the session).
 */
public class LoginInterceptor implements HandlerInterceptor {

    /**
     * Session attribute key shared with TestController.login; only a Boolean true stored under it
     * counts as logged in.
     */
    public static final String LOGIN_ATTRIBUTE = "USER.LOGIN.SIGN";

    @Override
    public boolean onIntercept(HttpRequest request, HttpResponse response, RequestHandler handler) {
        // Only method handlers are checked; any other kind of handler passes through without a
        // login check.
        if (handler instanceof MethodHandler) {
            Addition addition = ((MethodHandler) handler).getAddition();
            if (isNeedLogin(addition) && !isLogin(request)) {
                throw new HttpException(401, "You are not logged in yet.");
            }
        }
        return false;
    }

    private boolean isNeedLogin(Addition addition) {
        if (addition == null) {
            return false;
        }
        String[] stringType = addition.getStringType();
        boolean[] booleanType = addition.getBooleanType();
        if (stringType == null || stringType.length == 0 || booleanType == null || booleanType.length == 0) {
            return false;
        }
        // Only the first pair is read, and the key match ignores case: stringType "LOGIN" with
        // booleanType true requires login, while "login" with false does not.
        return "login".equalsIgnoreCase(stringType[0]) && booleanType[0];
    }

    private boolean isLogin(HttpRequest request) {
        Session session = request.getSession();
        if (session == null) {
            return false;
        }
        Object login = session.getAttribute(LOGIN_ATTRIBUTE);
        // A missing attribute, or one of another type such as the string "true", reads as not
        // logged in.
        return login instanceof Boolean && (Boolean) login;
    }
}
