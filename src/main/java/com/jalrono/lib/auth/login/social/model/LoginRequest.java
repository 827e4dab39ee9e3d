/*
 * Serializable request carrying a social login's token, social id and grant type, built in one
 * call through create.
 */
package com.jalrono.lib.auth.login.social.model;

import com.jalrono.lib.auth.IxiAuth;

import java.io.Serializable;

public class LoginRequest implements Serializable{

    private String userName;
    private String password;
    private String token;
    private String socialId;
    private IxiAuth.GrantType grantType;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public IxiAuth.GrantType getGrantType() {
        return grantType;
    }

    public void setGrantType(IxiAuth.GrantType grantType) {
        this.grantType = grantType;
    }

    /**
     * The appId argument becomes socialId, and userName and password stay null.
     */
    public static LoginRequest create(String accessToken, String appId, IxiAuth.GrantType grantType) {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setToken(accessToken);
        loginRequest.setSocialId(appId);
        loginRequest.setGrantType(grantType);
        return loginRequest;
    }
}
