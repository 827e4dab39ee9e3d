// Stand-in for the legacy Keen IO Android client's exception for a client that can't be set up.
package io.keen.client.android.exceptions;

public class KeenInitializationException extends KeenException {

    public KeenInitializationException(String message) {
        super(message);
    }
}
