/*
 * Calls a public static method of LDAutoTrackHelper chosen by name and argument count, and casts
 * its result to the type the caller expects. Any failure is logged and gives null.
 */
package com.ld.track.auto.impl;

import com.ld.sdk.util.LDLog;
import com.ld.track.auto.LDAutoTrackHelper;

import java.lang.reflect.Method;

/**
 * Calls the LDAutoTrackHelper entry of the given name whose parameter count matches.
 */
public class LDAutoTrackProtocolImpl {

    @SuppressWarnings("unchecked")
    public <T> T invokeModuleFunction(String methodName, Object... args) {
        // A null varargs array counts as zero arguments, and invoke accepts null for a method with
        // no parameters.
        int count = args == null ? 0 : args.length;
        for (Method method : LDAutoTrackHelper.class.getMethods()) {
            // Overloads are told apart only by count. If two share a count, whichever getMethods
            // lists first is invoked, and an argument type mismatch then throws and returns null.
            if (method.getName().equals(methodName) && method.getParameterTypes().length == count) {
                try {
                    return (T) method.invoke(null, args);
                } catch (Exception e) {
                    LDLog.e(e);
                    return null;
                }
            }
        }
        LDLog.w("auto track has no " + methodName + " with " + count + " arguments");
        return null;
    }
}
