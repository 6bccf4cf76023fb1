/*
 * Sets the message converter for a server group id. It uses the id's own converter when one is
 * mapped and the "default" AppMessageConverter otherwise, so setConverter is called at most once
 * per registration.
 */
package com.ralravex.dashcam.deviceserver.andserver.processor.generator;

import android.content.Context;

import com.ralravex.dashcam.deviceserver.component.AppMessageConverter;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.HashMap;
import java.util.Map;

public final class ConverterRegister implements OnRegister {

    private Map<String, MessageConverter> mMap = new HashMap<String, MessageConverter>();

    public ConverterRegister() {
        mMap.put("default", new AppMessageConverter());
    }

    @Override
    public void onRegister(Context context, String id, Register register) {
        MessageConverter converter = mMap.get(id);
        // The constructor always fills "default" and nothing removes it, so this fallback is not
        // null.
        if (converter == null) converter = mMap.get("default");
        if (converter != null)
            register.setConverter(converter);
    }
}
