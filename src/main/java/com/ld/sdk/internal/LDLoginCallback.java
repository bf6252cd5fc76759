/*
 * Login outcome; the second value of onSuccess is a token or a username, depending on the caller.
 */
package com.ld.sdk.internal;

public interface LDLoginCallback {
    void onSuccess(String uid, String token);

    void onError(String error);

    void onLogout();
}
