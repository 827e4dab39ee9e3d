package com.jalrono.lib.auth.common;

/**
 * Holds one linked account parsed from the "accounts" object of a login response. Keys absent from
 * the response leave fields at null, 0 or false.
 */
public final class AccountInfo {
    private String token;
    private String email;
    private String uid;
    private String hash;
    private String mobile;
    private String rfCode;
    private String name;
    private String pId;
    private long expiryTime;
    private boolean mobileVerified;
    private String rfToken;
    private String scope;
    private String tokenType;

    public void setToken(String token) {
        this.token = token;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setRfCode(String rfCode) {
        this.rfCode = rfCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPId(String pId) {
        this.pId = pId;
    }

    /**
     * Stored exactly as given in "expiryTime", with no unit conversion.
     */
    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setMobileVerified(boolean mobileVerified) {
        this.mobileVerified = mobileVerified;
    }

    public void setRfToken(String rfToken) {
        this.rfToken = rfToken;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }
}
