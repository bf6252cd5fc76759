/*
 * Event token for tracking, holding a name and a code; both setters turn null into an empty
 * string, so the getters never return null.
 */
package com.ld.sdk;

public class LDTrackToken {
    private String tokenName = "";
    private String tokenCode = "";

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName == null ? "" : tokenName;
    }

    public String getTokenCode() {
        return tokenCode;
    }

    public void setTokenCode(String tokenCode) {
        this.tokenCode = tokenCode == null ? "" : tokenCode;
    }
}
