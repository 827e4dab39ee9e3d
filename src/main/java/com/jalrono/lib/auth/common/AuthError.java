package com.jalrono.lib.auth.common;

/**
 * Holds the code and message taken from the response's "errors" object.
 */
public final class AuthError implements AuthResult {

    protected int code;
    protected String message;

    public AuthError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
