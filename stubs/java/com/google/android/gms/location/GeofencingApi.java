// Stand-in for Play services' geofencing API (Play services is not on these machines). It keeps the
// geofences it is given, each with the PendingIntent to fire, removes them by request id, and answers
// success. It watches no location: a test sends the PendingIntent's intent as Play services would
// when a fence is crossed (see GeofencingEvent for the extras). Changes are written to the log (tag
// "Geofencing").
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private static final String TAG = "Geofencing";

    private final Map<String, Geofence> geofences = new HashMap<String, Geofence>();

    private final Map<String, PendingIntent> pendingIntents = new HashMap<String, PendingIntent>();

    GeofencingApi() {
    }

    /**
     * The client is ignored and no location permission is checked, whereas Play services throws
     * SecurityException without ACCESS_FINE_LOCATION.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
            pendingIntents.put(geofence.getRequestId(), pendingIntent);
            Log.i(TAG, "Added " + geofence);
        }
        return new PendingResult<Status>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            pendingIntents.remove(requestId);
            Log.i(TAG, "Removed " + geofences.remove(requestId));
        }
        return new PendingResult<Status>(new Status(0));
    }
}
