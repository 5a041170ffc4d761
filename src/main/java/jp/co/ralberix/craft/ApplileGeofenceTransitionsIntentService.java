package jp.co.ralberix.craft;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Shows an alert in the
 * MainActivity when it is visible, otherwise creates a notification.
 */
public class ApplileGeofenceTransitionsIntentService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public ApplileGeofenceTransitionsIntentService() {
        // Name the worker thread after the class.
        super(ApplileGeofenceTransitionsIntentService.class.getSimpleName());
    }

    /**
     * Maps both transition types and the error codes from onHandleIntent to log text, so one
     * switch serves both kinds of code. Any value not listed falls through to "Unknown int code.".
     */
    private static String getGeofenceApiConstantString(int intCode) {
        String geoApiConstant;
        switch (intCode) {
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                geoApiConstant = "Dwelling inside Geofence";
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                geoApiConstant = "Entered to Geofence";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                geoApiConstant = "Exited from Geofence";
                break;
            case 1000:
                geoApiConstant = "GeoFence not available";
                break;
            case 1001:
                geoApiConstant = "Too many GeoFences";
                break;
            case 1002:
                geoApiConstant = "Too many pending intents";
                break;
            default:
                geoApiConstant = "Unknown int code.";
        }
        return geoApiConstant;
    }

    /**
     * Handles incoming intents.
     *
     * @param intent The Intent containing the geofence transition, provided by Location Services.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The error check below runs before the transition is read, because an event with an error
        // carries no usable transition data.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Don't do anything when there is an error (error into log for error analysis).
        if (geofencingEvent.hasError()) {
            // Error events are only logged; no alert or notification follows.
            String errorMessage = getGeofenceApiConstantString(geofencingEvent.getErrorCode());
            Log.e(Constants.TAG, "%%% Location services error: " + errorMessage);
        } else {
            // Get the geofence transition type
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Here we handle entering or dwelling inside geofences.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                // Enter and dwell get the same handling. Exit and any other transition are
                // ignored.
                processGeofenceTransition(geofencingEvent);
            }
            else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                processGeofenceTransition(geofencingEvent);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v(Constants.TAG, "%%% onConnected - GeofenceTransitionIntentService");
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Sends geofence transition to MainActivity for it to use.
     *
     * @param geofencingEvent The Event to extract more geofence transition data from.
     */
    private void processGeofenceTransition(GeofencingEvent geofencingEvent) {

        // Perform a short blocking connect() in order to use the GeofenceApi-commands.
        ApplileApplication.googleApiClient.blockingConnect(100, TimeUnit.MILLISECONDS);

        // Get the id of the first triggering geofence.
        String triggeredId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();

        // Runs after the first triggering geofence has been read, so only the first id is used
        // when several geofences fire together.
        Log.v(Constants.TAG, "%%% Geofence transition (Geofence constant: " + getGeofenceApiConstantString(geofencingEvent.getGeofenceTransition()) +
                ") with position"
                + geofencingEvent.getTriggeringLocation().getLatitude() + ", " + geofencingEvent.getTriggeringLocation().getLongitude());

        // Checks all geofences stored, with their last found time, and works on any with the same
        // id as the trigger.
        for (GpsGeofenceData geofenceData : new DbGpsGeofence(this).getAllGeofences()) {
            // If data is available check if found entry is same as triggered.
            if (geofenceData.getStringId().equals(triggeredId)) {
                // More than one stored entry can share the triggered id. Each matching entry is
                // checked and may raise its own alert.
                Log.v(Constants.TAG, "%%% Geofence data id: " + geofenceData.getStringId() + ", subject: " + geofenceData.getSubject() + ", url: " + geofenceData.getUrl() + " lastFound: " + geofenceData.getLastFound());
                // This GeoFence may be triggered if there was never recorded it before
                // or if the geoFence has not been found now again by the user within the frequency period.
                if (geofenceData.getLastFound().equals("")) {
                    // An empty lastFound means the geofence was never recorded as found, so it
                    // alerts without any frequency check.
                    showAlertInMainActivity(geofenceData.getStringId(), geofenceData.getSubject(), geofenceData.getUrl());
                } else {
                    // Compare the days passed since the last time found against the frequency
                    Date lastFoundTime = Helper.convertStringtoTime(geofenceData.getLastFound());
                    // If lastFound cannot be parsed, nothing is shown or logged for this entry.
                    if (lastFoundTime != null){
                        Date now = new Date();
                        // Whole days elapsed, truncated; 86,400,000 ms per day. For example, 36
                        // hours gives 1. Because the test below is strictly greater, a frequency
                        // of 1 needs at least 2 full days.
                        int valueInDays = (int) ((now.getTime() - lastFoundTime.getTime()) / (1000*60*60*24));
                        // If more days have passed since
                        if (valueInDays > geofenceData.getFrequency()) {
                            showAlertInMainActivity(geofenceData.getStringId(), geofenceData.getSubject(), geofenceData.getUrl());
                        } else {
                            Log.v(Constants.TAG, "%%% Geofence found but not triggered by frequency restriction. (Last updated: " + lastFoundTime + ", " + valueInDays + " days have passed)");
                        }
                    }
                }
            }
        }
    }

    private void showAlertInMainActivity(String id, String subject, String url) {

        // Starts MainActivity directly while an activity is in the foreground, and falls back to a
        // notification otherwise. Visibility comes from the activityResumed/activityPaused calls
        // in each activity.
        if (ApplileApplication.isActivityVisible()) {
            // The intent to send
            Intent mainActivityIntent = new Intent();
            mainActivityIntent.putExtra("action", "gpsgeofence_alert");
            // The geofence request id must be a decimal integer string, because Integer.parseInt
            // throws on anything else.
            mainActivityIntent.putExtra("id", Integer.parseInt(id));
            mainActivityIntent.putExtra("message", subject);
            mainActivityIntent.putExtra("url", url);

            // Note the complete package-path.
            mainActivityIntent.setClassName("jp.co.ralberix.craft", "jp.co.ralberix.craft.MainActivity");
            // Set flags to main app is started if not running or the already running one used.
            // Without FLAG_ACTIVITY_CLEAR_TOP a new instance MainActivity will be created on top
            // of already running intstance its stack.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Started from the application context, which is not an activity, so
            // FLAG_ACTIVITY_NEW_TASK above is required.
            getApplicationContext().startActivity(mainActivityIntent);

        } else {
            sendNotification(id, subject, url);
        }

    }

    /**
     * Posts a notification in the notification bar when a transition is detected. If the user clicked the notification,
     * control goes to the MainActivity.
     *
     * @param id     The id which was triggered.
     * @param subject The GeoFence subject of event.
     * @param url    The GeoFence url of event.
     */
    private void sendNotification(String id, String subject, String url) {

        // Create an explicit content Intent that starts the main Activity.
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // Uses the same extra keys and the same "gpsgeofence_alert" action as
        // showAlertInMainActivity, so MainActivity gets one format from either path.
        notificationIntent.putExtra("action", "gpsgeofence_alert");
        notificationIntent.putExtra("id", Integer.parseInt(id));
        notificationIntent.putExtra("message", subject);
        notificationIntent.putExtra("url", url);

        // Note FLAG_SINGLE_TOP (should be set otherwise instance twice on stack),
        // FLAG_ACTIVITY_CLEAR_TOP (should be set because should like singleTop).
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Construct and issue the notification.
        // The notification's id is also the request code, so each notification keeps its own extras
        int notificationId = ++ApplileApplication.notificationCountId;
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(subject)
                .setSmallIcon(R.drawable.pushnotification)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(notificationPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The pre-increment gives each notification a new id, so earlier ones stay in the bar
        // instead of being replaced.
        notificationManager.notify(notificationId, builder.build());
    }

}
