/*
 * Holds no state: every call fetches IxiAuth's instance at that moment, so its answers always
 * match IxiAuth, and logout here is IxiAuth's logout.
 */
package com.jalrono.lib.social;

import com.jalrono.lib.auth.IxiAuth;

/**
 * The login state under the names the trip library uses; IxiAuth keeps it.
 */
public class IxiSocial {

    /**
     * Created at class load, so getInstance never returns null and needs no locking.
     */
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
    public String getEmail() {
        return IxiAuth.getInstance().getEmail();
    }

    /** The user's phone number. */
    public String getPhoneNumber() {
        return IxiAuth.getInstance().getPhoneNumber();
    }

    /** The user's first name. */
    public String getFirstName() {
        return IxiAuth.getInstance().getFirstName();
    }

    /** The user's last name. */
    public String getLastName() {
        return IxiAuth.getInstance().getLastName();
    }

    /** The user id. */
    public String getUserId() {
        return IxiAuth.getInstance().getUserId();
    }

    /** The user's full name. */
    public String getUserName() {
        return IxiAuth.getInstance().getUserName();
    }

    /** IxiAuth keeps no web login cookie. */
    public String getFacebookCookie() {
        // Always null, so callers have to treat the cookie as absent.
        return null;
    }

    /** IxiAuth keeps no web login cookie. */
    public String getLoginCookie() {
        // Always null, like getFacebookCookie.
        return null;
    }
}
