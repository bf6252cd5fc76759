/*
 * Raised when a call needs a session and none exists; its message is "not login".
 */
package com.ld.sdk.internal;

public class LDNotLoginException extends LDException {
    public LDNotLoginException() {
        super("not login");
    }
}
