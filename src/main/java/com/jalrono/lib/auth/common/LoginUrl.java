package com.jalrono.lib.auth.common;

import com.jalrono.lib.utils.NetworkUtils;

public final class LoginUrl {

    /**
     * Built on every call, so it follows the current base URL.
     */
    public static String getLoginUrl() {
        return new StringBuilder(NetworkUtils.getBaseUrl())
                .append("/api/v2/oauth/login").toString();
    }
}
