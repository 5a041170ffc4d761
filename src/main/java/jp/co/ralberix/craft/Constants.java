package jp.co.ralberix.craft;

final class Constants {

    private Constants() {}  // Prevent instantiation

    // Debug
    static final String TAG = "APPLILE";

    // Android permissions
    static final String PREF_HAS_REQUESTED_PERMISSION_ACCESS_FINE_LOCATION = "HAS_REQUESTED_PERMISSION_ACCESS_FINE_LOCATION";
    /**
     * Request code passed with the location permission request and matched in the result callback.
     */
    static final int APPLICATION_USER_PERMISSION_ACCESS_FINE_LOCATION = 0;

    // Shared Preference
    static final String SHARED_PREFERENCES = "ApplileSharedPreferences";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours and fits in an int.
     */
    static final int GEOFENCE_LOITERING_DELAY = 1000 * 60 * 60 * 24;       // Loitering delay in milli seconds (i.e. 1000 = 1 seconds).


    // WebService configurations
    static final String APPLICATION_USER_AGENT = "Applile/4.0 (Android)";           // Application User Agent for WebService
    static final int REATTEMPT_INTENT_MAX_COUNT = 3;                                  // Max amount of Intent send re-attempts
    static final int CONNECTION_TIMEOUT_MS = 30000;                                   // Connection time out in ms
    static final int CONNECTION_REATTEMPT_DELAY_MS = 10000;                           // Delay in ms before a connection re-attempt
    static final int API_KEY_DURATION_DELAY_MS = 30000;                           // API key expiration delay in ms


}
