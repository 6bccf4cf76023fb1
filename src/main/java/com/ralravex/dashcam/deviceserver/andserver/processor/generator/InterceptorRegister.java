/*
 * Adds the request interceptors for a server group id to the Register. The logger, login and
 * online interceptors form the "default" list. Any other id gets its own mapped interceptors
 * first, followed by those defaults.
 */
package com.ralravex.dashcam.deviceserver.andserver.processor.generator;

import android.content.Context;

import com.ralravex.dashcam.deviceserver.OnlineIntercepter;
import com.ralravex.dashcam.deviceserver.component.LoggerInterceptor;
import com.ralravex.dashcam.deviceserver.component.LoginInterceptor;
import com.yanzhenjie.andserver.framework.HandlerInterceptor;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InterceptorRegister implements OnRegister {

    private Map<String, List<HandlerInterceptor>> mMap = new HashMap<String, List<HandlerInterceptor>>();

    /**
     * List order is registration order: LoggerInterceptor, then LoginInterceptor, then
     * OnlineIntercepter.
     */
    public InterceptorRegister() {
        List<HandlerInterceptor> defList = new ArrayList<>();
        defList.add(new LoggerInterceptor());
        defList.add(new LoginInterceptor());
        defList.add(new OnlineIntercepter());
        mMap.put("default", defList);
    }

    @Override
    public void onRegister(Context context, String id, Register register) {
        List<HandlerInterceptor> interceptorList = mMap.get(id);
        if (interceptorList == null) interceptorList = new ArrayList<>();

        List<HandlerInterceptor> def = mMap.get("default");
        // The "default" id skips this append, so it registers the three defaults once, not twice.
        // An unknown id starts from an empty list and ends with just those three.
        if (def != null && !def.isEmpty() && !"default".equals(id)) interceptorList.addAll(def);

        if (interceptorList != null && !interceptorList.isEmpty()) {
            for (HandlerInterceptor interceptor: interceptorList)
                register.addInterceptor(interceptor);
        }
    }
}
