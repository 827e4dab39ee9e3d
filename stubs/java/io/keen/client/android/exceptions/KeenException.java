// Stand-in for the legacy Keen IO Android client's checked exception.
package io.keen.client.android.exceptions;

public class KeenException extends Exception {

    public KeenException(String message) {
        super(message);
    }
}
