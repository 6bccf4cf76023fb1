/*
 * Applies the web configuration for a server group id. It uses the id's WebConfig, or falls back
 * to the "default" AppConfig, and lets it fill a fresh Delegate. Each website the delegate
 * collected is then registered as an adapter, and the delegate's multipart setting is passed on.
 */
package com.ralravex.dashcam.deviceserver.andserver.processor.generator;

import android.content.Context;

import com.ralravex.dashcam.deviceserver.component.AppConfig;
import com.yanzhenjie.andserver.framework.config.Delegate;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.Website;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConfigRegister implements OnRegister {

    private Map<String, WebConfig> mMap = new HashMap<String, WebConfig>();

    public ConfigRegister() {
        mMap.put("default", new AppConfig());
    }

    @Override
    public void onRegister(Context context, String id, Register register) {
        WebConfig config = mMap.get(id);
        if (config == null) config = mMap.get("default");

        if (config != null) {
            Delegate delegate = Delegate.newInstance();
            // onConfig must run before the delegate is read, since the websites and multipart
            // setting below come only from what it recorded.
            config.onConfig(context, delegate);
            List<Website> websites = delegate.getWebsites();
            if (websites != null && !websites.isEmpty()) {
                for (Website website : websites) {
                    register.addAdapter(website);
                }
            }
            register.setMultipart(delegate.getMultipart());
        }
    }
}
