/*
 * Holds one geofence row as read by DbGpsGeofence.getAllGeofences and converts it into a Play
 * services Geofence for registration.
 */
package jp.co.ralberix.craft;

import com.google.android.gms.location.Geofence;

/**
 * Class to handle gps geofence data
 */
class GpsGeofenceData {

    /**
     * Database _id, also used as the geofence request id.
     */
    private int id;
    private double latitude;
    private double longitude;
    /**
     * Radius in meters, passed straight to setCircularRegion.
     */
    private int radius;
    private int frequency;
    private String subject;
    private String url;
    /**
     * Time string written by DbGpsGeofence.updateLastFound, or empty until then.
     */
    private String lastFound;

    GpsGeofenceData(int id, double latitude, double longitude, String subject,
                            String url, int radius, int frequency, String lastFound) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.subject = subject;
        this.url = url;
        this.radius = radius;
        this.frequency = frequency;
        this.lastFound = lastFound;
    }

    /**
     * This string is the request id that clearGeofences passes for removal.
     */
    String getStringId() {
        return String.valueOf(id);
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    int getFrequency() {
        return frequency;
    }

    String getSubject() {
        return subject;
    }

    String getUrl() {
        return url;
    }

    String getLastFound() {
        return lastFound;
    }

    /**
     * Fires on both entering and leaving the circle and never expires, so it stays registered
     * until it is removed.
     */
    Geofence toGeofence() {
        return new Geofence.Builder().setRequestId(String.valueOf(id))
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(this.latitude, this.longitude, this.radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                // one day in milliseconds
                .setLoiteringDelay(Constants.GEOFENCE_LOITERING_DELAY)
                .build();
    }
}
