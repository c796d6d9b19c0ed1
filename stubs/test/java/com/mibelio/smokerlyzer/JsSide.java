package com.mibelio.smokerlyzer;

import com.facebook.react.bridge.CatalystInstance;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's JS side and bridge, which can't run on a desktop JVM. Its
 * CatalystInstance answers what ReactApplicationContext.initializeWithInstance and the module ask
 * of it (the queue configuration, and the JS modules), and records each event that the native
 * side emits to JS. Everything else answers empty.
 */
public class JsSide implements InvocationHandler {
    /** Each event emitted, as {name, data}, in order. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    public CatalystInstance catalystInstance() {
        return proxy(CatalystInstance.class);
    }

    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return "JsSide";
            }
        }
        // An emit on any proxy is recorded here instead of reaching JavaScript, and getJSModule
        // below answers every module with such a proxy.
        if (method.getName().equals("emit")) {
            events.add(args);
            return null;
        }
        if (method.getName().equals("getJSModule")) {
            return proxy((Class<?>) args[0]);
        }
        Class<?> type = method.getReturnType();
        if (type.isInterface()) {
            return proxy(type);
        }
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
