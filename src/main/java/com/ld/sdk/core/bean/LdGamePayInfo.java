/*
 * The game's payment request; showChargeView sends each field, with commodityPrice as a decimal
 * string.
 */
package com.ld.sdk.core.bean;

public class LdGamePayInfo {
    public String tradeName;
    public String cpOrderId;
    public String productId;
    public String cpUserId;
    public String currencyType;
    public long commodityPrice;
    public String transparentParams;
}
