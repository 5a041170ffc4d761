/*
 * Registers geofences with the Google Play services location APIs and removes them again.
 * startGeofences reads the static geofenceArrayList, which must be filled before the call. It
 * converts each entry into a Geofence and adds them all with one PendingIntent aimed at
 * ApplileGeofenceTransitionsIntentService. clearGeofences instead takes its ids from the database
 * through DbGpsGeofence and removes those registrations. startGeofences acts only when
 * ApplileApplication.googleApiClient is connected.
 */
package jp.co.ralberix.craft;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/**
 * Class to handle the gps geofences
 */
class GpsGeofence {

    /**
     * Static, so every GpsGeofence instance reuses the same PendingIntent once one has been
     * created.
     */
    private static PendingIntent geofenceRequestPendingIntent;
    /**
     * Built per instance from geofenceArrayList by setGeofences.
     */
    private ArrayList<Geofence> geofences = new ArrayList<>();
    /**
     * Shared input for startGeofences; nothing in this class fills it.
     */
    static ArrayList<GpsGeofenceData> geofenceArrayList = new ArrayList<>();

    /**
     * Does nothing beyond logging when the client is disconnected or fine location permission has
     * not been granted.
     */
    void startGeofences(Context context) {
        if (ApplileApplication.googleApiClient.isConnected()) {
            setGeofences();
            geofenceRequestPendingIntent = getGeofenceTransitionPendingIntent(context);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.GeofencingApi.addGeofences(ApplileApplication.googleApiClient, getGeofencingRequest(), geofenceRequestPendingIntent);
                Log.v("APPLILE", "%%% Geofences added successfully");
            } else {
                Log.v("APPLILE", "%%% Permission denied for Location services");
            }
        } else {
            Log.v("APPLILE", "%%% Not connected to Location services");
        }
    }

    /**
     * Request ids are the database ids as strings, matching what GpsGeofenceData.toGeofence
     * registers, so only geofences still present in the table are removed. Removal finishes
     * asynchronously and the callback only logs the status. An exception from the call is logged
     * and swallowed.
     */
    void clearGeofences(Context context) {
        final ArrayList<String> savedGeofences = new ArrayList<>();
        DbGpsGeofence dbGpsGeofence = new DbGpsGeofence(context);
        ArrayList<GpsGeofenceData> geofencesList = dbGpsGeofence.getAllGeofences();
        for (GpsGeofenceData geofence : geofencesList) {
            savedGeofences.add(geofence.getStringId());
        }
        try {
            LocationServices.GeofencingApi.removeGeofences(ApplileApplication.googleApiClient, savedGeofences).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        Log.v("APPLILE", "%%% Geofences removed");
                    } else {
                        Log.v("APPLILE", "%%% Failed removing geofences");
                    }
                }
            });
        } catch (Exception e) {
            Log.v("APPLILE", "Exception in clearGeofences: " + e.getMessage());
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes Android return the existing matching
     * PendingIntent rather than a separate one.
     */
    private PendingIntent getGeofenceTransitionPendingIntent(Context context) {
        PendingIntent geofenceRequestPendingIntent;
        if (GpsGeofence.geofenceRequestPendingIntent != null) {
            geofenceRequestPendingIntent = GpsGeofence.geofenceRequestPendingIntent;
        } else {
            Intent intent = new Intent(context, ApplileGeofenceTransitionsIntentService.class);
            geofenceRequestPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofenceRequestPendingIntent;
    }

    /**
     * The list is not cleared first, so each call appends another copy of every entry; call it
     * only once per GpsGeofence object.
     */
    private void setGeofences() {
        for (GpsGeofenceData entry : geofenceArrayList) {
            Log.v("APPLILE", "%%% Getting geofence ready to insert (id: " + entry.getStringId() + "), coordinates: " + entry.getLongitude() + ", " + entry.getLatitude());
            geofences.add(entry.toGeofence());
        }
    }

    /**
     * INITIAL_TRIGGER_ENTER makes a geofence fire an enter event right away when the device is
     * already inside it at registration.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }


}
