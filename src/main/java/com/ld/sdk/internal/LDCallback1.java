/*
 * A callback with a result and no error, as the hotfix step uses it.
 */
package com.ld.sdk.internal;

public interface LDCallback1<T> {
    void done(T result);
}
