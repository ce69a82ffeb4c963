// Stand-in for Capacitor's PluginHandle: one loaded plugin, its page name, request code and methods.
package com.getcapacitor;

import annotation.PluginName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PluginHandle {
    public final Plugin instance;
    public final String id;
    public final int requestCode;

    public PluginHandle(Bridge bridge, Class<?> type, int requestCode) throws PluginLoadException {
        PluginName name = type.getAnnotation(PluginName.class);
        if (name == null || !Plugin.class.isAssignableFrom(type)) {
            throw new PluginLoadException("Not a plugin: " + type.getName(), null);
        }
        try {
            instance = (Plugin) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new PluginLoadException("Unable to load plugin " + type.getName(), error);
        }
        id = name.name();
        this.requestCode = requestCode;
        instance.bridge = bridge;
        instance.handle = this;
    }

    /** Runs the plugin's @PluginMethod of that name with the call. */
    public void invoke(PluginCall call, String methodName) throws InvalidPluginMethodException, PluginLoadException {
        Method method = null;
        for (Method candidate : instance.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            // Capacitor's PluginHandle only throws InvalidPluginMethodException here; this stub
            // also rejects the call with UNIMPLEMENTED before throwing.
            call.reject("\"" + id + "." + methodName + "()\" is not implemented on android", "UNIMPLEMENTED", null);
            throw new InvalidPluginMethodException("No method " + methodName + " on plugin " + id);
        }
        try {
            method.invoke(instance, call);
        } catch (IllegalAccessException error) {
            throw new PluginLoadException("Unable to call " + methodName, error);
        } catch (InvocationTargetException error) {
            // Capacitor lets InvocationTargetException propagate; this stub rethrows its cause
            // wrapped in a RuntimeException.
            throw new RuntimeException(error.getCause());
        }
    }
}
