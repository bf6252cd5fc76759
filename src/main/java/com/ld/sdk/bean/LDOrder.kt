/*
 * An order reply from store/order; only the state "paid" counts as paid.
 */
package com.ld.sdk.bean

data class LDOrder(val orderId: String = "", val state: String = "") {
    val isPaid: Boolean
        get() = state == "paid"
}
