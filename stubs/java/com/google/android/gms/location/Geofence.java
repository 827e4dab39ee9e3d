// Stand-in for Play services' geofence: a request id with a circle (radius in metres), an expiry and
// the transitions it reports.
package com.google.android.gms.location;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    private final String requestId;

    private final double latitude;

    private final double longitude;

    private final float radius;

    private final long expirationDuration;

    private final int transitionTypes;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        expirationDuration = builder.expirationDuration;
        transitionTypes = builder.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence " + requestId + " at " + latitude + "," + longitude + " radius " + radius
                + " m, expires in " + expirationDuration + " ms, transitions " + transitionTypes;
    }

    public static final class Builder {

        private String requestId;

        private double latitude;

        private double longitude;

        private float radius;

        private long expirationDuration;

        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long expirationDuration) {
            this.expirationDuration = expirationDuration;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            // Builds with whatever has been set; Play services' build() throws
            // IllegalStateException when the request id, region, expiration or transition types
            // are missing.
            return new Geofence(this);
        }
    }
}
