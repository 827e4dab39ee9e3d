/*
 * Checked exception carrying a message and, optionally, the cause, so callers can catch it
 * separately.
 */
package com.jalrono.mypnrlib.exception;

public class TripApiException extends Exception {

    private static final long serialVersionUID = -3017721491706352703L;

    public TripApiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TripApiException(String detailMessage) {
        super(detailMessage);
    }

}
