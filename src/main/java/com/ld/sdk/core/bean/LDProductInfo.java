package com.ld.sdk.core.bean;

/**
 * One product as the store returns it; price is in the same unit as LdGamePayInfo.commodityPrice.
 */
public class LDProductInfo {
    public String productId;
    public String productName;
    public long price;
    public String currency;
}
