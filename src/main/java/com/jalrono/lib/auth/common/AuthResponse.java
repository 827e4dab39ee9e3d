package com.jalrono.lib.auth.common;

import java.util.Map;

/**
 * Successful login result. Token, uid and info have getters. Expiry, otp and accounts have setters
 * only.
 */
public final class AuthResponse implements AuthResult {

    private String accessToken;
    private long expiresIn;
    private String uid;
    private boolean otp;
    private UserInfo info;
    private Map<Integer, AccountInfo> accounts;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public UserInfo getInfo() {
        return info;
    }

    public void setInfo(UserInfo info) {
        this.info = info;
    }

    public void setOtp(boolean otp) {
        this.otp = otp;
    }

    public void setAccounts(Map<Integer, AccountInfo> accounts) {
        this.accounts = accounts;
    }
}
