/*
 * Checked exception carrying a message and, optionally, the cause, so callers can catch it
 * separately.
 */
package com.jalrono.mypnrlib.exception;

public class TripParseException extends Exception {

    private static final long serialVersionUID = -2916426946288149388L;

    public TripParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TripParseException(String detailMessage) {
        super(detailMessage);
    }

}
