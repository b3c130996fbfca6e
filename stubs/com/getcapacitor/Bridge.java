// Stand-in for Capacitor's Bridge: makes each registered plugin with the activity as its context,
// and routes a web-layer call (plugin name, method name, JSON data) to that plugin's @PluginMethod.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = context;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to create plugin " + pluginClass.getName(), e);
            }
        }
    }

    /** Runs the call on the caller's thread; an unknown plugin or method rejects it. */
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        try {
            Plugin plugin = plugins.get(pluginName);
            if (plugin == null) throw new NoSuchMethodException(pluginName);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // Capacitor itself runs plugin methods on a separate plugin thread, so real calls may
            // settle after call returns; here they always settle before it returns.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject(pluginName + "." + methodName + " is not implemented");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause());
        }
        return call;
    }
}
