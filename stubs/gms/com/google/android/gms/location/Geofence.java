// Stand-in for Google Play services (not the real library): a circular region whose transitions
// location services report under its request id.
package com.google.android.gms.location;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private String requestId;
    private int transitionTypes;
    private double latitude;
    private double longitude;
    private float radius;
    private long expirationDuration;
    private int loiteringDelay;

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence{" + requestId + " at " + latitude + "," + longitude + " r=" + radius
                + "m transitions=" + transitionTypes + " expires=" + expirationDuration
                + " loitering=" + loiteringDelay + "}";
    }

    public static final class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            geofence.expirationDuration = durationMillis;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            geofence.loiteringDelay = loiteringDelayMs;
            return this;
        }

        /**
         * Checks nothing and returns the same object on every call. Play services throw when the
         * request id, region, expiration or transitions are unset.
         */
        public Geofence build() {
            return geofence;
        }
    }
}
