// Stand-in for TrueCaller's sign-in error.
package com.truecaller.android.sdk;

/**
 * The real class defines further error types; this stub declares only the one it raises.
 */
public class TrueError {

    /** The device holds no account to share. */
    public static final int ERROR_PROFILE_NOT_FOUND = 3;

    private final int errorType;

    public TrueError(int errorType) {
        this.errorType = errorType;
    }

    public int getErrorType() {
        return errorType;
    }
}
