package com.ld.sdk.core.bean;

public class LDProductQueryParam {
    /**
     * Null asks for the store's default currency.
     */
    public String currency;
}
