// Stand-in for Google Play services (not the real library): location services' fence registry.
// It keeps each added fence with the PendingIntent that its transitions are sent to; with no
// device here, a transition is that PendingIntent sent with GeofencingEvent's extras.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {

    private final Map<String, PendingIntent> registered = new LinkedHashMap<>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        checkConnected(client);
        for (Geofence geofence : request.getGeofences()) {
            registered.put(geofence.getRequestId(), pendingIntent);
        }
        Log.v("GeofencingApi", "added " + request);
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        checkConnected(client);
        registered.keySet().removeAll(requestIds);
        Log.v("GeofencingApi", "removed " + requestIds);
        return new PendingResult<>(Status.SUCCESS);
    }

    // The fences registered now, by request id, each with the PendingIntent its transitions go to.
    public synchronized Map<String, PendingIntent> getRegisteredGeofences() {
        return new LinkedHashMap<>(registered);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
