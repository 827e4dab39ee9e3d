package com.jalrono.lib.auth.common;

/**
 * Subclasses decide whether a user name and password pair is accepted.
 */
public abstract class CredentialValidator {

    public abstract boolean isValid(String userName, String password);
}
