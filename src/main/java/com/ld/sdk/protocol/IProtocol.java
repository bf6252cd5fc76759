package com.ld.sdk.protocol;

import android.content.Context;

/**
 * An SDK module created by class name and reached through invokeMethod.
 */
public interface IProtocol {
    void init(Context context);

    void setEnable(boolean enable);

    String getName();

    boolean isEnabled();

    <T> T invokeMethod(String methodName, Object... args);
}
