// Stand-in for Google Play services (not the real library): the fences to add, with the trigger
// wanted for fences the device is already inside.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences = new ArrayList<>();
    private int initialTrigger;

    List<Geofence> getGeofences() {
        return geofences;
    }

    @Override
    public String toString() {
        return "GeofencingRequest{initialTrigger=" + initialTrigger + " " + geofences + "}";
    }

    public static final class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        public Builder setInitialTrigger(int initialTrigger) {
            request.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            request.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            return request;
        }
    }
}
