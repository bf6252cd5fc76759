/*
 * Payment outcome: the paid order's id, an error, or a cancel.
 */
package com.ld.sdk.internal;

public interface LDPayCallback {
    void onSuccess(String uid, String orderId);

    void onError(LDException e);

    void onCancel();
}
