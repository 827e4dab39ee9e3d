package com.jalrono.lib.social;

import com.jalrono.lib.auth.IxiAuth;

/**
 * The login state under the name the app's screens use; IxiAuth keeps it.
 */
public class AuthManager {

    private static final AuthManager instance = new AuthManager();

    public static AuthManager getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return IxiAuth.getInstance().isLoggedIn();
    }

    public void logout() {
        IxiAuth.getInstance().logout();
    }
}
