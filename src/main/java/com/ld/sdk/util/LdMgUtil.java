/*
 * Caches one instance per class name. A failed load is logged and returns null without being
 * cached, so a later call tries again.
 */
package com.ld.sdk.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates an instance of a class by name, once, then hands out the same one.
 */
public class LdMgUtil {
    private static final LdMgUtil INSTANCE = new LdMgUtil();
    private final ConcurrentHashMap<String, Object> instances = new ConcurrentHashMap<>();

    public static LdMgUtil getInstance() {
        return INSTANCE;
    }

    public Object getClassInstance(String className) {
        Object instance = instances.get(className);
        if (instance != null) {
            return instance;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Uses the thread's context class loader when there is one, else this class's own
            // loader.
            Class<?> clazz = Class.forName(className, true, loader != null ? loader : LdMgUtil.class.getClassLoader());
            instance = clazz.getDeclaredConstructor().newInstance();
            // putIfAbsent makes concurrent first calls agree: the losing call's fresh object is
            // dropped, and the stored one is returned.
            Object previous = instances.putIfAbsent(className, instance);
            return previous != null ? previous : instance;
        } catch (Exception e) {
            LDLog.e(e);
            return null;
        }
    }
}
