package com.jalrono.lib.social;

import com.jalrono.lib.auth.IxiAuth;

/**
 * The login state under the names the trip library uses; IxiAuth keeps it. The getter names differ
 * from the values they hold: each returns what its callers send (noted per getter).
 */
public class IxiSocial {

    private static final IxiSocial instance = new IxiSocial();

    public static IxiSocial getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return IxiAuth.getInstance().isLoggedIn();
    }

    public void logout() {
        IxiAuth.getInstance().logout();
    }

    /** The user's e-mail. */
    public String getAuthSecret() {
        return IxiAuth.getInstance().getEmail();
    }

    /** The user's phone number. */
    public String getAuthRefreshToken() {
        return IxiAuth.getInstance().getPhoneNumber();
    }

    /** The user's first name. */
    public String getAuthName() {
        return IxiAuth.getInstance().getFirstName();
    }

    /** The user's last name. */
    public String getAuthEmail() {
        return IxiAuth.getInstance().getLastName();
    }

    /** The user id. */
    public String getAuthToken() {
        return IxiAuth.getInstance().getUserId();
    }

    /** The user's full name. */
    public String getAuthUserId() {
        return IxiAuth.getInstance().getUserName();
    }

    /** IxiAuth keeps no web login cookie. */
    public String getFacebookCookie() {
        return null;
    }

    /** IxiAuth keeps no web login cookie. */
    public String getLoginCookie() {
        return null;
    }
}
