/*
 * Checked exception that adds no state of its own; each of its four constructors passes an
 * optional message and cause straight to Exception.
 */
package com.jalrono.mypnrlib.model;

public class SMSParseException extends Exception {
    private static final long serialVersionUID = 4951926827777813963L;

    public SMSParseException() {
        super();
    }

    public SMSParseException(String detailMessage) {
        super(detailMessage);
    }

    public SMSParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SMSParseException(Throwable throwable) {
        super(throwable);
    }

}
