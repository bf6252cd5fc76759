package com.ld.sdk.internal;

/**
 * Result of an SDK call: a null exception means success.
 */
public interface LDCallback<T> {
    void done(T result, LDException e);
}
