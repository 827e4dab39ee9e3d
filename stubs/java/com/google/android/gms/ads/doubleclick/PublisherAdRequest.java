// Stand-in for Google Ad Manager's (DFP) ad request. The stand-in serves only placeholders, so test
// devices change nothing.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    /**
     * Not the real constant's value, which is a hashed device id.
     */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
