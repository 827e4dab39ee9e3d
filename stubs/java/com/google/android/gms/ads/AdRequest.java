// Stand-in for Google Mobile Ads' ad request. The stand-in serves only placeholders, so test devices
// change nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    /**
     * Not the real constant's value, which is a hashed device id.
     */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
