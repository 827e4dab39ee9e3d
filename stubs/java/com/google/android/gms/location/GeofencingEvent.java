// Stand-in for Play services' geofencing event (Play services is not on these machines). fromIntent
// reads the extras below, which a test puts on the intent it sends in place of Play services:
//   EXTRA_TRANSITION             int, the transition (Geofence.GEOFENCE_TRANSITION_ENTER);
//   EXTRA_TRIGGERING_REQUEST_IDS String[], the request ids of the geofences crossed;
//   EXTRA_ERROR_CODE             int, only when location services report an error.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";

    public static final String EXTRA_TRIGGERING_REQUEST_IDS = "com.google.android.location.intent.extra.request_ids";

    public static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;

    private final int transition;

    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /**
     * A null intent throws NullPointerException here, whereas Play services returns null.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> geofences = null;
        String[] requestIds = intent.getStringArrayExtra(EXTRA_TRIGGERING_REQUEST_IDS);
        if (requestIds != null) {
            geofences = new ArrayList<Geofence>();
            for (String requestId : requestIds) {
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    /**
     * Null when the intent names no geofence.
     */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
