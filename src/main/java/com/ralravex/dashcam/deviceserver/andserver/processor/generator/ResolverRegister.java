/*
 * Sets the exception resolver for a server group id. It takes the id's own resolver if one is
 * mapped, else the "default" AppExceptionResolver put in by the constructor.
 */
package com.ralravex.dashcam.deviceserver.andserver.processor.generator;

import android.content.Context;

import com.ralravex.dashcam.deviceserver.component.AppExceptionResolver;
import com.yanzhenjie.andserver.framework.ExceptionResolver;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.HashMap;
import java.util.Map;

public final class ResolverRegister implements OnRegister {

    private Map<String, ExceptionResolver> mMap = new HashMap<String, ExceptionResolver>();

    public ResolverRegister() {
        mMap.put("default", new AppExceptionResolver());
    }

    @Override
    public void onRegister(Context context, String id, Register register) {
        ExceptionResolver resolver = mMap.get(id);
        if (resolver == null) resolver = mMap.get("default");
        // At most one resolver is set per call; because the default is always present, every id
        // gets one.
        if (resolver != null)
            register.setResolver(resolver);
    }
}
