/*
 * Stand-in for the Weex SDK (not served): keeps the engine's set-up and the names under which
 * modules and components are registered. It runs no JavaScript.
 */
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    private static InitConfig config;
    private static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();
    private static final Map<String, Class<? extends WXComponent>> components = new HashMap<>();

    public static void initialize(Application application, InitConfig initConfig) {
        // Only stores the config here; Weex also starts its JavaScript framework during
        // initialize.
        config = initConfig;
    }

    public static InitConfig getConfig() {
        return config;
    }

    public static void registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        check(name, moduleClass);
        modules.put(name, moduleClass);
    }

    public static void registerComponent(String type, Class<? extends WXComponent> componentClass) throws WXException {
        check(type, componentClass);
        components.put(type, componentClass);
    }

    public static Class<? extends WXComponent> getComponent(String type) {
        return components.get(type);
    }

    private static void check(String name, Class<?> type) throws WXException {
        if (config == null) {
            throw new WXException("engine not initialized");
        }
        if (name == null || name.isEmpty() || type == null) {
            throw new WXException("nothing to register");
        }
    }
}
