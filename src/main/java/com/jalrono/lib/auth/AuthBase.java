package com.jalrono.lib.auth;

/**
 * The constructor is protected, so instances come only from this package or subclasses.
 */
public class AuthBase {

    public static final String className = AuthBase.class.getSimpleName();

    protected AuthBase() {
    }


}
