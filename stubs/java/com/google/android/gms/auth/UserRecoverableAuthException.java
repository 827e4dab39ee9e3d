// Stand-in for Play services' exception for a token the user must first allow (never thrown by the
// stand-in, which asks the user nothing).
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    /**
     * Carries no Intent; the real one holds one for getIntent().
     */
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
