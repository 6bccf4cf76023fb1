/*
 * Supplies AndServer with the request handler adapters for a server group id. The three controller
 * adapters are kept under the key "default". onRegister registers the id's own adapters first and
 * then those defaults.
 */
package com.ralravex.dashcam.deviceserver.andserver.processor.generator;

import android.content.Context;

import com.ralravex.dashcam.deviceserver.controller.DeviceApiControllerAdapter;
import com.ralravex.dashcam.deviceserver.controller.PageControllerAdapter;
import com.ralravex.dashcam.deviceserver.controller.TestControllerAdapter;
import com.yanzhenjie.andserver.framework.handler.HandlerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdapterRegister implements OnRegister {

    /**
     * Maps a group id to its adapter list; only the "default" key is filled, in the constructor.
     */
    private Map<String, List<HandlerAdapter>> mMap = new HashMap<String, List<HandlerAdapter>>();

    public AdapterRegister() {
        List<HandlerAdapter> defList = new ArrayList<>();
        defList.add(new DeviceApiControllerAdapter());
        defList.add(new TestControllerAdapter());
        defList.add(new PageControllerAdapter());
        mMap.put("default", defList);
    }

    @Override
    public void onRegister(Context context, String id, Register register) {
        List<HandlerAdapter> stored = mMap.get(id);
        // The stored list is copied, so the append below never changes the list held in the map.
        // An id with no entry starts from an empty list.
        List<HandlerAdapter> adapterList = stored == null
                ? new ArrayList<HandlerAdapter>() : new ArrayList<HandlerAdapter>(stored);

        List<HandlerAdapter> def = mMap.get("default");
        // Defaults are appended only for ids other than "default", so the "default" id registers
        // the three adapters once rather than twice. An unknown id also ends up with exactly those
        // three.
        if (!"default".equals(id) && def != null && !def.isEmpty()) adapterList.addAll(def);

        if (adapterList != null && !adapterList.isEmpty()) {
            for (HandlerAdapter adapter : adapterList)
                register.addAdapter(adapter);
        }
    }
}
