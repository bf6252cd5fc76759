/*
 * The SDK's checked exception, built from a message or wrapping a cause.
 */
package com.ld.sdk.internal;

public class LDException extends Exception {
    public LDException(String message) {
        super(message);
    }

    public LDException(Throwable cause) {
        super(cause);
    }
}
